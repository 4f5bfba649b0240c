package com.belvafen.circle.app.utils;

import android.util.Log;

import com.belvafen.circle.app.intentfilter.GlobalVar;

/**
 * Thin wrapper over android.util.Log. Debug and info lines are written only while
 * GlobalVar.DeveloperSettings is true; errors are always written.
 */
public class Logger {

	public static void d(String tag, String msg) {
		if (isVerbose()) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (isVerbose()) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	private static boolean isVerbose() {
		return Boolean.TRUE.equals(GlobalVar.getDeveloperSettings());
	}
}
