package app.radar

import android.location.Location

/**
 * A point shown by the augmented-reality radar: a stop, named by its code, with the text of its
 * label and its position. MarkerRepository.buildMarkers fills in the distance (metres) and the
 * bearing (degrees from north) as seen from the user; markers sort by that distance, nearest
 * first.
 */
class ArMarker(
    val name: String?,
    val title: String,
    val location: Location,
    val color: Int
) : Comparable<ArMarker> {

    var distance: Float = 0f
        internal set
    var bearing: Float = 0f
        internal set

    override fun compareTo(other: ArMarker): Int = distance.compareTo(other.distance)
}
