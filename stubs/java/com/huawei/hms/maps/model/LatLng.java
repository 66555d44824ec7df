// Stand-in for Huawei Map Kit (com.huawei.hms:maps). HMS Core is absent on this host, so no Huawei map
// shows this: the app's map wrappers build these objects beside Google's, and only what they read is kept.
package com.huawei.hms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
