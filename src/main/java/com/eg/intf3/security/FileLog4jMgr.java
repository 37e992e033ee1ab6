/*
 * Builds and caches log4j loggers that write bare messages (pattern %m%n) to size-rolled files
 * and, optionally, to the console, plus helpers that format a log line. Loggers are created once
 * per name under a class-wide lock and kept in a static map, so later calls return the same
 * instance with its first configuration. File size, backup count, level and console echo come from
 * EgIntf3Config. By default, files go to a FileLog4jMgr folder under the working directory.
 */
package com.eg.intf3.security;

import com.eg.intf3.EgIntf3Config;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.mina.core.session.IoSession;

import ssin.util.DateProcess;

public class FileLog4jMgr {
	/**
	 * Cache of configured loggers keyed by name; the synchronized getters read and fill it.
	 */
	private static Map<String, Logger> map = new HashMap<String, Logger>();
	private static org.apache.log4j.PatternLayout layout = null;
	private static String defaulDir = null;

	public static String formatLog(String msg, String direct, String flag,
			String ctrlUUID, Boolean time, String ip) {
		// Each null part is left out. With direct RECV, flag A, msg hello and the rest null, the
		// result is ">>RECV: [A]: hello". A non-empty ip is appended after a space.
		StringBuilder builder = new StringBuilder();
		builder.append(">>");
		if (direct != null) {
			builder.append(direct + ": ");
		}
		if (flag != null) {
			builder.append("[" + flag + "]: ");
		}
		if (ctrlUUID != null) {
			builder.append("[" + ctrlUUID + "]: ");
		}
		// time is a Boolean, so null is treated like false.
		if (time != null && time == true) {
			String timeString = DateProcess.toString(new Date(),
					"yyyy-MM-dd HH:mm:ss,SSS");
			builder.append("[" + timeString + "]: ");
		}
		if (msg != null) {
			builder.append(msg);
		}
		if (ip != null && !ip.equals("")) {
			builder.append(" " + ip);
		}
		return builder.toString();
	}

	public static String formatLog(String msg, String direct, String flag,
			String ctrlUUID, Boolean time, IoSession session) {
		// Without a session or a remote address, ip stays empty, and the other overload then skips
		// it.
		String ip = "";
		if (session != null && session.getRemoteAddress() != null) {
			ip = session.getRemoteAddress().toString();
		}
		return formatLog(msg, direct, flag, ctrlUUID, time, ip);
	}

	public static synchronized Logger getDefault() {

		String defualtLogName = "EgIntf3Default";

		Logger logger = map.get(defualtLogName);
		if (logger != null) {
			return logger;
		}
		logger = Logger.getLogger(defualtLogName);
		// Logger.getLogger returns the same instance for a name, so appenders attached elsewhere
		// are cleared before ours are added. Turning additivity off keeps events out of parent
		// appenders and avoids duplicate lines.
		logger.removeAllAppenders();
		logger.setAdditivity(false);
		org.apache.log4j.PatternLayout patternLayout = new org.apache.log4j.PatternLayout();
		patternLayout.setConversionPattern("%m%n");
		if (EgIntf3Config.logdefaultuse) {
			String filePath = getDefaulDir() + "/EgIntf3_Default.log";
			// A custom location is used only if it already exists as a directory, and the file
			// then goes into a FileLog4jMgr subfolder of it. Otherwise the file stays under the
			// default directory.
			if (!EgIntf3Config.logdefaultlocation.equals("default")) {
				File directory = new File(EgIntf3Config.logdefaultlocation);
				if (directory.exists() && directory.isDirectory()) {
					filePath = directory.getPath()
							+ "/FileLog4jMgr/EgIntf3_Default.log";
				}
			}
			try {
				RollingFileAppender appender = new RollingFileAppender(
						patternLayout, filePath);
				// Size is configured in megabytes: a setting of 10 becomes 10485760 bytes.
				appender.setMaximumFileSize(EgIntf3Config.logdefaultmaxOneFileSize * 1024 * 1024);
				appender.setMaxBackupIndex(EgIntf3Config.logdefaultmaxFileCount);
				appender.setAppend(true);
				logger.addAppender(appender);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (EgIntf3Config.logdefaultshowToConsole) {
				ConsoleAppender consoleAppender = new ConsoleAppender(
						patternLayout, ConsoleAppender.SYSTEM_OUT);
				logger.addAppender(consoleAppender);
			}
		} else {
			// With file logging turned off, the default logger writes only to standard output.
			ConsoleAppender consoleAppender = new ConsoleAppender(patternLayout,
					ConsoleAppender.SYSTEM_OUT);
			logger.addAppender(consoleAppender);
		}
		logger.setLevel(EgIntf3Config.logdefaultlevel);
		map.put(defualtLogName, logger);
		return logger;
	}

	public static synchronized Logger getLogger(String name, String filePath) {
		// The first filePath given for a name wins. Later calls with another path get the cached
		// logger.
		Logger logger = map.get(name);
		if (logger != null) {
			return logger;
		}
		logger = Logger.getLogger(name);
		logger.removeAllAppenders();
		logger.setAdditivity(false);
		org.apache.log4j.PatternLayout patternLayout = new org.apache.log4j.PatternLayout();
		patternLayout.setConversionPattern("%m%n");
		try {
			RollingFileAppender appender = new RollingFileAppender(patternLayout,
					filePath);
			appender.setMaximumFileSize(EgIntf3Config.logdefaultmaxOneFileSize * 1024 * 1024);
			appender.setMaxBackupIndex(EgIntf3Config.logdefaultmaxFileCount);
			appender.setAppend(true);
			logger.addAppender(appender);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (EgIntf3Config.logdefaultshowToConsole) {
			ConsoleAppender consoleAppender = new ConsoleAppender(patternLayout,
					ConsoleAppender.SYSTEM_OUT);
			logger.addAppender(consoleAppender);
		}
		logger.setLevel(EgIntf3Config.logdefaultlevel);
		map.put(name, logger);
		return logger;
	}

	public static Logger getLogger(String name) {
		// For example, the name Trade gives <user.dir>/FileLog4jMgr/Default_Trade.log.
		String filePath = getDefaulDir() + "/Default_" + name + ".log";
		return getLogger(name, filePath);
	}

	private static org.apache.log4j.PatternLayout getLayout() {
		if (layout == null) {
			layout = new org.apache.log4j.PatternLayout();
			layout.setConversionPattern("%m%n");
		}
		return layout;
	}

	public static String getDefaulDir() {
		if (defaulDir == null) {
			// Resolved once, from the user.dir property, on first use.
			defaulDir = System.getProperty("user.dir") + "/FileLog4jMgr";
		}
		return defaulDir;
	}
}
