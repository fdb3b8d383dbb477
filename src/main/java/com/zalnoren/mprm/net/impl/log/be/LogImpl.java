/*
 * Console log: lines prefixed by the category, errors and warnings with their stack trace on
 * stderr; debug lines only when the system property "mprm.debug" is true.
 */
package com.zalnoren.mprm.net.impl.log.be;

import com.zalnoren.mprm.net.impl.Log;

/**
 * Levels 1, 2 and 4 are the values of OSGi LogService's LOG_ERROR, LOG_WARNING and LOG_DEBUG, so a
 * subclass can pass the level straight to LogService.log.
 */
public class LogImpl extends Log {
	protected static final int ERROR = 1;
	protected static final int WARNING = 2;
	protected static final int DEBUG = 4;

	protected String category;

	public LogImpl(String category) {
		this.category = category;
	}

	/**
	 * Debug lines go to stdout and drop the throwable. Every other level goes to stderr, labelled
	 * WARNING unless it is ERROR, followed by the stack trace when one is given.
	 */
	protected void print(int level, String str, Throwable throwable) {
		if(level == DEBUG) {
			System.out.println(category + ": " + str);
			return;
		}
		System.err.println(category + (level == ERROR ? " ERROR: " : " WARNING: ") + str);
		if(throwable != null) throwable.printStackTrace();
	}

	public void debug(String str) {
		debug(str, null);
	}

	public void debug(String str, Throwable throwable) {
		// The property is read on each call, so setting mprm.debug while running takes effect at
		// once.
		if(isDebugOn()) print(DEBUG, str, throwable);
	}

	public void warning(String str, Throwable throwable) {
		print(WARNING, str, throwable);
	}

	public void error(String str, Throwable throwable) {
		print(ERROR, str, throwable);
	}

	public void debugArray(String str, byte[] data) {
		if(!isDebugOn()) return;
		StringBuffer sb = new StringBuffer(str);
		for(int i = 0; i < data.length; i++) {
			// Each byte becomes a space and two lowercase hex digits, so "x" with bytes 0x0A, 0xFF
			// gives "x 0a ff".
			sb.append(' ').append(Character.forDigit((data[i] >> 4) & 0xF, 16)).append(Character.forDigit(data[i] & 0xF, 16));
		}
		print(DEBUG, sb.toString(), null);
	}

	public boolean isDebugOn() {
		return Boolean.getBoolean("mprm.debug");
	}

	/**
	 * Nothing to release, since the console streams stay open.
	 */
	public void close() {
	}
}
