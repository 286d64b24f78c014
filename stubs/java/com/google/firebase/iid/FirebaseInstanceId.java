// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID): the install's
// token, made once per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instancia = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instancia;
    }

    public synchronized String getToken() {
        if (token == null)
            token = UUID.randomUUID().toString();
        return token;
    }
}
