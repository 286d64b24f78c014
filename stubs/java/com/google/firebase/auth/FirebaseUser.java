// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): a user kept in
// memory; "sending" the verification e-mail succeeds.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> sendEmailVerification() {
        return Task.terminada(true, null);
    }
}
