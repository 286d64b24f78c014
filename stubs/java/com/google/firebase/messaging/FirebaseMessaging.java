// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging): keeps
// the topics this install is subscribed to.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {

    private static final FirebaseMessaging instancia = new FirebaseMessaging();

    private final Set<String> temas = Collections.synchronizedSet(new TreeSet<String>());

    public static FirebaseMessaging getInstance() {
        return instancia;
    }

    public void subscribeToTopic(String topic) {
        temas.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        temas.remove(topic);
    }

    /** The topics subscribed now (what the push server would send to). */
    public Set<String> getTemas() {
        return new TreeSet<>(temas);
    }
}
