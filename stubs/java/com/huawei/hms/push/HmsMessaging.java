// Stand-in for Huawei Push Kit (com.huawei.hms:push): topic subscriptions, which go nowhere.
package com.huawei.hms.push;

import android.content.Context;

public class HmsMessaging {
    private static final HmsMessaging INSTANCE = new HmsMessaging();

    private HmsMessaging() {
    }

    public static HmsMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public void subscribe(String topic) {
    }

    public void unsubscribe(String topic) {
    }
}
