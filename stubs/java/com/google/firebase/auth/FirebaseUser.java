// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): a user kept in
// memory; "sending" the verification e-mail records that it was sent.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final String uid;
    private final String email;
    final String password;
    boolean verificacionEnviada;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> sendEmailVerification() {
        verificacionEnviada = true;
        return Task.terminada(true, null);
    }
}
