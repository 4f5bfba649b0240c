/*
 * Holds a context and, on request, logs and starts the GCM service object that MainApplication
 * provides.
 */
package com.belvafen.circle.app.intentfilter;

import android.content.Context;
import android.os.CountDownTimer;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.Logger;

public class GCMRegister {
	private static String THIS_FILE = "GCMRegisterGCMRegister";
	protected Context mContext;

	protected CountDownTimer timer;

	public GCMRegister(Context context) {
		this.mContext = context;
	}
	
	/**
	 * The service is fetched from MainApplication on every call rather than kept in a field.
	 */
	public void reRegister(){
		Logger.d(THIS_FILE, "register gcm service");
		MainApplication.getGCMService().start();
	}
	
}
