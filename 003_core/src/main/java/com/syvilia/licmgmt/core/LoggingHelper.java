/*
 * Creates one shared java.util.logging Logger lazily on the first logging call. It attaches a file
 * handler that writes syvilia_license.log in the folder from
 * AbstractLicenseManager.getUserHomePath. Each level method formats its message with String.format
 * only when that level is loggable. If setup throws an IOException, the error is printed and the
 * logger is still returned without the file handler.
 */
package com.syvilia.licmgmt.core;

import com.syvilia.licmgmt.core.lm.AbstractLicenseManager;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * YLM Logging Helper
 * Log messages in a central log file in the user's home like ~/.SYVILIA/syvilia_license.log
 *
 */
public class LoggingHelper {

	private static Logger logger;

	private static void init(Logger logger) {
		try {
			doInit(logger);
		} catch (IOException e) {
			new Exception("Failed to initialize logger", e).printStackTrace();
		}
	}

	private static void doInit(Logger logger) throws IOException {
		File logFile = getLogPath();
		File logDirectory = logFile.getParentFile();
		// Creates the missing folder first; the FileHandler cannot open a file in a directory that
		// does not exist.
		if (!logDirectory.isDirectory() && !logDirectory.mkdirs())
			throw new IOException("Can't create directory '" + logDirectory.getAbsolutePath() + "'.");

		// Size limit of 5,000,000 bytes with a count of 1. When the file fills, the handler starts
		// that single file over instead of keeping older generations.
		FileHandler logFileHandler = new FileHandler(logFile.getAbsolutePath(), 5000000, 1);
		logFileHandler.setFormatter(new SimpleFormatter());
		logFileHandler.setLevel(Level.FINE);

		logger.addHandler(logFileHandler);
		// Both logger and handler are set to FINE, so with this setup trace (FINER) messages are
		// not written.
		logger.setLevel(Level.FINE);
	}

	/**
	 * Synchronized so that concurrent first calls create and initialize the logger only once.
	 * Otherwise more than one file handler could be attached.
	 */
	private static synchronized Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger("SYVILIA License Management Log");
			init(logger);
		}
		return logger;
	}

	private static File getLogPath() {
		String userHomePath = AbstractLicenseManager.getUserHomePath();
		return new File(userHomePath, "syvilia_license.log");
	}

	public static void error(String msg, Object... params) {
		// The level is checked before String.format runs, so the formatting cost is skipped for
		// suppressed levels.
		if (getLogger().isLoggable(Level.SEVERE))
			getLogger().log(Level.SEVERE, String.format(msg, params));
	}

	public static void warn(String msg, Object... params) {
		if (getLogger().isLoggable(Level.WARNING))
			getLogger().log(Level.WARNING, String.format(msg, params));
	}

	public static void info(String msg, Object... params) {
		if (getLogger().isLoggable(Level.INFO))
			getLogger().log(Level.INFO, String.format(msg, params));
	}

	public static void debug(String msg, Object... params) {
		if (getLogger().isLoggable(Level.FINE))
			getLogger().log(Level.FINE, String.format(msg, params));
	}

	public static void trace(String msg, Object... params) {
		if (getLogger().isLoggable(Level.FINER))
			getLogger().log(Level.FINER, String.format(msg, params));
	}

}
