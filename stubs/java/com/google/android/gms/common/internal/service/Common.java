// Stand-in for Google Play services (com.google.android.gms:play-services-base):
// the Common API, the one API the app adds to its GoogleApiClient.
package com.google.android.gms.common.internal.service;

import com.google.android.gms.common.api.Api;

public final class Common {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();

    private Common() {
    }
}
