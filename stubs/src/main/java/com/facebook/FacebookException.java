/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookException (Facebook sign-in is not served here).
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
