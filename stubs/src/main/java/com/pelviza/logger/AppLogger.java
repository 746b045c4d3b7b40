/*
 * Stand-in for the maker's logging library (com.pelviza.logger): only the calls XBMP makes. Messages go to
 * standard error; the level shown is set with the system property xbmp.log.level (ERROR, INFO, DEBUG or
 * TRACE, INFO by default).
 */
package com.pelviza.logger;

import java.time.LocalTime;

/**
 * Static application logger.
 */
public class AppLogger {

	private enum Level { ERROR, INFO, DEBUG, TRACE }

	private static final Level THRESHOLD = Level.valueOf(System.getProperty("xbmp.log.level", "INFO")); //$NON-NLS-1$ //$NON-NLS-2$

	private AppLogger() {
	}

	public static void logError(String message) {
		log(Level.ERROR, message, null, null);
	}

	public static void logError(String message, Class<?> source) {
		log(Level.ERROR, message, null, source);
	}

	public static void logError(String message, Throwable error, Class<?> source) {
		log(Level.ERROR, message, error, source);
	}

	public static void logInfo(String message, Class<?> source) {
		log(Level.INFO, message, null, source);
	}

	public static void logDebug(String message, Class<?> source) {
		log(Level.DEBUG, message, null, source);
	}

	public static void logTrace(String message, Class<?> source) {
		log(Level.TRACE, message, null, source);
	}

	private static void log(Level level, String message, Throwable error, Class<?> source) {
		if (level.ordinal() > THRESHOLD.ordinal())
			return;
		System.err.println(String.format("%s %-5s [%s] %s", LocalTime.now(), level, //$NON-NLS-1$
				source == null ? "-" : source.getSimpleName(), message)); //$NON-NLS-1$
		if (error != null)
			error.printStackTrace();
	}
}
