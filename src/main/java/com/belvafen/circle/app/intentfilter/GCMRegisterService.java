/*
 * Broadcast receiver that, for any intent, builds a GCMRegister from the receiving context and
 * asks it to start the GCM service.
 */
package com.belvafen.circle.app.intentfilter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMRegisterService extends BroadcastReceiver {

	private GCMRegister gcmRegister;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A new helper is made per broadcast, and the field keeps only the latest one.
		gcmRegister = new GCMRegister(context);
		gcmRegister.reRegister();
	}
	
}
