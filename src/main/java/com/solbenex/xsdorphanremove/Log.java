/*
 * Writes console lines tagged INF, WAR or ERR, prefixed with a shared tab indent, and mirrors each
 * line to a log file once setFile has opened one. All state is static, so the indent from
 * incIndent and decIndent and the file opened by setFile apply to every caller until closeFile.
 */
package com.solbenex.xsdorphanremove;

import java.io.File;
import java.io.FileWriter;

public class Log {

	private static FileWriter fout = null;
	private static final String newline = System.getProperty("line.separator");
	private static String tabs = "";

	public static void setFile(File file) throws Exception {
		try {
			fout = new FileWriter(file);
		} catch (Exception e) {
			Log.error("Error opening log file");
			throw e;
		}
	}

	public static void closeFile() {
		if (fout != null) {
			try {
				fout.close();
				fout = null;
			} catch (Exception e) {
				fout = null;
				Log.error("Error closing log file", e);
			}
		}
	}

	public static void incIndent() {
		tabs += "\t";
	}

	/**
	 * At zero indent this does nothing, so extra calls cannot make the indent negative.
	 */
	public static void decIndent() {
		if (tabs.length() > 0)
			tabs = tabs.substring(1);
	}

	public static void newline() {
		log("");
	}

	public static void info(String msg) {
		log("INF: " + tabs + msg);
	}

	public static void warn(String msg) {
		log("WAR: " + tabs + msg);
	}

	public static void error(String msg) {
		log("ERR: " + tabs + msg);
	}

	public static void error(String msg, Throwable e) {
		String stackInfo = "";
		StackTraceElement[] stack = e.getStackTrace();
		if (stack.length > 0)
			stackInfo = " / " + stack[0].getFileName() + ":"
					+ stack[0].getLineNumber();
		String excInfo = e.getClass().getSimpleName() + " / " + e.getMessage();
		Log.error(msg + " : " + excInfo + stackInfo);
	}

	/**
	 * The console gets the line first, so the message still shows if the file write fails. The
	 * file is closed before error is called, so that report goes to the console only and cannot
	 * fail again.
	 */
	private static void log(String msg) {
		System.out.println(msg);
		try {
			if (fout != null)
				fout.write(msg + newline);
		} catch (Exception e) {
			closeFile();
			error("Error writing to log file", e);
		}
	}

}
