/*
 * Holds a placed polyline from Google maps, Huawei maps or both. The public constructor takes both
 * sides, and each internal constructor fills one side and sets the other to null. Both fields are
 * private, and this class defines no operations on them.
 */
package app.map2

import com.google.android.gms.maps.model.Polyline

class PolylineWrapper {

    private val googlePolyline: Polyline?
    private val huaweiPolyline: com.huawei.hms.maps.model.Polyline?

    constructor(googlePolyline: Polyline?,
                huaweiPolyline: com.huawei.hms.maps.model.Polyline?) {
        this.googlePolyline = googlePolyline
        this.huaweiPolyline = huaweiPolyline
    }

    internal constructor(googlePolyline: Polyline?) {
        this.googlePolyline = googlePolyline
        this.huaweiPolyline = null
    }

    internal constructor(huaweiPolyline: com.huawei.hms.maps.model.Polyline?) {
        this.googlePolyline = null
        this.huaweiPolyline = huaweiPolyline
    }
}
