package com.belvafen.circle.app.utils;

import android.app.Activity;
import android.content.Context;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.intentfilter.GlobalVar;

/**
 * Applies the operator's theme (the style named by the theme preference, e.g. theme_robi) to the
 * current activity. Must run before the activity's super.onCreate. Without such a style the
 * activity keeps the theme of its manifest entry.
 */
public class ThemeManager {
	private static final String THIS_FILE = "ThemeManager";

	/**
	 * @param reset drop a stored theme so that the operator's default is used
	 * @param apply set the theme on MainApplication.applicationActivity
	 */
	public ThemeManager(boolean reset, boolean apply) {
		Context context = MainApplication.applicationContext;
		PreferencesWrapper prefs = new PreferencesWrapper(context);
		if (reset) {
			prefs.setPreferenceStringValue(GlobalVar.THEME, null);
		}
		Activity activity = MainApplication.applicationActivity;
		if (apply && activity != null) {
			int style = context.getResources().getIdentifier(prefs.getTheme(), "style", context.getPackageName());
			if (style != 0) {
				activity.setTheme(style);
			} else {
				Logger.d(THIS_FILE, "No style " + prefs.getTheme() + ", keeping the manifest theme");
			}
		}
	}
}
