/*
 * Pairs Google and Huawei latitude-longitude bounds. LatLngBoundsBuilder passes every included
 * point to both provider builders. build then creates each side's bounds from the points added so
 * far.
 */
package app.map2

import com.google.android.gms.maps.model.LatLngBounds
import org.galsaren.android.mapswrapper.model.LatLng

class LatLngBoundsWrapper {
    val googleBounds: LatLngBounds?
    val huaweiBounds: com.huawei.hms.maps.model.LatLngBounds?

    constructor(googleBounds: LatLngBounds?,
                huaweiBounds: com.huawei.hms.maps.model.LatLngBounds?) {
        this.googleBounds = googleBounds
        this.huaweiBounds = huaweiBounds
    }

    class LatLngBoundsBuilder {

        private var googleBuilder: LatLngBounds.Builder = LatLngBounds.Builder()
        private var huaweiBuilder: com.huawei.hms.maps.model.LatLngBounds.Builder = com.huawei.hms.maps.model.LatLngBounds.Builder()

        fun build(): LatLngBoundsWrapper {
            return LatLngBoundsWrapper(googleBuilder.build(), huaweiBuilder.build())
        }

        /**
         * A null point passes null to both provider builders. Otherwise each builder gets its own
         * provider's form of the same coordinate.
         */
        fun include(latLng: LatLng?): LatLngBoundsBuilder {
            googleBuilder = googleBuilder.include(latLng?.google)
            huaweiBuilder = huaweiBuilder.include(latLng?.huawei)
            return this
        }
    }
}
