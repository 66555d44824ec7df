// Stand-in for Huawei Analytics Kit (com.huawei.hms:hianalytics): takes the events and user
// profiles it is given and sends them nowhere.
package com.huawei.hms.analytics;

import android.os.Bundle;

public class HiAnalyticsInstance {
    HiAnalyticsInstance() {
    }

    public void setAnalyticsEnabled(boolean enabled) {
    }

    public void onEvent(String eventId, Bundle params) {
    }

    public void setUserProfile(String name, String value) {
    }
}
