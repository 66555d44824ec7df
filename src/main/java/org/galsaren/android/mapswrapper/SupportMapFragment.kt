/*
 * Hosts a Google or Huawei map fragment inside one container fragment and picks the provider from
 * a layout attribute. onInflate reads the provider name, onCreateView inflates the container
 * layout, and onViewCreated commits the lazily created inner fragment into it. getMapAsync2 checks
 * the inner fragment's type and passes the platform map to the callback wrapped in a MapWrapper.
 * The provider must be settled before the inner fragment is first touched, because the lazy value
 * is computed once with whatever mapProvider holds at that moment.
 */
package org.galsaren.android.mapswrapper

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import maps.wrapper.LayoutRes
import maps.wrapper.MapContainerRes
import maps.wrapper.MapFragmentFactory
import maps.wrapper.MapProvider
import maps.wrapper.MapReadyCallback
import maps.wrapper.MapWrapper
import maps.wrapper.StyleableRes

class SupportMapFragment: Fragment() {
    // Initialized based on arguments (layout attributes)
    private var mapProvider = MapProvider.defaultProvider()
    // Inner map fragment for the configured provider, created on first use
    private val fragmentLazy = lazy {
        // Throws IllegalStateException when first read while the fragment has no context, such as
        // before it is attached.
        context?.run { MapFragmentFactory.createFragment(this, mapProvider) } ?: throw IllegalStateException("Context is null")
    }

    private val fragment: Fragment
        get() = fragmentLazy.value

    /**
     * These casts throw ClassCastException for the other provider, so callers check hasGoogleMap
     * or hasHuaweiMap first.
     */
    private val googleFragment
        get() = fragment as com.google.android.gms.maps.SupportMapFragment

    private val huaweiFragment
        get() = fragment as com.huawei.hms.maps.SupportMapFragment

    private val hasGoogleMap
        get() = fragment is com.google.android.gms.maps.SupportMapFragment

    private val hasHuaweiMap
        get() = fragment is com.huawei.hms.maps.SupportMapFragment

    private fun getGoogleMapAsync(callback: MapReadyCallback) {
        googleFragment.getMapAsync {
            callback.onMapReady(MapWrapper(it))
        }
    }

    private fun getHuaweiMapAsync(callback: MapReadyCallback) {
        huaweiFragment.getMapAsync {
            callback.onMapReady(MapWrapper(it))
        }
    }

    private fun commitFragment() {
        childFragmentManager.beginTransaction().replace(MapContainerRes.mapContainer, fragment).commitNow()
    }

    /**
     * If the inner fragment is neither type, the callback is never invoked.
     */
    fun getMapAsync2(callback: MapReadyCallback) {
        if (hasGoogleMap) {
            getGoogleMapAsync(callback)
        } else if (hasHuaweiMap) {
            getHuaweiMapAsync(callback)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutRes.fragmentContainer, container, false)
    }

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        // Set arguments manually
        context?.obtainStyledAttributes(attrs, StyleableRes.supportMapFragment)?.run {
            getText(StyleableRes.supportMapFragmentMapProvider)?.let {
                mapProvider = MapProvider.fromName(it.toString())
            }
            // recycle releases the TypedArray and must come after the last read from it.
            recycle()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is committed only once the view exists, so the map container is present. commitNow
        // applies the transaction synchronously, in this fragment's own child manager.
        commitFragment()
    }
}
