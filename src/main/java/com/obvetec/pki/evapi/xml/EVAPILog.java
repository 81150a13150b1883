/*
 * Shared logger whose convenience methods forward to write() with fixed priorities from 1
 * (serious) to 6 (complete). write() prints every message to standard error and does not filter by
 * level.
 */
package com.obvetec.pki.evapi.xml;

public class EVAPILog {

	// Singleton
	private static EVAPILog instance = null;

	// Log levels
	public static final int PRIO_NONE = 0;
	public static final int PRIO_SERIOUS = 1;
	public static final int PRIO_ERROR = 2;
	public static final int PRIO_WARNING = 3;
	public static final int PRIO_INFO = 4;
	public static final int PRIO_DEBUG = 5;
	public static final int PRIO_COMPLETE = 6;

	private EVAPILog() {
	}

	public static EVAPILog getInstance() {
		if (instance == null)
			instance = new EVAPILog();
		return instance;
	}

	public void serious(String msg) {
		write(msg, PRIO_SERIOUS);
	}

	public void error(String msg) {
		write(msg, PRIO_ERROR);
	}

	public void warning(String msg) {
		write(msg, PRIO_WARNING);
	}

	public void info(String msg) {
		write(msg, PRIO_INFO);
	}

	public void debug(String msg) {
		write(msg, PRIO_DEBUG);
	}

	public void complete(String msg) {
		write(msg, PRIO_COMPLETE);
	}

	// Writes the message with its priority to stderr
	public void write(String msg, int priority) {
		// A warning comes out as "[P3] text".
		System.err.println("[P" + priority + "] " + msg);
	}

}
