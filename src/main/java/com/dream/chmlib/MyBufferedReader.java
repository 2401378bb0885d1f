package com.dream.chmlib;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

/**
 * The reader-backed form of CharStream, used by HTMLParsor on a CHM's contents (.hhc) file: the
 * text is read from the Reader once, then CharStream's cursor operations walk it. peek() is
 * CharStream's peak() that ends the parse with an EOFException at the end of the text; eof() is
 * !hasMore().
 */
public class MyBufferedReader extends CharStream {
	/**
	 * Reads the whole reader into memory and closes it.
	 */
	public MyBufferedReader(Reader in) throws IOException {
		super(readAll(in));
	}

	private static String readAll(Reader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		try {
			while ((n = in.read(buf)) != -1)
				sb.append(buf, 0, n);
		} finally {
			// The reader is closed even when reading fails.
			in.close();
		}
		return sb.toString();
	}

	public int peek() throws IOException {
		if (!hasMore()) throw new EOFException();
		// At the end of the text this throws instead of returning -1, which ends an HTMLParsor
		// parse.
		return peak();
	}

	public boolean eof() {
		return !hasMore();
	}
}
