// Stand-in for Huawei Push Kit (com.huawei.hms:push): topic subscriptions, kept in memory.
package com.huawei.hms.push;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class HmsMessaging {
    private static final HmsMessaging INSTANCE = new HmsMessaging();
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    private HmsMessaging() {
    }

    public static HmsMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public void subscribe(String topic) {
        topics.add(topic);
    }

    public void unsubscribe(String topic) {
        topics.remove(topic);
    }

    public Set<String> getTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
    }
}
