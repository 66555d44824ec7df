// Stand-in for Huawei Analytics Kit (com.huawei.hms:hianalytics): switches on the kit's log, here
// Android's log under the tag "HiAnalytics".
package com.huawei.hms.analytics;

import android.util.Log;

public final class HiAnalyticsTools {
    private HiAnalyticsTools() {
    }

    public static void enableLog() {
        Log.i("HiAnalytics", "analytics log enabled");
    }
}
