/*
 * Extension members that wrap Google Play Services and Huawei HMS map objects in shared wrapper
 * types, so callers can work with either SDK. Each SDK's LatLng is copied into the shared LatLng
 * by latitude and longitude. The other SDK objects are passed straight to the wrapper
 * constructors.
 */
package maps.wrapper

import app.map2.CameraPositionWrapper
import app.map2.MarkerWrapper
import app.map2.PolylineWrapper
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import org.galsaren.android.mapswrapper.model.LatLng

/**
 * Builds a new wrapper LatLng from the two coordinates each time the property is read.
 */
val com.google.android.gms.maps.model.LatLng.asWrapper: LatLng
    get() = LatLng(this.latitude, this.longitude)
val com.huawei.hms.maps.model.LatLng.asWrapper: LatLng
    get() = LatLng(this.latitude,this.longitude)

fun UiSettings.asWrapper(): UiSettingsWrapper = UiSettingsWrapper(this)
val com.huawei.hms.maps.UiSettings.asWrapper:UiSettingsWrapper
get() = UiSettingsWrapper(this)
fun CameraPosition.asWrapper(): CameraPositionWrapper = CameraPositionWrapper(this)
val com.huawei.hms.maps.model.CameraPosition.asWrapper:CameraPositionWrapper
    get() = CameraPositionWrapper(this)
/**
 * The receiver may be null, and the null is passed through to MarkerWrapper.
 */
fun Marker?.asWrapper(): MarkerWrapper = MarkerWrapper(this)
/**
 * Same as above for HMS markers: a null marker is still wrapped.
 */
val com.huawei.hms.maps.model.Marker?.asWrapper:MarkerWrapper
get() = MarkerWrapper(this)
fun Polyline.asWrapper(): PolylineWrapper = PolylineWrapper(this)
val com.huawei.hms.maps.model.Polyline.asWrapper:PolylineWrapper
get() = PolylineWrapper(this)
