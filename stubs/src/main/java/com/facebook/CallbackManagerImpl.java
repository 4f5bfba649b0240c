/*
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager implementation (Facebook sign-in is not
 * served here): login callbacks by request code. No login screen exists, so a result for a login request
 * is a cancel (RESULT_CANCELED) or an error, never a signed-in user.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

public class CallbackManagerImpl implements CallbackManager {
    private final Map<Integer, FacebookCallback<LoginResult>> callbacks = new HashMap<Integer, FacebookCallback<LoginResult>>();

    public void registerCallback(int requestCode, FacebookCallback<LoginResult> callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Facebook sign-in is not available: nobody is signed in."));
        }
        return true;
    }
}
