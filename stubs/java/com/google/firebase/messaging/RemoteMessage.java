// Plain stand-in for the real push-messaging library's class of the same name.
package com.google.firebase.messaging;

import java.util.Map;

/** A received push message and its data map. */
public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
