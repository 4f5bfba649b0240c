/*
 * Broadcast receiver that, for each intent received, builds a GcmKeepAlive from the context and
 * calls its broadcastIntents method.
 */
package com.belvafen.circle.app.intentfilter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvafen.circle.app.utils.Logger;

public class GcmKeepAliveBroadcastReceiver extends BroadcastReceiver {
	
	private GcmKeepAlive gcmKeepAlive;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("GcmKeepAlive", "inside gcm keep alive receiver");
		// The intent's action and extras are not read, so every broadcast leads to the same call.
		gcmKeepAlive = new GcmKeepAlive(context);
		gcmKeepAlive.broadcastIntents();
	}
	
}
