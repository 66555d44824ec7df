/*
 * Builds marker options for both map providers at once. Each fluent method applies the same value
 * to the Google and the Huawei options and returns this for chaining. Both option objects stay
 * public vars so they can be read once setup is done.
 */
package app.map2

import com.google.android.gms.maps.model.MarkerOptions
import org.galsaren.android.mapswrapper.model.LatLng

class MarkerOptionsWrapper {


    var googleOptions: MarkerOptions = MarkerOptions()
    var huaweiOptions: com.huawei.hms.maps.model.MarkerOptions = com.huawei.hms.maps.model.MarkerOptions()

    /**
     * A null side in the descriptor is passed on as is to that provider's options.
     */
    fun icon(bitmapDescriptor: MapBitmapDescriptor): MarkerOptionsWrapper {
        googleOptions = googleOptions.icon(bitmapDescriptor.googleDescriptor)
        huaweiOptions = huaweiOptions.icon(bitmapDescriptor.huaweiDescriptor)
        return this
    }

    /**
     * Each provider gets its own coordinate type from the LatLng.
     */
    fun position(position: LatLng): MarkerOptionsWrapper {
        googleOptions = googleOptions.position(position.google)
        huaweiOptions = huaweiOptions.position(position.huawei)
        return this
    }

    /**
     * A null snippet is forwarded unchanged to both providers.
     */
    fun snippet(snippet: String?): MarkerOptionsWrapper {
        googleOptions = googleOptions.snippet(snippet)
        huaweiOptions = huaweiOptions.snippet(snippet)
        return this
    }

    fun title(title: String): MarkerOptionsWrapper {
        googleOptions = googleOptions.title(title)
        huaweiOptions = huaweiOptions.title(title)
        return this
    }

    fun zIndex(zIndex: Float): MarkerOptionsWrapper {
        googleOptions = googleOptions.zIndex(zIndex)
        huaweiOptions = huaweiOptions.zIndex(zIndex)
        return this
    }

}
