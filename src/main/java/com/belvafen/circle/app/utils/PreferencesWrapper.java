package com.belvafen.circle.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belvafen.circle.app.intentfilter.GlobalVar;

/**
 * The app's settings store over the default SharedPreferences; every key is a GlobalVar constant
 * (or a caller's own key through the get/setPreference*Value methods).
 */
public class PreferencesWrapper {
	private static final String THIS_FILE = "PreferencesWrapper";

	/**
	 * Per-operator defaults: operator, short code, web server, SMS port, theme. The first row is
	 * used for an operator not listed. Only Celcom and Robi name an SMS port in GlobalVar; the
	 * others use the same port, the one the SMS receiver listens on.
	 */
	private static final String[][] OPERATOR_DEFAULTS = {
		{ GlobalVar.BELVAFEN, GlobalVar.BELVAFEN_SHORTCODE, GlobalVar.BELVAFEN_SERVER, GlobalVar.CELCOM_SMS_PORT, GlobalVar.THEME_BELVAFEN },
		{ GlobalVar.BELVAFEN_WEB, GlobalVar.BELVAFEN_WEB_SHORTCODE, GlobalVar.BELVAFEN_WEB_SERVER, GlobalVar.CELCOM_SMS_PORT, GlobalVar.THEME_BELVAFEN },
		{ GlobalVar.KLYQME, GlobalVar.KLYQME_SHORTCODE, GlobalVar.KLYQME_SERVER, GlobalVar.CELCOM_SMS_PORT, GlobalVar.THEME_KLYQME },
		{ GlobalVar.CELCOM, GlobalVar.CELCOM_SHORTCODE, GlobalVar.CELCOM_SERVER, GlobalVar.CELCOM_SMS_PORT, GlobalVar.THEME_CELCOM },
		{ GlobalVar.MBB, GlobalVar.MBB_SHORTCODE, GlobalVar.MBB_SERVER, GlobalVar.CELCOM_SMS_PORT, GlobalVar.THEME_BELVAFEN },
		{ GlobalVar.UMOBILE, GlobalVar.UMOBILE_SHORTCODE, GlobalVar.UMOBILE_SERVER, GlobalVar.CELCOM_SMS_PORT, GlobalVar.THEME_UMOBILE },
		{ GlobalVar.BANGLALINK, GlobalVar.BANGLALINK_SHORTCODE, GlobalVar.BANGLALINK_SERVER, GlobalVar.ROBI_SMS_PORT, GlobalVar.THEME_BANGLALINK },
		{ GlobalVar.ROBI, GlobalVar.ROBI_SHORTCODE, GlobalVar.ROBI_SERVER, GlobalVar.ROBI_SMS_PORT, GlobalVar.THEME_ROBI },
		{ GlobalVar.TELKOMSEL, GlobalVar.TELKOMSEL_SHORTCODE, GlobalVar.TELKOMSEL_SERVER, GlobalVar.CELCOM_SMS_PORT, GlobalVar.THEME_BELVAFEN },
		{ GlobalVar.AIRCEL, GlobalVar.AIRCEL_SHORTCODE, GlobalVar.AIRCEL_SERVER, GlobalVar.CELCOM_SMS_PORT, GlobalVar.THEME_BELVAFEN },
		{ GlobalVar.DIGI, GlobalVar.DIGI_SHORTCODE, GlobalVar.DIGI_SERVER, GlobalVar.CELCOM_SMS_PORT, GlobalVar.THEME_BELVAFEN },
		{ GlobalVar.XL, GlobalVar.XL_SHORTCODE, GlobalVar.XL_SERVER, GlobalVar.CELCOM_SMS_PORT, GlobalVar.THEME_BELVAFEN },
	};
	private static final int COL_SHORTCODE = 1;
	private static final int COL_SERVER = 2;
	private static final int COL_SMS_PORT = 3;
	private static final int COL_THEME = 4;

	private final SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Writes the defaults of the stored operator (Belvafen when none is stored) and marks the
	 * setup as done. A web server is written only when the operator has one, so a server already
	 * set for an operator without one is kept.
	 */
	public void resetAllDefaultValues() {
		String operator = getOperator();
		String[] defaults = operatorDefaults(operator);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(GlobalVar.OPERATOR, operator);
		editor.putString(GlobalVar.SHORTCODE, defaults[COL_SHORTCODE]);
		editor.putString(GlobalVar.SMS_PORT, defaults[COL_SMS_PORT]);
		editor.putString(GlobalVar.THEME, defaults[COL_THEME]);
		if (!defaults[COL_SERVER].isEmpty()) {
			editor.putString(GlobalVar.WEBSERVER, defaults[COL_SERVER]);
		}
		editor.putInt(GlobalVar.MO_MODE, GlobalVar.DEFAULT_MO_MODE);
		editor.putBoolean(GlobalVar.IS_GROUP_SUPPORTED, GlobalVar.DEFAULT_GROUP_FEATURE);
		editor.putBoolean(GlobalVar.IS_LOCATION_SUPPORTED, GlobalVar.DEFAULT_LOCATION_MODE_FEATURE);
		editor.putBoolean(GlobalVar.IS_ATTACHMENT_SUPPORTED, GlobalVar.DEFAULT_INTER_DOMAIN);
		editor.putBoolean(GlobalVar.IS_APP_SUPPORTED, true);
		editor.putBoolean(GlobalVar.HAS_ALREADY_SETUP, true);
		editor.commit();
		Logger.d(THIS_FILE, "Defaults set for operator " + operator);
	}

	public boolean hasAlreadySetup() {
		return prefs.getBoolean(GlobalVar.HAS_ALREADY_SETUP, false);
	}

	public String getOperator() {
		return prefs.getString(GlobalVar.OPERATOR, GlobalVar.BELVAFEN);
	}

	public String getShortCode() {
		return prefs.getString(GlobalVar.SHORTCODE, operatorDefaults(getOperator())[COL_SHORTCODE]);
	}

	public String getSmsPort() {
		return prefs.getString(GlobalVar.SMS_PORT, operatorDefaults(getOperator())[COL_SMS_PORT]);
	}

	public String getWebserver() {
		return prefs.getString(GlobalVar.WEBSERVER, operatorDefaults(getOperator())[COL_SERVER]);
	}

	public String getTheme() {
		return prefs.getString(GlobalVar.THEME, operatorDefaults(getOperator())[COL_THEME]);
	}

	public String getApiKey() {
		return prefs.getString(GlobalVar.API_KEY, "");
	}

	public String getMsisdn() {
		return prefs.getString(GlobalVar.MSISDN, null);
	}

	public String getOtp() {
		return prefs.getString(GlobalVar.OTP, null);
	}

	public String getRegId() {
		return prefs.getString(GlobalVar.REG_ID, "");
	}

	/**
	 * JSON array text of the invites sent so far, or null before the first one.
	 */
	public String getInvited() {
		return prefs.getString(GlobalVar.INVITED_LIST, null);
	}

	public int getMO_MODE() {
		return prefs.getInt(GlobalVar.MO_MODE, GlobalVar.DEFAULT_MO_MODE);
	}

	public boolean isAttachmentSupported() {
		return prefs.getBoolean(GlobalVar.IS_ATTACHMENT_SUPPORTED, GlobalVar.DEFAULT_INTER_DOMAIN);
	}

	public boolean isLocationSupported() {
		return prefs.getBoolean(GlobalVar.IS_LOCATION_SUPPORTED, GlobalVar.DEFAULT_LOCATION_MODE_FEATURE);
	}

	public boolean isGroupSupported() {
		return prefs.getBoolean(GlobalVar.IS_GROUP_SUPPORTED, GlobalVar.DEFAULT_GROUP_FEATURE);
	}

	public boolean hasSetIsDeveloper() {
		return prefs.getBoolean(GlobalVar.IS_DEVELOPER, false);
	}

	public boolean hasAlreadySetupGCM() {
		return prefs.getBoolean(GlobalVar.HAS_ALREADY_SETUP_GCM, false);
	}

	public boolean isGroupSynced() {
		return prefs.getBoolean(GlobalVar.IS_GROUP_SYNC, false);
	}

	public void setGroupSynced() {
		prefs.edit().putBoolean(GlobalVar.IS_GROUP_SYNC, true).apply();
	}

	public boolean hasAlreadySyncsStickers() {
		return prefs.getBoolean(GlobalVar.HAS_ALREADY_SYNC_STICKERS, false);
	}

	public void setHasAlreadySyncStickers() {
		prefs.edit().putBoolean(GlobalVar.HAS_ALREADY_SYNC_STICKERS, true).apply();
	}

	public boolean hasAlreadySetupFollow() {
		return prefs.getBoolean(GlobalVar.HAS_ALREADY_SETUP_FOLLOW, false);
	}

	public void setHasAlreadySetupFollow() {
		prefs.edit().putBoolean(GlobalVar.HAS_ALREADY_SETUP_FOLLOW, true).apply();
	}

	/**
	 * Marks this build as no longer supported by the server; with setAppVersion it records which
	 * versionCode was refused.
	 */
	public void setAppNotSupported() {
		prefs.edit().putBoolean(GlobalVar.IS_APP_SUPPORTED, false).commit();
	}

	public boolean isAppSupported() {
		return prefs.getBoolean(GlobalVar.IS_APP_SUPPORTED, true);
	}

	public void setAppVersion(int versionCode) {
		prefs.edit().putInt(GlobalVar.VERSION, versionCode).commit();
	}

	public int getAppVersion() {
		return prefs.getInt(GlobalVar.VERSION, 0);
	}

	public String getPreferenceStringValue(String key) {
		return prefs.getString(key, null);
	}

	public void setPreferenceStringValue(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	private static String[] operatorDefaults(String operator) {
		for (String[] row : OPERATOR_DEFAULTS) {
			if (row[0].equalsIgnoreCase(operator)) {
				return row;
			}
		}
		return OPERATOR_DEFAULTS[0];
	}
}
