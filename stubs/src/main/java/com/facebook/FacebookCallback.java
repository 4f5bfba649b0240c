/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookCallback (Facebook sign-in is not served here):
 * the outcome of a login.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
