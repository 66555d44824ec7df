// Stand-in for Huawei ML Kit speech recognition (com.huawei.hms:ml-computer-voice-asr). The
// recognizer runs in HMS Core; HMS Core being absent, a recognition ends at once with an error.
package com.huawei.hms.mlsdk.asr;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class MLAsrRecognizer {
    /** The error this stand-in reports: the recognition service (in HMS Core) cannot be reached. */
    public static final int ERR_SERVICE_UNAVAILABLE = 11203;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MLAsrListener listener;

    private MLAsrRecognizer() {
    }

    public static MLAsrRecognizer createAsrRecognizer(Context context) {
        return new MLAsrRecognizer();
    }

    public void setAsrListener(MLAsrListener listener) {
        this.listener = listener;
    }

    public void startRecognizing(Intent intent) {
        MLAsrListener target = listener;
        if (target == null) return;
        handler.post(() -> target.onError(ERR_SERVICE_UNAVAILABLE, "HMS Core is not installed"));
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
