// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the service that
// receives messages and new tokens. No Firebase server reaches this machine: a test or a run
// delivers to it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
