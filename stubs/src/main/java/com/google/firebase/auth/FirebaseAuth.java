/*
 * Stand-in for Firebase's com.google.firebase.auth.FirebaseAuth (Firebase's sign-in service is not
 * served here): a sign-in service that signs nobody in; every sign-in task fails.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                "Firebase sign-in is not available: the credential signs nobody in."));
    }
}
