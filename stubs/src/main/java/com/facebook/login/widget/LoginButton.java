/*
 * Stand-in for the Facebook SDK's com.facebook.login.widget.LoginButton (Facebook sign-in is not served
 * here): a plain Button. A click cannot open a login screen, so the callback registered through
 * registerCallback gets an error naming the permissions asked for.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private static final int LOGIN_REQUEST_CODE = 0xface;

    private List<String> readPermissions = new ArrayList<String>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<String>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, callback);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (callback != null) {
            callback.onError(new FacebookException("Facebook sign-in is not available: cannot log in with "
                    + readPermissions));
            return true;
        }
        return handled;
    }
}
