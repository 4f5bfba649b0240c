package com.belvafen.circle.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed versionCode of this app.
 */
public class AppVersionCheck {
	private static final String THIS_FILE = "AppVersionCheck";

	/**
	 * @return the versionCode, or 0 when the package cannot be read.
	 */
	public static int getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(THIS_FILE, "Package not found: " + e.getMessage());
			return 0;
		}
	}
}
