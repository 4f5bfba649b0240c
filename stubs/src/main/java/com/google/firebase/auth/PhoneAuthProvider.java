/*
 * Stand-in for Firebase's com.google.firebase.auth.PhoneAuthProvider (Firebase's sign-in service is not
 * served here): the callbacks of a phone verification. Nothing here starts one, so none are called.
 */
package com.google.firebase.auth;

import android.util.Log;

import com.google.firebase.FirebaseException;

public class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public void onCodeSent(String verificationId, ForceResendingToken token) {
            Log.d(TAG, "code sent for verification " + verificationId);
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
            Log.d(TAG, "code auto-retrieval timed out for verification " + verificationId);
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }
}
