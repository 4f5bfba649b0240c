/*
 * Stand-in for Firebase's com.google.firebase.FirebaseTooManyRequestsException (Firebase's sign-in
 * service is not served here): a request refused for exceeding the quota.
 */
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
