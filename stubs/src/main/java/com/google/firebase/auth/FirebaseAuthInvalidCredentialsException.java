/*
 * Stand-in for Firebase's com.google.firebase.auth.FirebaseAuthInvalidCredentialsException (Firebase's
 * sign-in service is not served here): a credential that cannot sign anybody in.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
