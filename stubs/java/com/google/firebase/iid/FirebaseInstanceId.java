// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): the instance id and the
// push token of this install, made here (random) instead of by the Firebase servers, kept in
// memory until deleteInstanceId() drops them; the next request makes new ones.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String id;
    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String currentId;
        final String currentToken;
        synchronized (this) {
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
                token = id + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
            }
            currentId = id;
            currentToken = token;
        }
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        source.setResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return currentId;
            }

            @Override
            public String getToken() {
                return currentToken;
            }
        });
        return source.getTask();
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
    }
}
