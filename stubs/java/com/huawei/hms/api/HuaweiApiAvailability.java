// Stand-in for Huawei Mobile Services (com.huawei.hms:base): this stand-in answers that HMS Core
// is absent (SERVICE_MISSING), so the app's Huawei branch does not run.
package com.huawei.hms.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileNoticeAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    /** A dialog that names the error; null for SUCCESS. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) return null;
        return new AlertDialog.Builder(activity)
                .setTitle("HMS Core")
                .setMessage(errorCode == ConnectionResult.SERVICE_MISSING ? "HMS Core is not installed" : "HMS Core error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
