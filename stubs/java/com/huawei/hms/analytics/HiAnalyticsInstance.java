// Stand-in for Huawei Analytics Kit (com.huawei.hms:hianalytics): keeps the events and user
// profiles it is given, in memory, while analytics is enabled.
package com.huawei.hms.analytics;

import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiAnalyticsInstance {
    private boolean enabled = true;
    private final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> userProfiles = Collections.synchronizedMap(new HashMap<>());

    HiAnalyticsInstance() {
    }

    public void setAnalyticsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onEvent(String eventId, Bundle params) {
        if (enabled) events.add(Pair.create(eventId, params));
    }

    public void setUserProfile(String name, String value) {
        if (enabled) userProfiles.put(name, value);
    }

    public List<Pair<String, Bundle>> getEvents() {
        return new ArrayList<>(events);
    }

    public Map<String, String> getUserProfiles() {
        return new HashMap<>(userProfiles);
    }
}
