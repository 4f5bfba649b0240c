/*
 * Holds a context and, when retryPendingMessage is called, logs and starts the background service
 * that MainApplication provides.
 */
package com.belvafen.circle.app.intentfilter;

import android.content.Context;
import android.os.CountDownTimer;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.Logger;

public class KeepAliveMessage {
	private static String THIS_FILE = "KeepAliveMessage";
	protected Context mContext;

	protected CountDownTimer timer;

	public KeepAliveMessage(Context context) {
		this.mContext = context;
	}
	
	/**
	 * The method handles no messages itself. It only calls start on the background service, which
	 * it fetches from MainApplication on each call.
	 */
	public void retryPendingMessage(){
		Logger.d(THIS_FILE, "restart background service");
		MainApplication.getBackgroundService().start();
	}
	
}
