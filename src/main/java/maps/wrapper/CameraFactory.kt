package maps.wrapper

import app.map2.CameraPositionWrapper
import app.map2.LatLngBoundsWrapper
import org.galsaren.android.mapswrapper.model.LatLng

/**
 * Makes camera moves for both map libraries, each side through MapsWrapper.
 */
object CameraFactory {

    fun create(position: CameraPositionWrapper): CameraUpdate {
        return CameraUpdate(
            position.googlePosition?.let { MapsWrapper { com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(it) } },
            position.huaweiPosition?.let { MapsWrapper { com.huawei.hms.maps.CameraUpdateFactory.newCameraPosition(it) } })
    }

    /**
     * Recentres on the point and keeps the zoom.
     */
    fun newLatLng(latLng: LatLng): CameraUpdate {
        return CameraUpdate(
            MapsWrapper { com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng.google) },
            MapsWrapper { com.huawei.hms.maps.CameraUpdateFactory.newLatLng(latLng.huawei) })
    }

    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate {
        return CameraUpdate(
            MapsWrapper { com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng.google, zoom) },
            MapsWrapper { com.huawei.hms.maps.CameraUpdateFactory.newLatLngZoom(latLng.huawei, zoom) })
    }

    /**
     * Shows the whole bounds, keeping the padding (px) free at the map's edges.
     */
    fun newLatLngBounds(bounds: LatLngBoundsWrapper, padding: Int): CameraUpdate {
        return CameraUpdate(
            bounds.googleBounds?.let { MapsWrapper { com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(it, padding) } },
            bounds.huaweiBounds?.let { MapsWrapper { com.huawei.hms.maps.CameraUpdateFactory.newLatLngBounds(it, padding) } })
    }
}
