/*
 * Holds a parcelable coordinate pair and builds matching Google and Huawei map coordinates from
 * it.
 */
package org.galsaren.android.mapswrapper.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class LatLng(
    val latitude: Double,
    val longitude: Double
) : Parcelable {
    val google = com.google.android.gms.maps.model.LatLng(latitude, longitude)
    val huawei = com.huawei.hms.maps.model.LatLng(latitude, longitude)
}
