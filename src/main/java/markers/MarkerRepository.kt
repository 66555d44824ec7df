package markers

import android.location.Location
import app.radar.ArMarker
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * The markers of the augmented-reality radar and the state they are drawn with: the orientation
 * of the device (rotation matrix from the device's axes to east, north and up), the heading of the
 * camera that follows from it (azimuth, degrees from north) and the radar's range (km), which
 * reaches the farthest marker.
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
    private var orientation = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    @Volatile
    private var azimuth = 0f
    @Volatile
    private var distanceKm = 0f

    fun radius(): Float = SEARCH_RADIUS

    /**
     * Places the markers as seen from the location (distance, bearing and position in metres:
     * x east, y up, z south; their label offsets start again from nothing), nearest first. Without
     * a location they keep their last placement; without markers the result is empty.
     */
    fun buildMarkers(location: Location?, markers: List<ArMarker>?): List<ArMarker> {
        if (markers == null) return emptyList()
        if (location != null) {
            for (marker in markers) {
                marker.distance = location.distanceTo(marker.location)
                marker.bearing = (location.bearingTo(marker.location) + 360f) % 360f
                val bearing = Math.toRadians(marker.bearing.toDouble())
                marker.position.set(
                    (marker.distance * sin(bearing)).toFloat(),
                    (marker.location.altitude - location.altitude).toFloat(),
                    (-marker.distance * cos(bearing)).toFloat()
                )
                marker.offset.set(0f, 0f, 0f)
            }
        }
        return markers.sorted()
    }

    fun getMarkers(): List<ArMarker> = markers

    fun setMarkers(markers: List<ArMarker>) {
        this.markers = markers
    }

    fun getAzimuth(): Float = azimuth

    fun getOrientation(): FloatArray = orientation

    /**
     * Stores the orientation and the heading of the back camera, which looks along the device's
     * -z axis: its east and north components give the azimuth.
     */
    fun setOrientation(orientation: FloatArray) {
        this.orientation = orientation
        azimuth = ((Math.toDegrees(atan2(-orientation[2].toDouble(), -orientation[5].toDouble())) + 360.0) % 360.0).toFloat()
    }

    /** Range of the radar in km. */
    fun getDistance(): Float = distanceKm

    fun setDistance(distanceKm: Float) {
        this.distanceKm = distanceKm
    }
}
