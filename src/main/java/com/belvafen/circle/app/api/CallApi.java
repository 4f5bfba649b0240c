/*
 * Asks the web API to set up a callback call from the current account to the given nickname. The
 * HTTP outcome goes to an optional MakeCallApiListener. Both constructors load the account profile
 * from the database. The listener can be passed in or set later with setCallback, but only a
 * listener present when the response arrives is told. requestACallback shows a loading dialog,
 * posts the acallback op, and on any response hides the dialog, notifies the listener and shows a
 * toast.
 */
package com.belvafen.circle.app.api;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CallApi {

    private static final String THIS_FILE = "Call API";
    private AQuery aq;
    private Context context;
    private Account account;
    private String nickname;
    private AlertDialog callProgress;
    /**
     * May stay null. It is checked before every call.
     */
    private MakeCallApiListener makeCallApiCallback;
    private WebURLApi WebURL;

    public CallApi(MakeCallApiListener callback, Context ctx, String nickname) {

        context = ctx;
        makeCallApiCallback = callback;
        this.nickname = nickname;

        account = new Account();
        account.LoadProfileFromDB(context);

        WebURL = new WebURLApi(context);
    }

    /**
     * Leaves the listener null until setCallback is called.
     */
    public CallApi(Context ctx, String nickname) {

        context = ctx;

        account = new Account();
        account.LoadProfileFromDB(context);

        WebURL = new WebURLApi(context);

        this.nickname =nickname;
    }

    public void setCallback(MakeCallApiListener callback) {
        makeCallApiCallback = callback;
    }

    /**
     * Needs MainApplication.applicationActivity to be a live activity, since the dialog is built
     * and shown on it. Each call replaces callProgress.
     */
    public void showProgressDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainApplication.applicationActivity);
        callProgress = dialogBuilder.create();
        LayoutInflater inflater = MainApplication.applicationActivity.getLayoutInflater();

        View progressView = inflater.inflate(R.layout.activity_loading_progress, null);
        callProgress.setView(progressView);
        callProgress.show();
    }

    public void hideProgressDialog()
    {
        if(callProgress!=null)
            callProgress.dismiss();
    }

    /**
     * Builds a new AQuery on the stored context for each request.
     */
    public void requestACallback() {
        aq = new AQuery(context);

        Map<String, Object> params = new HashMap<String, Object>();

        showProgressDialog();

        params.put("op", "acallback");
        // from is the logged-in user's nickname and to is the nickname given to the constructor.
        params.put("from", account.getNickname());
        params.put("to", nickname);
        params.put("msisdn", account.getMsisdn());
        params.put("lkey", account.getLKey());

        String urlString = MainApplication.getWebURLApi().webapi;

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                hideProgressDialog();

                // Success depends only on the HTTP code. The body is not checked, and a null body
                // still counts as success.
                if (status.getCode() == 200) {
                    if (makeCallApiCallback != null) {
                        makeCallApiCallback.callRequestSuccess();
                    }
                    if (object != null) {
                        Logger.d(THIS_FILE, object.toString());
                    }
                    // This toast is shown whether or not a listener is set.
                    Toast.makeText(MainApplication.applicationContext, "Please answer the incoming call", Toast.LENGTH_LONG).show();
                } else {

                    // Every status other than 200 counts as failure, and the same busy message is
                    // shown whatever the cause.
                    if (makeCallApiCallback != null) {
                        makeCallApiCallback.callRequestFailed();
                    }
                    Toast.makeText(MainApplication.applicationContext, "The person you try to call is busy. Please try again later.", Toast.LENGTH_LONG).show();
                }
            }
        };
        // Both headers go on the request. The API key is read from preferences at call time.
        cb.header("x-app-key", "YOUR_APP_KEY");
        cb.header("x-api-key", (new PreferencesWrapper(context)).getApiKey());

        aq.ajax(urlString, params, JSONObject.class, cb);
    }

    public interface MakeCallApiListener {
        void callRequestSuccess();
        void callRequestFailed();
    }
}
