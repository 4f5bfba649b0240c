/*
 * Stand-in for the Facebook SDK's com.facebook.AccessToken (Facebook sign-in is not served here): the
 * token of a signed-in user, which a login result would carry; nobody signs in, so none exists.
 */
package com.facebook;

public final class AccessToken {

    private AccessToken() {
    }
}
