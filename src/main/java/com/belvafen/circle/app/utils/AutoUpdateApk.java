package com.belvafen.circle.app.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belvafen.circle.app.api.ResponseApi;

/**
 * Reminds the user to update while the server has refused this build: when the app is marked not
 * supported for the installed versionCode (pingApp status 3), it posts the app-update
 * notification (code 113, a link to the store page) now and then once a day.
 */
public class AutoUpdateApk {
	private static final String THIS_FILE = "AutoUpdateApk";
	private static final long CHECK_INTERVAL = AlarmManager.INTERVAL_DAY;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			checkUpdate();
			handler.postDelayed(this, CHECK_INTERVAL);
		}
	};

	public AutoUpdateApk(Context context) {
		this.context = context;
	}

	public void runSchedular() {
		handler.removeCallbacks(check);
		handler.post(check);
	}

	private void checkUpdate() {
		PreferencesWrapper prefs = new PreferencesWrapper(context);
		if (!prefs.isAppSupported() && prefs.getAppVersion() == AppVersionCheck.getVersion(context)) {
			Logger.d(THIS_FILE, "Version " + prefs.getAppVersion() + " not supported, asking for an update");
			new ResponseApi(context).setNotification(0, "", "", 113, null);
		}
	}
}
