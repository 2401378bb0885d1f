/*
 * Reads the ITSF header: it checks the tag, then reads five DWORDs, two 16-byte GUIDs and four
 * QWORD offsets and lengths. A fifth QWORD, the content section offset, is read only when
 * headLength says the header extends beyond what has been read. getCharset turns the header's
 * language id into a Java charset name.
 */
package com.dream.chmlib;

public class HeaderITSF {
	public static final byte[] TAG = "ITSF".getBytes();

	public int versionNumber;
	public int headLength;
	public int unknow_1;
	public int timestamp;
	public int languageId;
	public byte[] GUID_1;
	public byte[] GUID_2;
	public long offsetHead0;
	public long lengthHead0;
	public long offsetDirectorySection;
	public long lengthDirectorySection;
	public long offsetContentSection;

	public HeaderITSF(ByteBuffer bf) {
		ChmUtil.assertEqual(TAG, bf.readBytes(TAG.length));
		versionNumber = bf.readDWORD();
		headLength = bf.readDWORD();
		unknow_1 = bf.readDWORD();
		timestamp = bf.readDWORD();
		languageId = bf.readDWORD();
		GUID_1 = bf.readBytes(16);
		GUID_2 = bf.readBytes(16);

		offsetHead0 = bf.readQWORD();
		lengthHead0 = bf.readQWORD();
		offsetDirectorySection = bf.readQWORD();
		lengthDirectorySection = bf.readQWORD();
		// With the header at file start, 88 bytes have been read by here. A headLength of 96 reads
		// the extra QWORD, while 88 leaves offsetContentSection at 0.
		if (headLength > bf.getAbsoluteOffset()) {
			offsetContentSection = bf.readQWORD();
		}
	}

	/**
	 * Unlisted language ids fall back to CP1252, and 0x404 and 0xC04 both map to Big5.
	 */
	public String getCharset() {
		String charset = null;
		switch (languageId) {
		case 0x409://English (United States)	409 
			charset = "CP1252";
			break;
		case 0x404://中文（台灣）
			charset = "Big5";
			break;
		case 0x804://中文（简体，中国）
			charset = "GB2312";
			break;
		case 0xC04:// 中文(香港特别行政区, PRC)
			charset = "Big5";
			break;
		case 0x40d://希伯来文 (以色列)	
			charset = "CP1255";
			break;
		case 0x419://俄语（俄罗斯）	
			charset = "CP1251";
			break;
		case 0x405://捷克语(捷克)	
			charset = "CP1250";
			break;
		case 0x41f://土耳其	
			charset = "CP1254";
			break;
		case 0x401://阿拉伯文(沙地阿拉伯)	
			charset = "CP1256";
			break;
		case 0x408://希腊文	
			charset = "CP1253";
			break;
		case 0x411://日语（日本）
			charset = "Shift-JIS";
			break;
		case 0x412://韩语（韩国）
			charset = "eucKR";
			break;
		default:
			charset = "CP1252";
		}
		return charset;
	}
}
