package com.dream.chmlib;

/**
 * A CHM file could not be read or is not laid out as a CHM file should be.
 */
public class ChmParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ChmParseException(String message) {
		super(message);
	}

	/**
	 * Wraps an I/O failure; the message becomes the cause's toString().
	 */
	public ChmParseException(Throwable cause) {
		super(cause);
	}
}
