/*
 * Turns a MapProvider into a new SupportMapFragment of Google's or Huawei's library; the when
 * covers both values, so needs no else.
 */
package maps.wrapper

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * Makes the map fragment of the chosen library.
 */
object MapFragmentFactory {

    fun createFragment(context: Context, provider: MapProvider): Fragment {
        return when (provider) {
            MapProvider.GOOGLE -> com.google.android.gms.maps.SupportMapFragment.newInstance()
            MapProvider.HUAWEI -> com.huawei.hms.maps.SupportMapFragment.newInstance()
        }
    }
}
