package maps.wrapper

import es.beldevo.emt.R

/**
 * The layout that holds the inner map fragment.
 */
object LayoutRes {
    val fragmentContainer = R.layout.mapswrapper_fragment_container
}

/**
 * The container, in that layout, that the inner map fragment goes into.
 */
object MapContainerRes {
    val mapContainer = R.id.mapswrapper_map_container
}

/**
 * The SupportMapFragment attributes a layout can set: mapProvider ("google" or "huawei").
 */
object StyleableRes {
    val supportMapFragment: IntArray = R.styleable.SupportMapFragment
    val supportMapFragmentMapProvider = R.styleable.SupportMapFragment_mapProvider
}
