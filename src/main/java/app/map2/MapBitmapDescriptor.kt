/*
 * Holds the Google and Huawei forms of one map icon. Because the constructor is internal, only
 * code in this module, such as BitmapDescriptorProvider, can create it.
 */
package app.map2

import com.google.android.gms.maps.model.BitmapDescriptor

class MapBitmapDescriptor {

    val googleDescriptor: BitmapDescriptor?
    val huaweiDescriptor: com.huawei.hms.maps.model.BitmapDescriptor?

    internal constructor(googleDescriptor: BitmapDescriptor?,
                         huaweiDescriptor: com.huawei.hms.maps.model.BitmapDescriptor?) {
        this.googleDescriptor = googleDescriptor
        this.huaweiDescriptor = huaweiDescriptor
    }
}
