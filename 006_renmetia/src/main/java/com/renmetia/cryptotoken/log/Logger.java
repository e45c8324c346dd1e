package com.renmetia.cryptotoken.log;

import com.renmetia.cryptotoken.api.thread.AsyncExecutor;
import com.renmetia.utils.OSUtils;
import com.renmetia.utils.VersionControl;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;

/**
 * Thin wrapper over a log4j Logger; the class initializer writes the level and file system
 * properties before any instance asks LogManager for a logger.
 */
public final class Logger {
	
	private org.apache.logging.log4j.Logger log;
	
	/**
	 * Shared by every instance, so setting it affects the whole process, not one logger.
	 */
	private static Consumer<Throwable> errorHandler;
	
	static {
		initializeLoggerProperties();
	}
	
	public static void setErrorHandler(Consumer<Throwable> errorHandler) {
		Logger.errorHandler = errorHandler;
	}
	
	/**
	 * Returns a custom Logger using the fully qualified name of the Class as the Logger name.
	 * @param clazz The Class whose fully qualified name will be used as the name of the Logger.
	 */
	public <T> Logger(Class<T> clazz) {
		log = LogManager.getLogger(clazz);
	}
	
	/**
	 * Creates a logger for a given class
	 * @param clazz
	 * @return the logger
	 */
	public static <T> Logger getLogger(Class<T> clazz) {
		return new Logger(clazz);
	}

	/**
	 * Log a String message at INFO level
	 * @param message The string message to log
	 */
	public void info(Object... message) {
		// A single argument resolves to info(Object), so this runs for zero or two or more parts.
		// Parts are joined with no separator: info("id=", 7) logs "id=7"; a null or empty array
		// logs an empty message.
		StringBuffer sb = buildString(message);
		log.info(sb.toString());
	}

	private StringBuffer buildString(Object... message) {
		StringBuffer sb = new StringBuffer();
		if (message != null && message.length>0) {
			for (Object msg : message) {
				sb.append(msg.toString());
			}
		}
		return sb;
	}
	
	
	/**
	 * Log an Object as a message at INFO level
	 * @param message to log
	 */
	public void info(Object message) {
		log.info(message);
	}
	
	/**
	 * Log an Object as a message at DEBUG level
	 * @param message The message to log
	 */
	public void debug(Object message) {
		if (message instanceof Throwable) {
			log.debug("DEBUG-INFO", (Throwable)message);	
		} else {
			log.debug(message);
		}		
	}

	/**
	 * Log a message object at INFO level
	 * @param message to log
	 * @param e the Throwable to log including its Stacktrace to be logged
	 * to the Appender with an INFO level.
	 */
	public void info(Object message, Throwable e) {
		log.info(message, e);
	}
	
	/**
	 * Log a String message at ERROR level
	 * @param message The string message to log
	 */
	public void error(Object message) {
		// A Throwable gets timestamped text plus its stack trace; any other object is logged and
		// reported with a null Throwable.
		if (message instanceof Throwable) {
			log.error("error at " + new Date() + ":", (Throwable)message);	
			handleError("error at " + new Date() + ":", (Throwable)message);
		} else {
			log.error(message, (Throwable)null);
			handleError(message, null);
		}
	}
	
	/**
	 * Logs a message at the ERROR level and passes the Throwable to the error handler.
	 * @param message The message to log.
	 * @param e the Throwable to log including its Stacktrace to be logged to
	 * the Appender at the ERROR level.
	 */
	public void error(Object message, Throwable e) {
		log.error(message, e);
		handleError(message, e);
	}
	
	/**
	 * Logs the concatenation of the given objects at the WARN level.
	 * @param message The message parts to log.
	 */
	public void warn(Object... message) {
		log.warn(buildString(message).toString());
	}

	
	/**
	 * Logs a message Object at the WARN level.
	 * @param message The message to log.
	 */
	public void warn(Object message) {
		log.warn(message);
	}
	/**
	 * Logs a message at the WARN level.
	 * @param message The message to log.
	 * @param e the Throwable to log including its Stacktrace to be logged to
	 * the Appender at the WARN level.
	 */
	public void warn(Object message, Throwable e) {
		log.warn(message, e);
	}
	
	private void handleError(Object message, Throwable e) {
		if(errorHandler != null) {
			// Only the Throwable reaches the handler, never the message; it runs on the shared
			// executor so the caller is not blocked.
			AsyncExecutor.executorService.execute(() -> errorHandler.accept(e));
		}
	}

	public org.apache.logging.log4j.Logger getLog() {
		return log;
	}
	
	/**
	 * Sets Log4j property parameters to configure logging levels, filenames, etc...
	 * Takes parameters from the ANFCT-LOG.cfg file:
	 * log-enabled (can be true (by default, logging is enabled) or false)
	 * console-output (can be true or false, if true (by default), sends log to console)
	 * anfct-log-level-file (or min-level) for the file log level, INFO by default
	 * anfct-log-level-console for the console log level
	 */
	private static void initializeLoggerProperties()  {
		String minLevel=null;
		String consoleLevel=null;

		Properties anfctProperties = loadAnfctConfigProperties();
		boolean logsEnabled = false;
		boolean consoleOutput = false;
		
		try {
			// Boolean.valueOf gives true only for "true" in any case, so a value such as "yes"
			// disables logging.
			logsEnabled = Boolean.valueOf(anfctProperties.getProperty("log-enabled", "true"));
		} catch (Exception e) {
		}
		
		try {
			consoleOutput = Boolean.valueOf(anfctProperties.getProperty("console-output", "true"));
		} catch (Exception e1) {
		}
		
		
		// anfct-log-level-file wins over min-level, which defaults to INFO.
		minLevel = anfctProperties.getProperty("anfct-log-level-file", anfctProperties.getProperty("min-level", "INFO"));
		consoleLevel = anfctProperties.getProperty("anfct-log-level-console");
		
		// Without an explicit console level, console-output picks INFO or OFF.
		if (consoleLevel==null || consoleLevel.isEmpty()) {
			if (consoleOutput) {
				consoleLevel = "INFO";
			} else {
				consoleLevel = "OFF";
			}
		}

		
		// Given the INFO default, this only fires when the key is present but empty.
		if (minLevel==null || minLevel.isEmpty()) {
			minLevel = "OFF";
		}

		// log-enabled=false overrides any explicit level.
		if (!logsEnabled) {
			minLevel = "OFF";
			consoleLevel = "OFF";
		} 


		System.setProperty("anfct-log-level-console", consoleLevel);
		System.setProperty("anfct-log-level-file", minLevel);
		System.setProperty("anfct-filename", "ANFCT");
		System.setProperty("anfct-version", VersionControl.version); 
	}
	
	private static Properties loadAnfctConfigProperties() {
		Properties config = new Properties();
		File file=null;
		try {		
			String name = "ANFCT-LOG.cfg";
			
			// The first existing file wins, in the order PUBLIC\ANF, user.home, working directory;
			// only one is loaded. With PUBLIC unset, the first path is ANF under the working
			// directory.
			file = new File(new File(System.getenv("PUBLIC"), "ANF"), name);
			if (!file.exists()) {
				file = new File(System.getProperty("user.home"), name);
				if (!file.exists()) {
					file = new File(name);
				}
			}
			if (file.exists()) {
				try (FileInputStream in = new FileInputStream(file)) {	
					config.load(in);
				} 
			}
			OSUtils.getPID();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return config;
	}

}
