// Stand-in for Google Maps (com.google.android.gms:play-services-maps): a camera move, applied by
// the map to its current camera and view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, MapProjection projection);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
