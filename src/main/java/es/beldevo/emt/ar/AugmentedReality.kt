package es.beldevo.emt.ar

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import app.ar.RadarView
import app.camera.CameraPreview
import app.heading.HeadingSource
import app.radar.ArMarker
import es.beldevo.emt.EmtApp
import markers.MarkerRepository
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Base of the augmented-reality radar (RadarActivity). The screen is laid out in landscape: the
 * back camera's picture (CameraPreview) with the markers of MarkerRepository drawn over it
 * (RadarView) where they lie, and the radar in a corner. It follows the orientation of the device
 * (accelerometer and magnetometer, turned to true north, filtered by HeadingSource) and its
 * position (LocationManager, stored in EmtApp.location). Held upright (portrait), the labels and
 * the radar are turned so that they read upright (isRotated). A tap on a label calls
 * onMarkerClick; a tap elsewhere reloads the markers (refreshMarkers).
 */
abstract class AugmentedReality : Activity(), SensorEventListener, LocationListener {

    var app: EmtApp? = null

    private var sensorManager: SensorManager? = null
    private var locationManager: LocationManager? = null
    private lateinit var radarView: View
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    private var hasGravity = false
    private var hasGeomagnetic = false
    private val rotationMatrix = FloatArray(9)
    private val trueNorthMatrix = FloatArray(9)
    private var declination = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val screen = FrameLayout(this)
        val full = ViewGroup.LayoutParams.MATCH_PARENT
        screen.addView(CameraPreview(this), FrameLayout.LayoutParams(full, full))
        radarView = RadarView(this)
        radarView.setOnTouchListener { _, event -> onScreenTouch(event) }
        screen.addView(radarView, FrameLayout.LayoutParams(full, full))
        setContentView(screen)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    }

    @SuppressLint("MissingPermission")
    override fun onStart() {
        super.onStart()
        sensorManager?.let { sensors ->
            sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            }
            sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.let {
                sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager?.let { locations ->
                for (provider in locations.getProviders(true)) {
                    if (provider == LocationManager.GPS_PROVIDER || provider == LocationManager.NETWORK_PROVIDER) {
                        locations.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, LOCATION_DISTANCE_M, this)
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        sensorManager?.unregisterListener(this)
        locationManager?.removeUpdates(this)
    }

    /**
     * Stores the new position as the app's location. Subclasses reload their markers after it.
     */
    override fun onLocationChanged(location: Location) {
        app?.location = location
        declination = GeomagneticField(
            location.latitude.toFloat(), location.longitude.toFloat(), location.altitude.toFloat(), System.currentTimeMillis()
        ).declination
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                event.values.copyInto(gravity, 0, 0, 3)
                hasGravity = true
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                event.values.copyInto(geomagnetic, 0, 0, 3)
                hasGeomagnetic = true
            }
            else -> return
        }
        if (!hasGravity || !hasGeomagnetic) return
        // Upright (portrait) when gravity pulls along the device's long axis.
        rotated = abs(gravity[1]) > abs(gravity[0])
        if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
            // Magnetic north lies `declination` degrees east of true north: turn the east and
            // north rows by it so that the orientation points at true north.
            val rad = Math.toRadians(declination.toDouble())
            val c = cos(rad).toFloat()
            val s = sin(rad).toFloat()
            for (col in 0 until 3) {
                val east = rotationMatrix[col]
                val north = rotationMatrix[3 + col]
                trueNorthMatrix[col] = c * east + s * north
                trueNorthMatrix[3 + col] = -s * east + c * north
                trueNorthMatrix[6 + col] = rotationMatrix[6 + col]
            }
            HeadingSource.update(trueNorthMatrix)
            MarkerRepository.setOrientation(HeadingSource.getValue())
            radarView.postInvalidate()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    open fun onMarkerClick(marker: ArMarker) {}

    /**
     * Redraws the markers; subclasses reload them first.
     */
    open fun refreshMarkers() {
        radarView.postInvalidate()
    }

    /**
     * Sets the radar's range to the distance from the user to the location.
     */
    fun updateLocation(location: Location) {
        val user = app?.location ?: return
        MarkerRepository.setDistance(user.distanceTo(location) / 1000f)
    }

    fun updateMarkers(markers: List<ArMarker>) {
        MarkerRepository.setMarkers(markers)
        radarView.postInvalidate()
    }

    /**
     * A tap on a label (the nearest marker's lies on top) opens that marker; a tap elsewhere
     * reloads the markers once the position is known.
     */
    private fun onScreenTouch(event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_UP) return true
        val touched = MarkerRepository.getMarkers().firstOrNull { it.isInRadar && it.isOnLabel(event.x, event.y) }
        if (touched != null) {
            onMarkerClick(touched)
        } else if (app?.location != null) {
            refreshMarkers()
        }
        return true
    }

    companion object {
        private const val LOCATION_INTERVAL_MS = 1000L
        private const val LOCATION_DISTANCE_M = 5f

        @Volatile
        private var rotated = false

        /** Labels that cover each other are moved apart (RadarView). */
        var isSpreadEnabled = true

        /** The radar is drawn in a corner (RadarView). */
        var isRadarEnabled = true

        /**
         * True while the device is held upright, across the landscape layout; drawings and texts
         * are then turned a quarter to read upright.
         */
        @JvmStatic
        fun isRotated(): Boolean = rotated
    }
}
