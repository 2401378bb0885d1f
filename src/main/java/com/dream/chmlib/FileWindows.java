/*
 * Reads a count and a fixed per-entry size, then that many window entries. Each Entry seeks to
 * fixed offsets 20, 104, 96 and 100 from its own start. The outer loop then seeks to entryBase +
 * sizeOfEntry, so entries are read at a constant stride wherever Entry stopped.
 */
package com.dream.chmlib;

public class FileWindows {
	static public class Entry {
		public int offTitle;
		public int offHome;
		public int offHHC;
		public int offHHK;

		public Entry(ByteBuffer bf) {
			long offsetbase = bf.getOffset();
			bf.seek(offsetbase + 20);
			this.offTitle = bf.readDWORD();
			bf.seek(offsetbase + 104);
			offHome = bf.readDWORD();
			bf.seek(offsetbase + 96);
			offHHC = bf.readDWORD();
			bf.seek(offsetbase + 100);
			offHHK = bf.readDWORD();
		}
	}
	public int numOfEntry;
	public int sizeOfEntry;
	public Entry[] entries;
	public FileWindows(byte[] _bytes) {
		this(new ByteBufferArray(_bytes));
	}
	public FileWindows(ByteBuffer bf) {
		numOfEntry = bf.readDWORD();
		sizeOfEntry = bf.readDWORD();
		// Rejects negative counts, and counts larger than the bytes left, since each entry needs
		// at least one byte.
		if (numOfEntry < 0 || numOfEntry > bf.getRemainSize()) {
			throw new ChmParseException("Invalid number of window entries: " + numOfEntry);
		}
		entries = new Entry[numOfEntry];
		for (int i = 0; i < numOfEntry; i++) {
			long entryBase = bf.getOffset();
			entries[i] = new Entry(bf);
			bf.seek(entryBase + sizeOfEntry);
		}
	}
}
