/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk (Facebook sign-in is not served here): keeps
 * the application context the SDK is initialised with.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        applicationContext = context.getApplicationContext();
    }
}
