/*
 * Asks a remote call service to place a callback call from the user's msisdn to a contact's sub.
 * It posts fixed credentials and parameters through AQuery while a loading dialog is shown, and
 * dismisses the dialog when the response arrives, whatever its status or body.
 */
package com.belvafen.circle.app.api;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.FollowDetails;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MakeCallApi {
	private static final String THIS_FILE = "Content API";
	private String call_url = "https://callservice.example/services/incoming.php";
	private String call_userid = "YOUR_CALL_USER_ID";
	private String call_pass = "YOUR_CALL_PASSWORD";
	
	private Context context;
	private WebURLApi WebURL;
	private MakeCallApiListener makeCallApiCallback;
	private AQuery aq;
	private Account account;
	private FollowDetails contact;
	private AlertDialog callProgress;
	
	public MakeCallApi(MakeCallApiListener callback, Context ctx, FollowDetails contact_details) {
		context = ctx;
		makeCallApiCallback = callback;
		contact = contact_details;
		account = new Account();
		account.LoadProfileFromDB(context);
		WebURL = new WebURLApi(context);
	}
	
	/**
	 * Leaves the listener null until setCallback supplies one.
	 */
	public MakeCallApi(Context ctx, FollowDetails contact_details) {
		context = ctx;
		account = new Account();
		account.LoadProfileFromDB(context);
		WebURL = new WebURLApi(context);
		contact = contact_details;
	}
	
	public void setCallback(MakeCallApiListener callback){
		makeCallApiCallback = callback;
	}
	
	public void showProgressDialog() {
		// Builds the dialog on MainApplication.applicationActivity, which must be non-null. Each
		// call replaces the stored dialog reference, so hideProgressDialog dismisses only the
		// latest one.
		callProgress = new AlertDialog.Builder(MainApplication.applicationActivity).create();

		LayoutInflater inflaterLogin = (LayoutInflater) MainApplication.applicationActivity.getLayoutInflater();

		View loginView = inflaterLogin.inflate(R.layout.activity_loading_progress, null);
		
		callProgress.setView(loginView);
		callProgress.show();
	}

	public void hideProgressDialog() {
		if(callProgress!=null)
			callProgress.dismiss();
	}
	
	
	/**
	 * MainApplication.account and contact must both be set. from and mask carry the signed-in
	 * msisdn, and to carries the contact's sub.
	 */
	public void requestACallback() {
		aq = new AQuery(context);
		Map<String, String> params = new HashMap<String, String>();
		
		showProgressDialog();
		params.put("id", call_userid);
		params.put("pass", call_pass);
		params.put("action", "callback");
		params.put("content", "");
		params.put("sec", "600");
		params.put("txid", "10000010");
		params.put("from", MainApplication.account.msisdn);
		params.put("to", contact.getSub());
		params.put("mask", MainApplication.account.msisdn);
		// With a params map, AQuery sends a form POST. The callback runs when the request
		// finishes, whether it succeeded or failed.
		aq.ajax(call_url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				hideProgressDialog();
			}
		});
	}
	
		public interface MakeCallApiListener{
			public void callRequestFailed();
			public void callRequestSuccess();
		}
}
