/*
 * Builds one polyline for both the Google Maps and Huawei Maps SDKs. Every chained call applies
 * the same points, color or width to each SDK's PolylineOptions, so the two getters describe the
 * same line. Wrapper LatLng values supply each SDK's coordinate through their google and huawei
 * properties.
 */
package app.map2

import com.google.android.gms.maps.model.PolylineOptions
import org.galsaren.android.mapswrapper.model.LatLng

class PolylineBuilder {

    private var googleOptions = PolylineOptions()
    private var huaweiOptions = com.huawei.hms.maps.model.PolylineOptions()

    /**
     * Points are appended after any already added, in argument order.
     */
    fun addPoints(vararg positions: LatLng): PolylineBuilder {
        googleOptions = googleOptions.add(*positions.map { it.google }.toTypedArray())
        huaweiOptions = huaweiOptions.add(*positions.map { it.huawei }.toTypedArray())
        return this
    }

    fun setColor(color: Int): PolylineBuilder {
        googleOptions = googleOptions.color(color)
        huaweiOptions = huaweiOptions.color(color)
        return this
    }

    fun setWidth(width: Float): PolylineBuilder {
        googleOptions = googleOptions.width(width)
        huaweiOptions = huaweiOptions.width(width)
        return this
    }

    fun getGoogleOptions() = googleOptions
    fun getHuaweiOptions() = huaweiOptions
}
