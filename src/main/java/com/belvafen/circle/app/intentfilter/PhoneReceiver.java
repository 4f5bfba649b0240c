/*
 * Watches phone-state broadcasts only when the stored operator is celcom. On a ringing call it
 * looks up the caller through the web API and starts CallerIdService with the returned nickname,
 * and on idle it stops that service. checkIncomingNumber must run before the request, because it
 * sets the shared number field that the request sends. The lookup runs asynchronously through
 * AQuery, so the service may start after onReceive has returned.
 */
package com.belvafen.circle.app.intentfilter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.services.CallerIdService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PhoneReceiver extends BroadcastReceiver{
	
	public static final String THIS_FILE = "PhoneReceiver";
	
	/**
	 * Set by checkIncomingNumber and read when the lookup request is built. It holds the last
	 * rewritten number.
	 */
	public String number;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		
		// The operator check runs before anything else, so for other operators no extras are read.
		if(!MainApplication.getPrefs().getOperator().equalsIgnoreCase("celcom")){
    		return;
    	}
		
		if (extras == null){
			return;
		}
		
		String state = extras.getString(TelephonyManager.EXTRA_STATE);
		// Any state other than ringing or idle, such as off-hook, falls through with no action.
		if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			
			// No lookup is made without the application context or the incoming-number extra.
			if(MainApplication.applicationContext == null || !intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)){
				return;
			}
			
			String incoming_number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			
			if (!checkIncomingNumber(incoming_number)){
				return;
			}
			
			AQuery aq = new AQuery(MainApplication.applicationContext);

        	// The request sends the rewritten number from the field, not incoming_number, together
        	// with the account's lkey.
        	Map<String, Object> params = new HashMap<String, Object>();
        	params.put("op", "getUserbyNumber");
        	params.put("call_number", number);
            params.put("lkey", MainApplication.getAccount().getLKey());

            aq.ajax(MainApplication.getWebURLApi().webapi,params, JSONObject.class, new AjaxCallback<JSONObject>(){
        		@Override
            	public void callback(String url,JSONObject result, AjaxStatus status) {
            		// Non-200 responses are ignored. rcode defaults to 0 when null, so a missing
            		// rcode or missing data starts nothing.
            		if(status.getCode()==200){
            			try {
	            			int rcode = result.isNull("rcode")?0:result.getInt("rcode");
	            			JSONObject data = result.isNull("data")?null:result.getJSONObject("data");
	            			if(rcode>0 && data!=null){
				            	Intent i = new Intent(MainApplication.applicationContext, CallerIdService.class);
				        		i.putExtra("nickname", data.getString("nickname"));
				        		MainApplication.applicationContext.startService(i);
	            			}
            			} catch (Exception e) {
            				e.printStackTrace();
            			}
				        
            		}
            	}
        	}); 
        	
		} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			
			if(MainApplication.applicationContext == null){
				return;
			}
			
			// An intent for the same component stops the caller-ID service that the ringing branch
			// started.
			Intent i = new Intent(MainApplication.applicationContext, CallerIdService.class);
			MainApplication.applicationContext.stopService(i);
		}
	}
	
	public boolean checkIncomingNumber(String incomingNumber){
		// Every occurrence of the digits splits the string. For example, "0125333123" gives ["01",
		// "123"].
		String[] numbers = incomingNumber.split("25333");
		// More than one piece means the digits occurred, and the piece after the first occurrence
		// is kept. So "0125333123" gives "25333123", and "25333999" gives ["", "999"], then
		// "25333999". Pieces after a second occurrence are dropped.
		if (numbers.length > 1) {
			number = "25333"+numbers[1];
			return true;
		} else if (numbers.length > 0) {
			number = "25333"+numbers[0];
			return true;
		}
		// Reached when split returns no pieces, as for input made only of repeated "25333",
		// because Java drops trailing empty strings.
		return false;
	}
}
