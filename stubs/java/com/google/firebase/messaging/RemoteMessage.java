// Stand-in for the push SDK's RemoteMessage: no push service exists here. A message is its data
// map only; it has no notification part, so getNotification() is null.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return null;
    }

    /** The notification part of a message; no message here has one. */
    public static final class Notification {
        private Notification() {
        }
    }
}
