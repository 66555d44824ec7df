// Stand-in for Google Maps (com.google.android.gms:play-services-maps): Web Mercator between the
// map's camera and the pixels of its view (256 dp of world at zoom 0, as the real map).
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

final class MapProjection {
    static final float MAX_ZOOM = 21f;

    final int width;
    final int height;
    final float density;

    MapProjection(int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.density = density;
    }

    private static double x(LatLng p) {
        return (p.longitude + 180.0) / 360.0;
    }

    private static double y(LatLng p) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double worldSize(float zoom) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /**
     * Only the camera's target and zoom place a point, so a tilted or rotated camera draws as a
     * flat north-up map, unlike the real map.
     */
    PointF toScreen(CameraPosition camera, LatLng point) {
        double world = worldSize(camera.zoom);
        double dx = x(point) - x(camera.target);
        if (dx > 0.5) dx -= 1.0;
        if (dx < -0.5) dx += 1.0;
        return new PointF((float) (width / 2.0 + dx * world),
                (float) (height / 2.0 + (y(point) - y(camera.target)) * world));
    }

    float zoomToFit(LatLngBounds bounds, int padding) {
        double spanX = x(bounds.northeast) - x(bounds.southwest);
        if (spanX < 0) spanX += 1.0;
        double spanY = y(bounds.southwest) - y(bounds.northeast);
        double room = 256.0 * density;
        double zoomX = spanX > 0 ? log2(Math.max(1, width - 2 * padding) / (spanX * room)) : MAX_ZOOM;
        double zoomY = spanY > 0 ? log2(Math.max(1, height - 2 * padding) / (spanY * room)) : MAX_ZOOM;
        return (float) Math.max(0.0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2.0);
    }
}
