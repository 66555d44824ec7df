// Stand-in for Huawei Map Kit (com.huawei.hms:maps): a marker icon, here the
// drawable resource it comes from.
package com.huawei.hms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
