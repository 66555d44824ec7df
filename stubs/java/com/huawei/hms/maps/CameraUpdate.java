// Stand-in for Huawei Map Kit (com.huawei.hms:maps). HMS Core is absent on this host (see
// com.huawei.hms.api.HuaweiApiAvailability), so the app never shows a Huawei map: this plain stand-in
// only lets the app's Huawei branch compile and run; it draws nothing.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;

/** A camera move: the target and zoom it sets, each null where the move keeps the current one. */
public final class CameraUpdate {
    private final CameraPosition target;
    private final Float zoom;

    CameraUpdate(CameraPosition target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition position(CameraPosition current) {
        return new CameraPosition(target.target, zoom != null ? zoom : current.zoom, target.tilt, target.bearing);
    }
}
