// Stand-in for Huawei Map Kit (com.huawei.hms:maps): a camera move, applied by
// the map to its current camera and view size.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, MapProjection projection);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
