package markers

import android.location.Location
import app.radar.ArMarker

/**
 * The markers of the augmented-reality radar and the state they are drawn with: the heading of the
 * camera (azimuth, degrees from north) and the radar's range (km), which reaches the farthest
 * marker.
 */
object MarkerRepository {

    /**
     * Half-width, in degrees of latitude and longitude, of the box in which stops are looked up
     * around the user; the same box the line map counts before opening the radar.
     */
    private const val SEARCH_RADIUS = 0.01f

    @Volatile
    private var markers: List<ArMarker> = emptyList()
    @Volatile
    private var azimuth = 0f
    @Volatile
    private var distanceKm = 0f

    fun radius(): Float = SEARCH_RADIUS

    /**
     * Places the markers as seen from the location (distance and bearing), nearest first. Without
     * a location they keep their last placement; without markers the result is empty.
     */
    fun buildMarkers(location: Location?, markers: List<ArMarker>?): List<ArMarker> {
        if (markers == null) return emptyList()
        if (location != null) {
            for (marker in markers) {
                marker.distance = location.distanceTo(marker.location)
                marker.bearing = (location.bearingTo(marker.location) + 360f) % 360f
            }
        }
        return markers.sorted()
    }

    fun getMarkers(): List<ArMarker> = markers

    fun setMarkers(markers: List<ArMarker>) {
        this.markers = markers
    }

    fun getAzimuth(): Float = azimuth

    fun setAzimuth(azimuth: Float) {
        this.azimuth = azimuth
    }

    /** Range of the radar in km. */
    fun getDistance(): Float = distanceKm

    fun setDistance(distanceKm: Float) {
        this.distanceKm = distanceKm
    }
}
