/*
 * Static logging facade over a java.util.logging logger that writes to a rotating file in the
 * user's home directory. The logger is created lazily on the first call, under synchronization,
 * and the SimpleFormatter format property is set first. Each level method checks isLoggable before
 * formatting, and it applies printf-style formatting only when arguments are given.
 */
package com.syvilia.licmgmt.internal;

import com.syvilia.licmgmt.internal.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggingHelper {

	/**
	 * Up to ten files of 2 MiB each rotate, and the handler appends to existing files.
	 */
	private static final int LOG_FILE_LIMIT = 2097152; // = 2MB
	private static final int LOG_FILE_COUNT = 10;

	/**
	 * Uses SimpleFormatter's arguments: 1 is the timestamp, 4 is the level right-aligned in 11
	 * characters, 5 is the message and 6 is the throwable text.
	 */
	private static final String LOG_FORMAT = "%1$tF %1$tT [%4$11s] %5$s%6$s%n";

	private static Logger logger;

	private static void init(Logger logger) {
		try {
			doInit(logger);
		} catch (IOException e) {
			// A failure is printed to stderr only; the logger stays without a file handler and is
			// not set up again, because the field is already assigned.
			new Exception("Failed to initialize logger", e).printStackTrace();
		}
	}

	private static void doInit(Logger logger) throws IOException {
		File logFile = getLogPath();
		File logDirectory = logFile.getParentFile();
		// The directory is created only when it is missing; if mkdirs fails, the IOException is
		// raised.
		if (!logDirectory.isDirectory() && !logDirectory.mkdirs()) {
			throw new IOException("Can't create directory '" + logDirectory.getAbsolutePath() + "'.");
		}

		FileHandler handler = new FileHandler(logFile.getAbsolutePath(), LOG_FILE_LIMIT, LOG_FILE_COUNT, true);
		handler.setFormatter(new SimpleFormatter());
		// With the logger also at FINE, trace messages at FINER fail isLoggable and are never
		// formatted.
		handler.setLevel(Level.FINE);
		logger.addHandler(handler);
		logger.setLevel(Level.FINE);
	}

	private static synchronized Logger getLogger() {
		if (logger == null) {
			// Set before init creates the SimpleFormatter, so the handler can pick up LOG_FORMAT.
			System.setProperty("java.util.logging.SimpleFormatter.format", LOG_FORMAT);
			logger = Logger.getLogger("SYVILIA License Management Log");
			init(logger);
		}
		return logger;
	}

	private static File getLogPath() {
		String userHome = PathUtils.getUserHomePath();
		return new File(userHome, "syvilia_license.log");
	}

	/**
	 * When a Throwable directly follows the message, this overload is chosen, and the throwable is
	 * logged with its stack trace rather than used as a format argument.
	 */
	public static void error(String msg, Throwable throwable, Object... args) {
		if (getLogger().isLoggable(Level.SEVERE)) {
			getLogger().log(Level.SEVERE, formatStringIfNeccessary(msg, args), throwable);
		}
	}

	public static void error(String msg, Object... args) {
		if (getLogger().isLoggable(Level.SEVERE)) {
			getLogger().log(Level.SEVERE, formatStringIfNeccessary(msg, args));
		}
	}

	public static void warn(String msg, Throwable throwable, Object... args) {
		if (getLogger().isLoggable(Level.WARNING)) {
			getLogger().log(Level.WARNING, formatStringIfNeccessary(msg, args), throwable);
		}
	}

	public static void warn(String msg, Object... args) {
		if (getLogger().isLoggable(Level.WARNING)) {
			getLogger().log(Level.WARNING, formatStringIfNeccessary(msg, args));
		}
	}

	public static void info(String msg, Object... args) {
		if (getLogger().isLoggable(Level.INFO)) {
			getLogger().log(Level.INFO, formatStringIfNeccessary(msg, args));
		}
	}

	public static void debug(String msg, Object... args) {
		if (getLogger().isLoggable(Level.FINE)) {
			getLogger().log(Level.FINE, formatStringIfNeccessary(msg, args));
		}
	}

	public static void trace(String msg, Object... args) {
		if (getLogger().isLoggable(Level.FINER)) {
			getLogger().log(Level.FINER, formatStringIfNeccessary(msg, args));
		}
	}

	private static String formatStringIfNeccessary(String msg, Object... objects) {
		// Without arguments the message is used verbatim, so a literal % is safe. With arguments,
		// String.format ignores extra ones and throws when one is missing.
		if (objects != null && objects.length > 0) {
			return String.format(msg, objects);
		} else {
			return msg;
		}
	}

}
