/*
 * Parses one directory listing chunk from the buffer's current position. It reads four DWORD
 * header fields, then decodes directory entries back to back until only the trailing free space
 * remains. It then skips that free space and records the absolute offset where the chunk ends.
 * find scans the decoded entries by name.
 */
package com.dream.chmlib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChunkPMGL extends ChunkListing {
	public static final byte[] TAG = "PMGL".getBytes();
	
	public int lengthOfFreeSpace;
	public int unknow_0;
	public int chunkNumberPrevios;
	public int chunkNumberNext;
	public byte[] freeSpaces;
	public List<DirectoryEntry> directoryEntries = new ArrayList<DirectoryEntry>();
	public long endOffset;

	public ChunkPMGL(ByteBuffer bf) {
		lengthOfFreeSpace = bf.readDWORD();
		unknow_0 = bf.readDWORD();
		chunkNumberPrevios = bf.readDWORD();
		chunkNumberNext = bf.readDWORD();
		// Entries fill everything except the final lengthOfFreeSpace bytes, so parsing stops once
		// the remaining size drops to that amount or below.
		while (bf.getRemainSize() > lengthOfFreeSpace) {
			directoryEntries.add(new DirectoryEntry(bf));
		}
		bf.skip(lengthOfFreeSpace);
		endOffset = bf.getAbsoluteOffset();
	}

	/**
	 * Linear scan by exact, case-sensitive name; returns the first match, or null when no entry
	 * has that name.
	 */
	public DirectoryEntry find(String fileName) {
		Iterator<DirectoryEntry> iterator = directoryEntries.iterator();
		while (iterator.hasNext()) {
			DirectoryEntry entry = iterator.next();
			if (entry.name.equals(fileName)) {
				return entry;
			}
		}
		return null;
	}
}
