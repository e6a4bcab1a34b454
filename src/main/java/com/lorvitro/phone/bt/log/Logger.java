/*
 * Wrapper over android.util.Log that prefixes each tag with "SMCD." and maps debug, info, error
 * and exception to the matching levels.
 */
package com.lorvitro.phone.bt.log;

import android.util.Log;

public class Logger {

	public static void debug(String tag, String msg) {
		Log.d("SMCD." + tag, msg);
	}

	public static void exception(String tag, String msg, Throwable t) {
		Log.e("SMCD." + tag, msg, t);
	}

	public static void info(String tag, String msg) {

		Log.i("SMCD." + tag, msg);
	}

	public static void error(String tag, String msg) {

		Log.e("SMCD." + tag, msg);
	}
}
