/*
 * A thin wrapper over android.util.Log that writes every message under one fixed tag. Level checks
 * compare against Log.VERBOSE, the lowest standard priority, so info, debug and verbose messages
 * are always emitted. The f-variants run String.format first, which throws on a format string that
 * does not match its arguments.
 */
package com.selrevo.gigato.util;

import android.util.Log;

public class Logger {

	private static String DEFAULT_LOG_TAG = "GigatoMarketPlace";

	/**
	 * Returns true for any level at or above VERBOSE; raising this threshold silences the lower
	 * levels of every non-error method at once.
	 */
	private static boolean isLogLevelOK(int logLevel) {
		return logLevel >= Log.VERBOSE;
	}

	/**
	 * Errors skip the level check and are always logged.
	 */
	public static void error(String message) {
		Log.e(DEFAULT_LOG_TAG, message);
	}

	public static void info(String message) {
		if (isLogLevelOK(Log.INFO)) {
			Log.i(DEFAULT_LOG_TAG, message);
		}
	}

	public static void finfo(String message, Object... params) {
		if (isLogLevelOK(Log.INFO)) {
			String msg = String.format(message, params);
			Log.i(DEFAULT_LOG_TAG, msg);
		}
	}

	public static void debug(String message) {
		if (isLogLevelOK(Log.DEBUG)) {
			Log.d(DEFAULT_LOG_TAG, message);
		}
	}

	public static void fdebug(String message, Object... params) {
		if (isLogLevelOK(Log.DEBUG)) {
			String msg = String.format(message, params);
			Log.d(DEFAULT_LOG_TAG, msg);
		}
	}

	public static void verbose(String message) {
		if (isLogLevelOK(Log.VERBOSE)) {
			Log.v(DEFAULT_LOG_TAG, message);
		}
	}

	public static void fverbose(String message, Object... params) {
		if (isLogLevelOK(Log.VERBOSE)) {
			String msg = String.format(message, params);
			Log.v(DEFAULT_LOG_TAG, msg);
		}
	}
}
