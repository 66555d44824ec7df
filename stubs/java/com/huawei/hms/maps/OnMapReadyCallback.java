// Stand-in for Huawei Map Kit (com.huawei.hms:maps): told when the map is ready.
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap map);
}
