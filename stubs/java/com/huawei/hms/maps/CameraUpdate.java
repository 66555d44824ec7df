// Stand-in for Huawei Map Kit (com.huawei.hms:maps). HMS Core is absent on this host (see
// com.huawei.hms.api.HuaweiApiAvailability), so the app never shows a Huawei map: this plain stand-in
// only lets the app's Huawei branch compile and run; it draws nothing.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLng;

/** A camera move: the target it sets, and the zoom (null keeps the current one). */
public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition position(CameraPosition current) {
        return new CameraPosition(target, zoom != null ? zoom : current.zoom, 0f, 0f);
    }
}
