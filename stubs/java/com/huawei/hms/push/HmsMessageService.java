// Stand-in for Huawei Push Kit (com.huawei.hms:push): the service that receives push messages and
// new tokens. HMS Core being absent, nothing delivers to it on this machine but a test or a run.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
