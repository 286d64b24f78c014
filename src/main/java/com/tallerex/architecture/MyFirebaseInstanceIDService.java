/*
 * On each token refresh, logs the new device token and subscribes this install to the "all"
 * messaging topic, so pushes sent to that topic reach it.
 */
package com.tallerex.architecture;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String Token = FirebaseInstanceId.getInstance().getToken();
        logToken(Token);

        FirebaseMessaging.getInstance().subscribeToTopic("all");
    }

    private void logToken(String token) {
        Log.d("Token", "Token actualizado: " + token);
    }
}
