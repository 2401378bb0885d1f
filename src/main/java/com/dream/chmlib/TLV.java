/*
 * Reads one record: a WORD tag, a WORD length, then that many value bytes.
 */
package com.dream.chmlib;

import java.io.UnsupportedEncodingException;

public class TLV {
	public int tag;
	public byte[] values;
	public TLV(ByteBuffer bf) {
		this.tag = bf.readWORD();
		int length = bf.readWORD();
		this.values = bf.readBytes(length);
	}

	/**
	 * Decodes all but the final byte. A zero-length value makes the end index -1, so the String
	 * constructor throws.
	 */
	public String getString(String charset) {
		try {
			return new String(values, 0, values.length - 1, charset);
		} catch (UnsupportedEncodingException e) {
			throw new ChmParseException(e);
		}
	}
}
