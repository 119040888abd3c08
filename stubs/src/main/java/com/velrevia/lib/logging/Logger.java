// Stand-in for the maker's logging library: hands on to java.util.logging.
package com.velrevia.lib.logging;

import java.util.logging.Level;

public class Logger implements ILogger {
	private final java.util.logging.Logger logger;

	private Logger(Class<?> clazz) {
		logger = java.util.logging.Logger.getLogger(clazz.getName());
	}

	public static ILogger getLogger(Class<?> clazz) {
		return new Logger(clazz);
	}

	public void debug(String message, Throwable th) {
		logger.log(Level.FINE, message, th);
	}

	public void info(String message, Throwable th) {
		logger.log(Level.INFO, message, th);
	}

	public void error(String message, Throwable th) {
		logger.log(Level.SEVERE, message, th);
	}
}
