package com.fennelin.ecom.mads.util;

import android.util.Log;

/**
 * The SDK's log: errors and warnings always, info and debug only at the test (verbose) level.
 */
public class LogUtils {

	private static volatile boolean debug = false;

	public static boolean isDebug() {
		return debug;
	}

	/**
	 * Turns on the info and debug output, as the mediation adapters do.
	 */
	public static void setTestLogLevel() {
		debug = true;
	}

	public static void d(String tag, String msg) {
		if (debug)
			Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (debug)
			Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
