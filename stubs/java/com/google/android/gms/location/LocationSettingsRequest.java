// Stand-in for Google Play services location (com.google.android.gms:play-services-location):
// a request to check the device's location settings (SettingsClient checks them whatever the
// location requests added).
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
