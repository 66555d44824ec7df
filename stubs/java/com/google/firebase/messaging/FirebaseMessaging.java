// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the topics this
// install is subscribed to, kept in memory (getTopics) instead of on the Firebase servers.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Completes at once here; the real call's task completes only after the Firebase servers
     * answer.
     */
    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return done();
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return done();
    }

    public Set<String> getTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
