/*
 * Loads the logging and task-timeout settings once from a properties file and exposes them as
 * static fields, which keep their built-in defaults until loadProperties runs. A file of that name
 * in the working directory wins over the classpath resource of the same name. When neither exists,
 * the Properties stay empty, so every lookup falls back to its default string.
 */
package com.eg.intf3;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Level;

import com.eg.intf3.task.Task;

public class EgIntf3Config {
	
	public static final String Config_File_Name = "EgIntf3Config.properties";
	private static Properties properties = null;
	/**
	 * Set only at the very end of loadProperties. If reading the file throws, properties is
	 * already non-null, so the next call skips reading and parses whatever was loaded.
	 */
	private static boolean isLoaded = false;
	
	public static boolean logdefaultuse = true;
	public static String logdefaultlocation = "default";
	public static Level logdefaultlevel = Level.DEBUG;
	public static boolean logdefaultshowToConsole = false;
	public static boolean logdefaultrecordHeartbeat = false;
	public static int logdefaultmaxOneFileSize = 200;
	public static int logdefaultmaxFileCount = 50;
	
	public static long tasktimeout = Task.DEFAULT_TASK_TIMEOUT;

	public static void loadProperties() {
		if (isLoaded) {
			return;
		}
		if (properties == null) {
			properties = new Properties();
			try {
				File fileCfg = new File(System.getProperty("user.dir") + "/" + Config_File_Name);
				if (fileCfg.exists()) {
					try (InputStream is = new FileInputStream(fileCfg)) {
						properties.load(is);
					}
				} else {
					try (InputStream is = EgIntf3Config.class.getResourceAsStream("/" + Config_File_Name)) {
						if (is != null) {
							properties.load(is);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} 
		}
		// Boolean settings change only for a case-insensitive "true" or "false". Any other text,
		// such as "yes", keeps the current field value.
		String str = properties.getProperty("log.default.use", "true");
		if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("false")) {
			logdefaultuse = Boolean.parseBoolean(str);
		}
		logdefaultlocation = properties.getProperty("log.default.location", "default");
		// An unrecognised level name, such as "trace", leaves logdefaultlevel unchanged.
		str = properties.getProperty("log.default.level", "debug");
		if (str.equalsIgnoreCase("debug")) {
			logdefaultlevel = Level.DEBUG;
		} else if (str.equalsIgnoreCase("info")) {
			logdefaultlevel = Level.INFO;
		} else if (str.equalsIgnoreCase("warn")) {
			logdefaultlevel = Level.WARN;
		} else if (str.equalsIgnoreCase("error")) {
			logdefaultlevel = Level.ERROR;
		}
		str = properties.getProperty("log.default.showToConsole", "false");
		if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("false")) {
			logdefaultshowToConsole = Boolean.parseBoolean(str);
		}
		str = properties.getProperty("log.default.recordHeartbeat", "false");
		if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("false")) {
			logdefaultrecordHeartbeat = Boolean.parseBoolean(str);
		}
		// Non-numeric text makes parseInt throw NumberFormatException out of loadProperties, and
		// isLoaded then stays false.
		logdefaultmaxOneFileSize = Integer.parseInt(properties.getProperty("log.default.maxOneFileSize", "200"));
		logdefaultmaxFileCount = Integer.parseInt(properties.getProperty("log.default.maxFileCount", "50"));
		
		// Parsed as a long with the same failure behaviour as the integer settings above.
		tasktimeout = Long.parseLong(properties.getProperty("task.timeout", "180000"));
		
		isLoaded = true;
	}

}
