// Stand-in for Huawei Mobile Services (com.huawei.hms:base): a client of HMS Core. HMS Core being
// absent, connect() fails with SERVICE_MISSING; the failure listeners hear it on the main thread.
package com.huawei.hms.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class HuaweiApiClient {
    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<OnConnectionFailedListener> failureListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        /** HMS Core being absent, a connection never succeeds: the callbacks are not kept. */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failureListeners.add(listener);
            return this;
        }

        public HuaweiApiClient build() {
            return new HuaweiApiClient(failureListeners);
        }
    }

    private final List<OnConnectionFailedListener> failureListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private HuaweiApiClient(List<OnConnectionFailedListener> failureListeners) {
        this.failureListeners = new ArrayList<>(failureListeners);
    }

    public void connect(Activity activity) {
        handler.post(() -> {
            ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
            for (OnConnectionFailedListener l : failureListeners) l.onConnectionFailed(result);
        });
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isConnected() {
        return false;
    }
}
