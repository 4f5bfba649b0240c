/*
 * Reacts to a broadcast by checking the device's active network through ConnectivityManager, then
 * sends one of two app-defined broadcast actions: one when a connected network exists and another
 * when it does not. Only the connected branch also starts the application's background services,
 * and it does so after its broadcast has been sent.
 */
package com.belvafen.circle.app.intentfilter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.belvafen.circle.app.api.ReportApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

public class DeviceStateReceiver extends BroadcastReceiver {

	 private static final String THIS_FILE = "Network State";
	 private PreferencesWrapper prefs;
	 private ReportApi reportAPI;

	 private Intent service;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A non-null active network counts as having data only when it is connected.
		if(cm.getActiveNetworkInfo()!=null && cm.getActiveNetworkInfo().isConnected()) {
			
			Logger.d(THIS_FILE, "Network Info : "+cm.getActiveNetworkInfo());
			// Listeners of this action learn that a data network is available. The intent carries
			// no extras.
			Intent reValidate = new Intent();
			reValidate.setAction("com.belvafen.circle.app.action.gotdatanetwork");
			context.sendBroadcast(reValidate);
			// Runs each time this receiver sees a connected network, so repeated connectivity
			// broadcasts call it again.
			MainApplication.startBackgroundServices();
		    
		}else{
			
			Logger.d(THIS_FILE, "No Data Network");
			// The no-network branch only sends a broadcast and stops nothing itself.
			Intent noDataNetwork = new Intent();
			noDataNetwork.setAction("com.belvafen.circle.app.action.nodatanetwork");
			context.sendBroadcast(noDataNetwork);
		}
	}
	
}
