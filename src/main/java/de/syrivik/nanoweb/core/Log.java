package de.syrivik.nanoweb.core;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes one line per message to stderr: time, level, name and message, then the stack trace of
 * an exception if one is given.
 */
public class Log {

	private static synchronized void log(String level, String name, String msg, Throwable ex) {
		System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
				+ " " + level + " [" + name + "] " + msg);
		if (ex != null)
			ex.printStackTrace();
	}

	public static void error(String name, String msg) { log("ERROR", name, msg, null); }
	public static void error(String name, String msg, Throwable ex) { log("ERROR", name, msg, ex); }
	public static void warning(String name, String msg) { log("WARNING", name, msg, null); }
	public static void info(String name, String msg) { log("INFO", name, msg, null); }
	public static void debug(String name, String msg) { log("DEBUG", name, msg, null); }
	public static void debug(String name, String msg, Throwable ex) { log("DEBUG", name, msg, ex); }
}
