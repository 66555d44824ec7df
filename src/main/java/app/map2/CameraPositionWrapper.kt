/*
 * Pairs a Google and a Huawei camera position so that map code can hold one value for either
 * provider. The public constructor sets both sides, while each internal constructor fills one side
 * and leaves the other null. CameraPositionBuilder sends every setting to both provider builders
 * and builds a wrapper that holds both results.
 */
package app.map2

import com.google.android.gms.maps.model.CameraPosition
import org.galsaren.android.mapswrapper.model.LatLng

class CameraPositionWrapper {
    val googlePosition: CameraPosition?
    val huaweiPosition: com.huawei.hms.maps.model.CameraPosition?
    
    constructor(googlePosition: CameraPosition?,
                huaweiPosition: com.huawei.hms.maps.model.CameraPosition?) {
        this.googlePosition = googlePosition
        this.huaweiPosition = huaweiPosition
    }

    

    internal constructor(googleCameraPosition: CameraPosition?) {
        googlePosition = googleCameraPosition
        huaweiPosition = null
    }

    

    internal constructor(huaweiCameraPosition: com.huawei.hms.maps.model.CameraPosition?) {
        googlePosition = null
        huaweiPosition = huaweiCameraPosition
    }

    companion object

    class CameraPositionBuilder {

        /**
         * Each step replaces a builder with the one its call returns. A builder stays null only if
         * it was already null, so the checks in build, target and zoom guard the nullable type.
         */
        private var googleBuilder: CameraPosition.Builder? = CameraPosition.Builder()
        private var huaweiBuilder: com.huawei.hms.maps.model.CameraPosition.Builder? = com.huawei.hms.maps.model.CameraPosition.Builder()

        /**
         * Builds both sides, so a wrapper made here carries a Google and a Huawei position
         * whenever both builders are set.
         */
        fun build(): CameraPositionWrapper {
            return CameraPositionWrapper(
                    if (googleBuilder == null) null else googleBuilder!!.build(),
                    if (huaweiBuilder == null) null else huaweiBuilder!!.build())
        }

        /**
         * The LatLng's google and huawei fields give each provider its own coordinate type for the
         * same point.
         */
        fun target(location: LatLng): CameraPositionBuilder {
            googleBuilder = if (googleBuilder == null) null else googleBuilder!!.target(location.google)
            huaweiBuilder = if (huaweiBuilder == null) null else huaweiBuilder!!.target(location.huawei)
            return this
        }

        fun zoom(zoom: Float): CameraPositionBuilder {
            googleBuilder = if (googleBuilder == null) null else googleBuilder!!.zoom(zoom)
            huaweiBuilder = if (huaweiBuilder == null) null else huaweiBuilder!!.zoom(zoom)
            return this
        }
    }
}
