/*
 * Stand-in for Firebase's com.google.firebase.auth.PhoneAuthCredential (Firebase's sign-in service is
 * not served here): a phone credential with the SMS code it was made from.
 */
package com.google.firebase.auth;

public class PhoneAuthCredential {
    private final String smsCode;

    public PhoneAuthCredential(String smsCode) {
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
