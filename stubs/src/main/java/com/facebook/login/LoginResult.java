/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginResult (Facebook sign-in is not served here):
 * what a successful login would report; nothing here creates one, since nobody signs in.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
