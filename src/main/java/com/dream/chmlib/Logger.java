package com.dream.chmlib;

import java.util.HashMap;

/**
 * Message log of the CHM reader, one per name, written to standard output (logcat on a device).
 */
public class Logger {
	private static final HashMap<String, Logger> loggers = new HashMap<String, Logger>();
	private Logger() {
	}

	public static synchronized Logger getLogger(String name) {
		Logger logger = loggers.get(name);
		if (logger == null) {
			logger = new Logger();
			loggers.put(name, logger);
		}
		return logger;
	}

	public void log(String msg) {
		System.out.println(msg);
	}
}
