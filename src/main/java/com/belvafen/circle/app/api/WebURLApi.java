/*
 * Builds the server endpoint strings the app calls. The constructor reads the base server address
 * from stored preferences and appends fixed paths to it. A few endpoints are fixed strings that do
 * not depend on that address. Callers read the results directly from the public fields.
 */
package com.belvafen.circle.app.api;

import android.content.Context;

import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

public class WebURLApi {
	private static final String THIS_FILE = "Web URL API";
	private Context context;
	public String webserver;
	public String webapiImageUpload;
	public String webapi;
	public static String developerId = "YOUR_DEVELOPER_ID";
	public static String developerPass = "YOUR_DEVELOPER_PASS";
	public String general_image_url;
	public String thumb_url;
	public String image_url;
	public String image_content_small;
	public String image_content_big;
	public String group_thumb_url;
	public String group_image_url;
	public String getOthersThumbUrl;
	public String getOthersImageUrl;
	public String gcm;
	public String gcm_url;
	public String fcm_url;
	public String otc_url;
	public String tnc ;
	public String privacy;
	
	/**
	 * Static, so each new instance replaces the wrapper that every other instance and caller sees.
	 */
	public static PreferencesWrapper prefs;
	
	/**
     * Constructor
     */
	public WebURLApi (Context mContext){
		this.context = mContext;
		prefs = new PreferencesWrapper(mContext);
        webserver = prefs.getWebserver();
        // Paths are appended as they are, so a stored address that ends in a slash gives a doubled
        // slash in every derived endpoint.
        webapi = webserver + "/appapi/appcall.php";
        webapiImageUpload=" https://banner-host.example/mylife/appapi/appbanner.php";
        // Ends at "nickname=", so callers append the nickname to complete the query; the chat_id=
        // and nickname= forms below work the same way.
        thumb_url = webserver + "/appapi/image.php?size=T&nickname=";
        image_url = webserver + "/appapi/image.php?size=L&nickname=";
        image_content_small = webserver + "/appapi/image.php?image=S";
        image_content_big = webserver + "/appapi/image.php?image=B";
        group_thumb_url = webserver + "/appapi/image.php?chat_id=";
        group_image_url = webserver + "/appapi/image.php?size=L&chat_id=";
        getOthersThumbUrl = webserver + "/scripts/photo.php?nickname=";
        getOthersImageUrl = webserver + "/scripts/image2.php?nickname=";
        general_image_url = webserver + "/appapi/image.php?";
        gcm = webserver + "/gateway";
        // Built from gcm, so gcm has to be assigned before this line.
        gcm_url = gcm + "/register_gcm.php";
        // Not derived from webserver, so changing the stored address does not move this endpoint
        // or the tnc and privacy pages.
        fcm_url = "https://push-host.example/mylife/gateway/register_fcm.php";
        // Holds the same value as webapi.
        otc_url = webserver + "/appapi/appcall.php";
        tnc = "http://vendor.example/web/notice/tnc.htm";
        privacy = "http://vendor.example/web/notice/privacy.htm";
        Logger.d(THIS_FILE, "Webserver : " + webserver); 
    }

}
