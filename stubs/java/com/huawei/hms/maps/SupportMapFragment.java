// Stand-in for Huawei Map Kit (com.huawei.hms:maps). HMS Core is absent on this host (see
// com.huawei.hms.api.HuaweiApiAvailability), so the app never shows a Huawei map: this plain stand-in
// only lets the app's Huawei branch compile and run; it draws nothing.
package com.huawei.hms.maps;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(new HuaweiMap());
    }
}
