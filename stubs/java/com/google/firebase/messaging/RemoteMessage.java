// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): a received
// message, made from the Bundle it arrives in (as the real one): the "gcm.notification.title" and
// "gcm.notification.body" keys form its notification part, the other string keys (less the
// "google." and "gcm." ones) its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Notification getNotification() {
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && value instanceof String) data.put(key, (String) value);
        }
        return data;
    }
}
