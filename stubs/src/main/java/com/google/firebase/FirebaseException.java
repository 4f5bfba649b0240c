/*
 * Stand-in for Firebase's com.google.firebase.FirebaseException (Firebase's sign-in service is not
 * served here): the failure that sign-in callbacks report.
 */
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
