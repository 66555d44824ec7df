// Stand-in for Google Play services location (com.google.android.gms:play-services-location):
// checks the device's location settings against Android's LocationManager. The check succeeds
// when the GPS or the network provider is on; otherwise it fails with RESOLUTION_REQUIRED (6),
// the code with which the real client asks the user to switch location on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SettingsClient {
    static final int RESOLUTION_REQUIRED = 6;

    private final LocationManager locationManager;

    SettingsClient(Context context) {
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        LocationSettingsStates states = new LocationSettingsStates(
                isEnabled(LocationManager.GPS_PROVIDER), isEnabled(LocationManager.NETWORK_PROVIDER));
        if (states.isLocationUsable()) {
            source.setResult(new LocationSettingsResponse(states));
        } else {
            source.setException(new ApiException(new Status(RESOLUTION_REQUIRED, "Location is switched off")));
        }
        return source.getTask();
    }

    private boolean isEnabled(String provider) {
        return locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider);
    }
}
