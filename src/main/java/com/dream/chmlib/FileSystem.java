/*
 * Parses a DWORD version number, then TLV records until the buffer is exhausted. Strings for
 * recognised tags are decoded with the given charset. Tags with no case, including
 * TAG_defaultWindow, are read and ignored. A repeated tag overwrites the earlier value.
 */
package com.dream.chmlib;

/*
 * The first 4 bytes hold the version number, followed by TLV records.
 */
public class FileSystem {
	public static final int TAG_contentFile = 0;
	public static final int TAG_indexFile = 1;
	public static final int TAG_defaultTopic = 2;
	public static final int TAG_title = 3;
	public static final int TAG_defaultWindow = 5;
	public static final int TAG_compiledFile = 6;
	private String charset;
	public int versionNumber;
	public String contentFile;
	public String indexFile;
	public String defaultTopic;
	public String title;
	public String compiledFile;
	/**
	 * Wraps the raw bytes in a ByteBufferArray and delegates to the buffer constructor.
	 */
	public FileSystem(byte[] bytes, String charset) {
		this(new ByteBufferArray(bytes), charset);
	}
	public FileSystem(ByteBuffer bf, String charset) {
		this.charset = charset;
		this.versionNumber = bf.readDWORD();
		while (bf.hasMore()) {
			TLV tlv = new TLV(bf);
			switch (tlv.tag) {
			case TAG_contentFile:
				contentFile = tlv.getString(charset);
				break;
			case TAG_indexFile:
				indexFile = tlv.getString(charset);
				break;
			case TAG_defaultTopic:
				defaultTopic = tlv.getString(charset);
				break;
			case TAG_title:
				title = tlv.getString(charset);
				break;
			case TAG_compiledFile:
				compiledFile = tlv.getString(charset);
				break;
			}
		}
	}
}
