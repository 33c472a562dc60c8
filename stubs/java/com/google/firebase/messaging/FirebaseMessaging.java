// Plain stand-in for the real push-messaging library's class of the same name.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** Hands out this process's push token: random, made once and then kept. */
public final class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private String token;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized Task<String> getToken() {
        // A local UUID, not a server-issued token.
        if (token == null) token = UUID.randomUUID().toString();
        return Tasks.forResult(token);
    }
}
