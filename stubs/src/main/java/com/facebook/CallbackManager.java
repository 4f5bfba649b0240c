/*
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager (Facebook sign-in is not served here):
 * routes activity results to the login callbacks registered with it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * True when the request code belongs to a registered callback, which then gets the result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
