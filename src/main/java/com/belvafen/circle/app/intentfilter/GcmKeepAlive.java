package com.belvafen.circle.app.intentfilter;

import android.content.Context;
import android.content.Intent;

import com.belvafen.circle.app.utils.Logger;

/**
 * Keeps the push (GCM) connection open: sends the heartbeat broadcasts that make the Google
 * services client ping its server, so pushes are not held back on idle networks. Called by the
 * one-minute alarm (GcmKeepAliveBroadcastReceiver).
 */
public class GcmKeepAlive {
	private static String THIS_FILE = "GcmKeepAlive";
	protected Context mContext;

	public GcmKeepAlive(Context context) {
		this.mContext = context;
	}

	public void broadcastIntents() {
		Logger.d(THIS_FILE, "sending heartbeat to keep gcm alive");
		mContext.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
		mContext.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
	}
}
