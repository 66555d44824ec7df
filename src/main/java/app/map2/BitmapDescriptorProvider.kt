/*
 * Builds a MapBitmapDescriptor that holds both a Google and a Huawei descriptor for the same
 * drawable resource, each created through a MapsWrapper lambda.
 */
package app.map2

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import maps.wrapper.MapsWrapper

object BitmapDescriptorProvider {

    fun createDescriptor(resourceId: Int): MapBitmapDescriptor {
        return MapBitmapDescriptor(
                MapsWrapper { BitmapDescriptorFactory.fromResource(resourceId) },
                MapsWrapper { com.huawei.hms.maps.model.BitmapDescriptorFactory.fromResource(resourceId) })
    }
}
