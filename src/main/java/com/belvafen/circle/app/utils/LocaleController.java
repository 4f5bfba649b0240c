package com.belvafen.circle.app.utils;

import android.content.res.Resources;

import com.belvafen.circle.app.application.MainApplication;

/**
 * Reads the app's string resources. The key names the string for the log when its resource id is
 * unknown (0 or missing); the key itself is returned then.
 */
public class LocaleController {
	private static final String THIS_FILE = "LocaleController";

	public static String getString(String key, int resId) {
		try {
			return MainApplication.applicationContext.getString(resId);
		} catch (Resources.NotFoundException e) {
			Logger.e(THIS_FILE, "No string resource for " + key);
			return key;
		}
	}

	public static String formatString(String key, int resId, Object... args) {
		try {
			return MainApplication.applicationContext.getString(resId, args);
		} catch (Resources.NotFoundException e) {
			Logger.e(THIS_FILE, "No string resource for " + key);
			return key;
		}
	}
}
