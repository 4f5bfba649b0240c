package com.belvafen.circle.app.intentfilter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stores the GCM registration ID per app version and sends it, with the account msisdn, to the
 * backend.
 */
public class GCMRegistra{
	
	static final String TAG = "GCM";

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * The sender ID fields are public and not final, so other code can replace them at runtime.
	 */
	public static String SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";
	public static String SENDER_ID_UMOBILE = "GCM_SENDER_ID_PLACEHOLDER";
	public static String SENDER_ID_ROBI = "GCM_SENDER_ID_ROBI_PLACEHOLDER";
	public static String SENDER_ID_BANGLALINK = "GCM_SENDER_ID_BANGLALINK_PLACEHOLDER";
	public static String SENDER_ID_CELCOM = "GCM_SENDER_ID_CELCOM_PLACEHOLDER";
	 
	 private WebURLApi WebURL;
	
	String regid;
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
	    final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainApplication.applicationContext);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	        	// check for robi device memory
	        	if(MainApplication.getPrefs().getOperator().equalsIgnoreCase("robi")){
	        		// 157286400 bytes = 150 × 1024 × 1024.
	        		if(General.getAvailableInternalMemorySize()<157286400){ //150mb
	        			return false;
	        		}
	            }
	        	
	        	// The dialog needs a live activity; without one the error is silently returned as
	        	// false.
	        	if(MainApplication.applicationActivity != null){
	        		MainApplication.applicationActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try{
								// The activity is checked again because it may have been cleared
								// before the runnable ran.
								if(MainApplication.applicationActivity != null ){
									GooglePlayServicesUtil.getErrorDialog(resultCode, MainApplication.applicationActivity,PLAY_SERVICES_RESOLUTION_REQUEST).show();
								}
							}catch(Exception e){
								e.printStackTrace();
							}
							
						}
					});
	        	}
	        } else {
	            Logger.i(TAG, "This device is not supported.");
	            if(MainApplication.applicationActivity != null){
	            	// An unsupported device closes the current activity, but false is still
	            	// returned.
	            	MainApplication.applicationActivity.finish();
	            }
	            
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGcmPreferences(context);
	    // The version code is saved next to the ID so a later version can detect a stale ID.
	    int appVersion = getAppVersion(context);
	    Logger.i(TAG, "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // commit() writes synchronously and blocks the calling thread until the write completes.
	    editor.commit();
	}
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGcmPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Logger.i(TAG, "Registration not found.");
	        return "";
	    }
	    // A registration ID stored by another app version is not returned.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        Logger.i(TAG, "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	
	/**
	 * Static twin of getRegistrationId; both must read the same preferences file and keys, or they
	 * will disagree.
	 */
	public static String getRegId(){
		String registrationId = "";
		final SharedPreferences prefs = MainApplication.applicationContext.getSharedPreferences(
	    		HomeActivity.class.getSimpleName(),
	            Context.MODE_PRIVATE);
		
	    registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Logger.i(TAG, "Registration not found.");
	        return "";
	    }
	    // A registration ID stored by another app version is not returned.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(MainApplication.applicationContext);
	    if (registeredVersion != currentVersion) {
	        Logger.i(TAG, "App version changed.");
	        return "";
	    }
	    
	    return registrationId;
	}
	
	
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		// The context argument is ignored; the application context is always used, so the file is
		// the same as in getRegId.
		return MainApplication.applicationContext.getSharedPreferences(
	    		HomeActivity.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}
	
	/**
	 * Sends the registration ID, and the account's msisdn if there is one,
	 * to the backend server.
	 */
	private void sendRegistrationIdToBackend(String regid) {
		
		Map<String, String> params = new HashMap<String, String>();
	    params.put("regId", regid);
	    
	    // With no account row, only regId is sent.
	    Cursor c = MainApplication.database.getAccount();
	    try{
	    	if(c.getCount() != 0){
	    		c.moveToFirst();
	    		params.put("msisdn", c.getString(c.getColumnIndex(Account.USER_MSISDN)));
	    	}
	    	
	    	AQuery aq = new AQuery(MainApplication.applicationContext);
	    	if(WebURL==null){
				WebURL = new WebURLApi(MainApplication.applicationContext);
	    	}
	    	
	    	// The response is ignored, so a failed upload is not retried from here.
	    	aq.ajax(WebURL.gcm_url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
				    status.getCode();
				}
			});
	    }finally{
	    	// The cursor is closed even if the request setup throws.
	    	if(c!=null) c.close();
	    }
	}
	
}
