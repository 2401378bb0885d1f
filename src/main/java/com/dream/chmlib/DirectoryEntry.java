/*
 * Decodes one directory entry: an ENCINT name length, the name, then ENCINT section, offset and
 * length.
 */
package com.dream.chmlib;

public class DirectoryEntry {
	
	public String name;
	public int contentSection;
	public int offset;
	public int length;

	public DirectoryEntry(ByteBuffer bf) {
		int lengthOfName = bf.readENCINT();
		name = bf.readString(lengthOfName);
		contentSection = bf.readENCINT();
		offset = bf.readENCINT();
		length = bf.readENCINT();
	}
	/**
	 * Section 0 counts as uncompressed; any other section number is reported as compressed.
	 */
	public boolean isCompressed() {
		return contentSection != 0;
	}
	/**
	 * Example: "::abc" becomes "/$$abc", while "/x.htm" is returned unchanged.
	 */
	public String getFileSystemName() {
		// special entries starting with "::" are mapped to "/$$..."
		if (name.startsWith("::")) {
			return "/$$" + name.substring(2);
		} else {
			return name;
		}
	}
	public String getNameUTF16Dump() {
		return ChmUtil.dumpUTF16(name);
	}
}
