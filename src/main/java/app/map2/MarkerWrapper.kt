/*
 * Wraps a placed marker from Google maps, Huawei maps or both behind one API. Setters write to
 * every marker present. Getters read the Google marker first and fall back to the Huawei one. The
 * internal constructors create a wrapper for a single provider.
 */
package app.map2

import com.google.android.gms.maps.model.Marker
import maps.wrapper.throwMapsError
import org.galsaren.android.mapswrapper.model.LatLng

class MarkerWrapper {


    private val googleMarker: Marker?
    private val huaweiMarker: com.huawei.hms.maps.model.Marker?

    constructor(googleMarker: Marker?,
                huaweiMarker: com.huawei.hms.maps.model.Marker?) {
        this.googleMarker = googleMarker
        this.huaweiMarker = huaweiMarker
    }

    internal constructor(googleMarker: Marker?) {
        this.googleMarker = googleMarker
        this.huaweiMarker = null
    }

    internal constructor(huaweiMarker: com.huawei.hms.maps.model.Marker?) {
        this.googleMarker = null
        this.huaweiMarker = huaweiMarker
    }

    /**
     * Reads Google first, then Huawei. If both markers are absent or both titles are null,
     * throwMapsError is called instead of returning a value.
     */
    var title: String
        get() = googleMarker?.title ?: huaweiMarker?.title ?: throwMapsError()
        set(value) {
            googleMarker?.title = value
            huaweiMarker?.title = value
        }

    /**
     * Unlike title, a missing snippet gives null rather than an error.
     */
    var snippet: String?
        get() = googleMarker?.snippet ?: huaweiMarker?.snippet
        set(snippet) {
            googleMarker?.snippet = snippet
            huaweiMarker?.snippet = snippet
        }

    /**
     * A null Google tag falls through to the Huawei tag.
     */
    fun getTag(): Any? {
        return googleMarker?.tag ?: huaweiMarker?.tag
    }

    fun setTag(tag: Any?) {
        googleMarker?.tag = tag
        huaweiMarker?.tag = tag
    }

    fun setIcon(bitmapDescriptor: MapBitmapDescriptor) {
        googleMarker?.setIcon(bitmapDescriptor.googleDescriptor)
        huaweiMarker?.setIcon(bitmapDescriptor.huaweiDescriptor)
    }

    /**
     * Reports false when no marker is held.
     */
    var isVisible: Boolean
        get() = googleMarker?.isVisible ?: huaweiMarker?.isVisible ?: false
        set(visible) {
            googleMarker?.isVisible = visible
            huaweiMarker?.isVisible = visible
        }

    fun setPosition(value: LatLng) {
        googleMarker?.setPosition(value.google)
        huaweiMarker?.position = value.huawei
    }

    /**
     * Only one info window is shown: the Google marker takes priority when present, unlike the
     * setters, which update both markers.
     */
    fun showInfoWindow() {
        if (googleMarker != null) {
            googleMarker.showInfoWindow()
        } else {
            huaweiMarker?.showInfoWindow()
        }
    }

    fun hideInfoWindow() {
        if (googleMarker != null) {
            googleMarker.hideInfoWindow()
        } else {
            huaweiMarker?.hideInfoWindow()
        }
    }
}
