// Stand-in for Huawei Push Kit (com.huawei.hms:push, HMS aaid): the push token. HMS Core being
// absent, getToken fails with an ApiException, as it does on a phone without HMS Core.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException(ConnectionResult.SERVICE_MISSING, "HMS Core is not installed");
    }
}
