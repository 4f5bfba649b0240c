/*
 * Sends a single pingApp request to the web API and reports through PingListener whether the
 * server answered with HTTP 200. sendSimplePing shows the shared progress dialog from
 * MainApplication and posts lkey and msisdn with the other fields empty or false. The AQuery
 * callback hides the dialog before notifying the listener.
 */
package com.belvafen.circle.app.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PingApp {
    private static final String THIS_FILE = "PING APP";
    private AlertDialog Progress;
    private AQuery aq;

    private Context context;
    private Activity activity;
    private String msisdn;
    private String lkey;
    private Account account;
    private FollowDetails contact;
    private WebURLApi WebURL;
    private PingListener pingAppCallback;

    /**
     * The account profile is loaded from the database here, and WebURLApi supplies the webapi
     * endpoint that sendSimplePing posts to.
     */
    public PingApp(String lkey, String msisdn, Context context, Activity activity, PingListener pingAppCallback) {
        this.context = context;
        this.activity = activity;
        this.pingAppCallback = pingAppCallback;
        account = new Account();
        account.LoadProfileFromDB(context);
        WebURL = new WebURLApi(context);
        this.lkey = lkey;
        this.msisdn = msisdn;
    }

    /**
     * The call is asynchronous: it returns right after queueing the request, and the listener is
     * called later from the AQuery callback.
     */
    public void sendSimplePing() {
        MainApplication.showProgressDialog(null);
        aq = new AQuery(context);
        Map<String, Object> params = new HashMap<>();
        params.put("op", "pingApp");
        params.put("lkey", lkey);
        params.put("msisdn", msisdn);
        params.put("data", "");
        params.put("mac_address", "");
        params.put("network_info", "");
        params.put("app_version", "");
        params.put("operator", "");
        // retry is sent as a boolean false, while the other blank fields are empty strings.
        params.put("retry", false);
        params.put("os_version", "");
        params.put("model", "");

        Logger.d(THIS_FILE, "params " + params);
        // The callback carries two headers, x-app-key and x-api-key, and the latter is read from
        // PreferencesWrapper when the request is built.
        aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    // The dialog is hidden first, so it closes whatever the status code is.
                    MainApplication.hideProgressDialog();
                    // Only status 200 counts as success; the JSON body is not inspected, so a 200
                    // with any body reports true.
                    if (status.getCode() == 200) {
                        if (pingAppCallback != null) pingAppCallback.respone(true);
                    } else {
                        if (pingAppCallback != null) pingAppCallback.respone(false);
                    }
                } catch (Exception e) {
                    // Exceptions thrown while handling the response, including any from the
                    // listener's own respone call, end here and are reported as false.
                    e.printStackTrace();
                    if (pingAppCallback != null) pingAppCallback.respone(false);
                }
            }
        }.header("x-app-key", "YOUR_APP_KEY").header("x-api-key", new PreferencesWrapper(context).getApiKey()));

    }

    /**
     * Receives true for an HTTP 200 reply and false otherwise; the listener may be null, and
     * results are then dropped.
     */
    public interface PingListener {
        void respone(Boolean status);
    }

}
