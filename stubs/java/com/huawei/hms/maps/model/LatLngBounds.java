// Stand-in for Huawei Map Kit (com.huawei.hms:maps). HMS Core is absent on this host, so no Huawei map
// shows this: the app's map wrappers build these objects beside Google's, and only what they read is kept.
package com.huawei.hms.maps.model;

/** The box around the included points (no box here crosses the antimeridian). */
public final class LatLngBounds {
    private final LatLng center;

    private LatLngBounds(LatLng center) {
        this.center = center;
    }

    public LatLng getCenter() {
        return center;
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds(new LatLng((south + north) / 2, (west + east) / 2));
        }
    }
}
