/*
 * Keeps characters in a fixed array, with len counting how many at the front are in use. The
 * append methods write at len and advance it, while clear and setLength only move len. The default
 * capacity is 1024 chars.
 */
package com.dream.chmlib;

public class CharArray {
	public char[] buffer;
	public int len;

	public CharArray(int size) {
		buffer = new char[size];
	}

	public CharArray() {
		this(1024);
	}

	public CharArray clear() {
		len = 0;
		return this;
	}

	public void setLength(int _len) {
		len = _len;
	}

	public void append(int c) {
		buffer[len++] = (char) c;
	}

	public String toString() {
		return new String(buffer, 0, len);
	}

	public void toLowerCase() {
		for (int i = 0; i < len; i++) {
			int c = buffer[i];
			if (c >= 'A' && c <= 'Z') {
				// Only ASCII A to Z are lowered; other letters stay as they are.
				buffer[i] = (char) (c - 'A' + 'a');
			}
		}
	}

	public boolean equals(String str) {
		if (len == str.length()) {
			for (int i = 0; i < len; i++) {
				if (buffer[i] != str.charAt(i)) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	public void copyFrom(CharArray ca) {
		len = ca.len;
		for (int i = 0; i < len; i++) {
			buffer[i] = ca.buffer[i];
		}
	}

	public int hashCode() {
		int hash = 0;

		for (int i = 0; i < len; i++) {
			// Computes hash*31 + c, the same formula as String.hashCode, so "ab" gives 97*31+98 =
			// 3105.
			hash = ((hash << 5) - hash) + buffer[i];
		}
		return hash;
	}

	public CharArray append(String str) {
		return appendText(str);
	}

	public CharArray appendText(String str) {
		for (int i = 0; i < str.length(); i++) {
			this.buffer[this.len++] = str.charAt(i);
		}
		return this;
	}

	public CharArray append(CharArray ca) {
		return appendArray(ca);
	}

	public CharArray appendArray(CharArray ca) {
		for (int i = 0; i < ca.len; i++) {
			this.buffer[this.len++] = ca.buffer[i];
		}
		return this;
	}

	public CharArray appendChar(char c) {
		buffer[len++] = c;
		return this;
	}

	public void convertFrom(int i) {

	}

	public int indexOf(char c) {
		for (int i = 0; i < len; i++) {
			if (buffer[i] == c) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String str) {
		// Naive search: an empty str returns 0, and when str is longer than len the loop never
		// runs and -1 is returned.
		for (int i = 0; i <= len - str.length(); i++) {
			int j;
			for (j = 0; j < str.length(); j++) {
				if (buffer[i + j] != str.charAt(j)) {
					break;
				}
			}
			if (j == str.length()) {
				return i;
			}
		}
		return -1;
	}

	public CharArray replace(String strFrom, String strTo) {
		if (indexOf(strFrom) >= 0) {
			// A match builds a new 1024-char array holding the replaced text; with no match, this
			// same object is returned.
			return new CharArray().appendText(toString().replace(strFrom, strTo));
		} else {
			return this;
		}
	}
}
