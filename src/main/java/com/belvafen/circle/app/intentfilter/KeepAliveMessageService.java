/*
 * Broadcast receiver that turns every received intent into a call to
 * KeepAliveMessage.retryPendingMessage, which restarts the background service.
 */
package com.belvafen.circle.app.intentfilter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KeepAliveMessageService extends BroadcastReceiver {

	private KeepAliveMessage keepAliveMessage;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A fresh helper is built per broadcast with the receiver's context.
		keepAliveMessage = new KeepAliveMessage(context);
		keepAliveMessage.retryPendingMessage();
	}
	
}
