/*
 * Reads a reset table: four DWORDs, then three QWORD sizes, then numOfEntries QWORD locations.
 */
package com.dream.chmlib;

public class FileResetTable {
	public int unknow;
	public int numOfEntries;
	public int sizeOfEntry;
	public int lengthOfHeader;
	public long uncomperssedLength;
	public long compressedLength;
	public long blockSize;
	public long[] locations;

	public FileResetTable(ByteBuffer bf) {
		unknow = bf.readDWORD();
		numOfEntries = bf.readDWORD();
		sizeOfEntry = bf.readDWORD();
		lengthOfHeader = bf.readDWORD();
		uncomperssedLength = bf.readQWORD();
		compressedLength = bf.readQWORD();
		blockSize = bf.readQWORD();
		// The long cast prevents int overflow. For example, 0x20000000 × 8 wraps to 0 as an int
		// but is 4294967296 as a long, which exceeds any real remaining size and is rejected.
		if (numOfEntries < 0 || (long) numOfEntries * 8 > bf.getRemainSize()) {
			throw new ChmParseException("Invalid number of reset table entries: " + numOfEntries);
		}
		locations = new long[numOfEntries];
		for (int i = 0; i < locations.length; i++) {
			locations[i] = bf.readQWORD();
		}
	}
}
