package com.dream.chmlib;

import java.io.UnsupportedEncodingException;

/**
 * Little-endian reader over a byte source (not java.nio.ByteBuffer). Subclasses supply absolute
 * positioning and raw reads; this class keeps a window, started at the current position by
 * resetSize, and reads the CHM types: WORD, DWORD, QWORD, ENCINT and UTF-8 names. Offsets given to
 * seek, and returned by getOffset, count from the window's start.
 */
public abstract class ByteBuffer {
	private long windowStart;
	private long windowSize;

	public abstract long getAbsoluteOffset();

	public abstract void seekAbsolute(long pos);

	public abstract byte readByte();

	/** Reads up to length bytes into out at offset; returns how many were read. */
	public abstract int readBytes(byte[] out, int offset, int length);

	/** Size of the whole data. */
	public abstract long getFullSize();

	public void close() {
	}

	/** Starts a window at the current position that runs to the end of the data. */
	public void resetSize() {
		resetSize(getFullSize() - getAbsoluteOffset());
	}

	/** Starts a window of size bytes at the current position. */
	public void resetSize(long size) {
		windowStart = getAbsoluteOffset();
		windowSize = size;
	}

	public long getOffset() {
		// Relative to the window, so seek(getOffset()) returns to the same byte.
		return getAbsoluteOffset() - windowStart;
	}

	public long getRemainSize() {
		return windowSize - getOffset();
	}

	public boolean hasMore() {
		return getRemainSize() > 0;
	}

	public void seek(long offset) {
		seekAbsolute(windowStart + offset);
	}

	public void skip(int n) {
		seekAbsolute(getAbsoluteOffset() + n);
	}

	/** The next length bytes; throws ChmParseException when the data ends first. */
	public byte[] readBytes(int length) {
		byte[] out = new byte[length];
		int done = 0;
		while (done < length) {
			int n = readBytes(out, done, length - done);
			// A read of zero or fewer bytes means the data has ended; without this check the loop
			// would never end.
			if (n <= 0) throw new ChmParseException("Unexpected end of data: " + done + " of " + length + " bytes read");
			done += n;
		}
		return out;
	}

	public int readWORD() {
		// Java evaluates the operands left to right, so the first byte read is the low byte: 0x34
		// then 0x12 give 0x1234.
		return (readByte() & 0xff) | (readByte() & 0xff) << 8;
	}

	public int readDWORD() {
		// The result is a signed int, so values of 2^31 and above come out negative.
		return (readByte() & 0xff) | (readByte() & 0xff) << 8 | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 24;
	}

	public long readQWORD() {
		// The low DWORD is masked so that its sign bit does not fill the upper 32 bits.
		return (readDWORD() & 0xffffffffL) | (long) readDWORD() << 32;
	}

	/** CHM variable-length number: 7 bits a byte, most significant first; a set high bit means more follow. */
	public int readENCINT() {
		int value = 0;
		byte b;
		do {
			b = readByte();
			// Bytes 0x81 then 0x00 give 1 << 7 | 0, which is 128.
			value = value << 7 | (b & 0x7f);
		} while ((b & 0x80) != 0);
		return value;
	}

	/** length bytes as UTF-8 text. */
	public String readString(int length) {
		try {
			return new String(readBytes(length), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ChmParseException(e);
		}
	}
}
