/*
 * Reads one index entry: an ENCINT name length, the name, then an ENCINT chunk number.
 */
package com.dream.chmlib;

public class EntryDirectoryIndex {
	public int lengthOfName;
	public String name;
	public int directoryListChunk;
	public EntryDirectoryIndex(ByteBuffer bf) {
		lengthOfName = bf.readENCINT();
		name = bf.readString(lengthOfName);
		directoryListChunk = bf.readENCINT();
	}
}
