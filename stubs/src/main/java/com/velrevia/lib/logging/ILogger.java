// Stand-in for the maker's logging library.
package com.velrevia.lib.logging;

public interface ILogger {
	void debug(String message, Throwable th);

	void info(String message, Throwable th);

	void error(String message, Throwable th);
}
