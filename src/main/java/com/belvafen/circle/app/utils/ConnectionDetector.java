package com.belvafen.circle.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belvafen.circle.app.application.MainApplication;

/**
 * Tells whether a data network is connected.
 */
public class ConnectionDetector {
	private final Context context;

	/**
	 * A null context (no activity yet) falls back to the application context.
	 */
	public ConnectionDetector(Context context) {
		this.context = context != null ? context : MainApplication.applicationContext;
	}

	public boolean isConnectingToInternet() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
