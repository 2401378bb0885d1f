package com.dream.chmlib;

/**
 * Message log of the CHM reader, written to standard output (logcat on a device).
 */
public class Logger {
	private Logger() {
	}

	/**
	 * The name is ignored; every call returns a new logger writing to standard output.
	 */
	public static Logger getLogger(String name) {
		return new Logger();
	}

	public void log(String msg) {
		System.out.println(msg);
	}
}
