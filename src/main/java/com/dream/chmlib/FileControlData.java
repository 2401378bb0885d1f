package com.dream.chmlib;

import java.util.Arrays;

public class FileControlData {
	public static final byte[] TAG_LZXC = "LZXC".getBytes();
	
	public int length;
	/** the "LZXC" tag */
	public byte[] tagLzxc;
	public int version;
	/** a UINT32 containing the interval of an LZX reset */
	public int lzxResetInterval;
	/** a UINT32 containing the LZX window size */
	public int windowSize;
	/** a UINT32 containing the size of each cache entry */
	public int cacheSize;
	public int unknow_0;
	
	public FileControlData(ByteBuffer bf) {
		this.length = bf.readDWORD();
		this.tagLzxc = bf.readBytes(TAG_LZXC.length);
		// The message names the expected tag, not the bytes actually found.
		if (!Arrays.equals(tagLzxc, TAG_LZXC)) {
			throw new ChmParseException("Unmatch tag: " + new String(TAG_LZXC));
		}

		version = bf.readDWORD();
		lzxResetInterval = bf.readDWORD();
		windowSize = bf.readDWORD();
		cacheSize = bf.readDWORD();
		unknow_0 = bf.readDWORD();
		
		// For version 2, multiply the reset interval and window size by 32768.
		if (version == 2) {
			// For example, a raw window size of 2 becomes 65536. Raw values must stay below 65536
			// for the product to fit an int.
			lzxResetInterval *= 32768;
			windowSize *= 32768;
		}
	}
}
