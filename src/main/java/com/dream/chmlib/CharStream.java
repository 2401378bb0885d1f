/*
 * Walks a String with a single position, pos, giving char-by-char reads and helpers that skip
 * whitespace or collect text up to a terminator. Whitespace here means space, newline, carriage
 * return or tab.
 */
package com.dream.chmlib;

import java.io.EOFException;

public class CharStream {
	private int pos;
	public String buffer;
	private String spaceChars = " \n\r\t";

	public CharStream(String _buffer) {
		buffer = _buffer;
	}

	public char read() {
		return buffer.charAt(pos++);
	}

	public char peak() {
		return buffer.charAt(pos);
	}

	/**
	 * Looks n chars ahead and returns '\0' instead of throwing when that position lies at or past
	 * the end.
	 */
	public char peak(int n) throws EOFException {
		if (pos + n >= buffer.length()) {
			return '\0';
		}
		return buffer.charAt(pos + n);
	}

	public void skipSpace() {
		while (pos < buffer.length()) {
			char c = buffer.charAt(pos);

			if (spaceChars.indexOf(c) >= 0) {
				pos++;
			} else {
				break;
			}
		}
	}

	public void skip(int offset) {
		pos += offset;
	}

	public void seekAfter(char c) {
		while (pos < buffer.length()) {
			if (buffer.charAt(pos++) == c) {
				break;
			}
		}
	}

	public void read(StringBuilder out, int length) {
		// Appends length chars starting at pos, but leaves pos unchanged.
		out.append(buffer, pos, pos + length);
	}

	public String readUntilSpaces() {
		return readUntil(spaceChars);
	}

	public String readUntil(String teminateChars) {
		int curPos = pos;

		while (pos < buffer.length()) {
			char c = buffer.charAt(pos);

			if (teminateChars.indexOf(c) >= 0) {
				break;
			}
			pos++;
		}

		// Stops before the terminator, so pos points at it; with no terminator, the rest of the
		// string is returned and pos reaches the end.
		return buffer.substring(curPos, pos);
	}

	public String readUntil(char ch) {
		int curPos = pos;

		while (pos < buffer.length()) {
			char c = buffer.charAt(pos);

			if (ch == (c)) {
				break;
			}
			pos++;
		}

		return buffer.substring(curPos, pos);
	}

	public boolean hasMore() {
		return pos < buffer.length();
	}
}
