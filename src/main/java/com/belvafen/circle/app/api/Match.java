/*
 * Requests matches for the signed-in user's nickname from the web API. It sends the account's
 * lkey, msisdn and nickname as form fields and the given key as the x-api-key header, then reports
 * the outcome to the registered listener.
 */
package com.belvafen.circle.app.api;

import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.application.MainApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Match {
	private static final String THIS_FILE = "Match API";
	/**
	 * May be null. Every notification checks it first, so a result that arrives with no listener
	 * set is dropped.
	 */
	private MatchEventListener eventListener;
	
	public void setEventListener(MatchEventListener listener){
		this.eventListener = listener;
	}
	
	public void findMatch(String key){
		Map<String, String> params = new HashMap<String, String>();

		params.put("op", "getMatchbyNickname");
		params.put("lkey", MainApplication.getAccount().getLKey());
		params.put("msisdn", MainApplication.getAccount().getMsisdn());
		params.put("nickname", MainApplication.getAccount().getNickname());
		Log.d(THIS_FILE, params.toString());
		Log.d("MainApplication webapi", MainApplication.getWebURLApi().webapi);
		// The params map makes AQuery send a form POST to the configured webapi URL.
		MainApplication.getAquery().ajax(MainApplication.getWebURLApi().webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try{
					if(status.getCode() == 200 && json != null) {
						Log.d(THIS_FILE, "JSON " + json.toString());
						// Success means HTTP 200, a non-null body and rcode "1". If data is null,
						// matchNotFound is fired.
						if(json.getString("rcode").equalsIgnoreCase("1")){
							if(eventListener!=null){
								if(!json.isNull("data")) {
									Log.d(THIS_FILE, "data " + json.getString("data"));
									eventListener.matchFound(json.getJSONArray("data"));
								} else {
									eventListener.matchNotFound();
								}
							}
						} else {
							if(eventListener!=null){
								eventListener.matchError();
							}
						}
					} else {
						// A non-200 status or a missing body is reported as matchError.
						if(eventListener!=null){
							eventListener.matchError();
						}
					}
				} catch (JSONException e) {
					// A missing rcode, or a data value that is not a JSON array, ends up here and
					// is reported as matchError.
					e.printStackTrace();
					if(eventListener!=null){
						eventListener.matchError();
					}
				}
			}
		}.header("x-app-key", "YOUR_APP_KEY").header("x-api-key", key));			
	}
	
	
}
