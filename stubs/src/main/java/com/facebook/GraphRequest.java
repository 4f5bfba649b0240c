/*
 * Stand-in for the Facebook SDK's com.facebook.GraphRequest (Facebook's Graph service is not served
 * here): a "me" request that, sent without a service, completes on the main thread with an error and
 * no object.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final GraphResponse response = new GraphResponse(null, new FacebookException(
                "Facebook Graph is not available: /me?" + parameters.getString("fields", "")
                        + " not sent" + (accessToken == null ? " (no access token)" : "")));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(null, response);
                }
            }
        });
    }
}
