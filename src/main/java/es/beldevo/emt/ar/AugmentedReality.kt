package es.beldevo.emt.ar

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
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
import android.view.WindowManager
import androidx.core.content.ContextCompat
import app.radar.ArMarker
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import markers.MarkerRepository
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min

/**
 * Base of the augmented-reality radar (RadarActivity). The screen is laid out in landscape; it
 * follows the heading of the back camera (accelerometer and magnetometer, corrected to true north)
 * and the position of the device (LocationManager, stored in EmtApp.location), and draws the
 * markers of MarkerRepository in the direction in which they lie: straight ahead in the middle,
 * half the view angle to a side at that edge, nearer ones higher up. Held upright (portrait), the
 * drawing is turned so that it reads upright (isRotated). A tap on a label calls onMarkerClick; a
 * tap elsewhere reloads the markers (refreshMarkers).
 */
abstract class AugmentedReality : Activity(), SensorEventListener, LocationListener {

    var app: EmtApp? = null

    private var sensorManager: SensorManager? = null
    private var locationManager: LocationManager? = null
    private lateinit var markerView: MarkerView
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    private var hasGravity = false
    private var hasGeomagnetic = false
    private val rotationMatrix = FloatArray(9)
    private var declination = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        markerView = MarkerView(this)
        setContentView(markerView)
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
                smooth(event.values, gravity, hasGravity)
                hasGravity = true
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                smooth(event.values, geomagnetic, hasGeomagnetic)
                hasGeomagnetic = true
            }
            else -> return
        }
        if (!hasGravity || !hasGeomagnetic) return
        // Upright (portrait) when gravity pulls along the device's long axis.
        rotated = abs(gravity[1]) > abs(gravity[0])
        if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
            // The back camera looks along the device's -Z axis; its east and north components
            // give the heading.
            val heading = Math.toDegrees(atan2(-rotationMatrix[2].toDouble(), -rotationMatrix[5].toDouble())).toFloat()
            MarkerRepository.setAzimuth((heading + declination + 360f) % 360f)
            markerView.postInvalidate()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    open fun onMarkerClick(marker: ArMarker) {}

    /**
     * Redraws the markers; subclasses reload them first.
     */
    open fun refreshMarkers() {
        markerView.postInvalidate()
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
        markerView.postInvalidate()
    }

    /**
     * Low-pass filter of the sensor readings, so that the labels do not shake.
     */
    private fun smooth(values: FloatArray, into: FloatArray, hasPrevious: Boolean) {
        for (i in 0 until 3) {
            into[i] = if (hasPrevious) into[i] * SMOOTHING + values[i] * (1 - SMOOTHING) else values[i]
        }
    }

    /**
     * Draws each marker's label where its bearing falls within the view angle around the heading
     * and remembers where, for taps.
     */
    private inner class MarkerView(context: Context) : View(context) {
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = resources.getDimension(R.dimen.texto_radar)
        }
        private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val labels = ArrayList<Pair<RectF, ArMarker>>()

        init {
            setBackgroundColor(Color.BLACK)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            labels.clear()
            val turned = isRotated()
            val w = (if (turned) height else width).toFloat()
            val h = (if (turned) width else height).toFloat()
            canvas.save()
            if (turned) {
                canvas.translate(0f, height.toFloat())
                canvas.rotate(-90f)
            }
            val azimuth = MarkerRepository.getAzimuth()
            val rangeMeters = MarkerRepository.getDistance() * 1000f
            val padding = textPaint.textSize / 3
            for (marker in MarkerRepository.getMarkers()) {
                val offset = (marker.bearing - azimuth + 540f) % 360f - 180f
                if (abs(offset) > VIEW_ANGLE / 2) continue
                val x = w / 2 + offset / VIEW_ANGLE * w
                val depth = if (rangeMeters > 0f) min(marker.distance / rangeMeters, 1f) else 0f
                val y = h * (0.2f + 0.6f * depth)
                val text = marker.title + " · " + marker.distance.toInt() + " m"
                val half = textPaint.measureText(text) / 2 + padding
                val box = RectF(x - half, y - textPaint.textSize - padding, x + half, y + padding)
                boxPaint.color = marker.color
                canvas.drawRoundRect(box, padding, padding, boxPaint)
                canvas.drawText(text, box.left + padding, y, textPaint)
                labels.add(box to marker)
            }
            canvas.restore()
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action != MotionEvent.ACTION_UP) return true
            val x = if (isRotated()) height - event.y else event.x
            val y = if (isRotated()) event.x else event.y
            // The label drawn last lies on top.
            val touched = labels.lastOrNull { it.first.contains(x, y) }?.second
            if (touched != null) {
                onMarkerClick(touched)
            } else if (app?.location != null) {
                refreshMarkers()
            }
            return true
        }
    }

    companion object {
        /** Horizontal view angle of the camera, in degrees. */
        private const val VIEW_ANGLE = 45f
        private const val SMOOTHING = 0.8f
        private const val LOCATION_INTERVAL_MS = 1000L
        private const val LOCATION_DISTANCE_M = 5f

        @Volatile
        private var rotated = false

        /**
         * True while the device is held upright, across the landscape layout; drawings and texts
         * are then turned a quarter to read upright.
         */
        @JvmStatic
        fun isRotated(): Boolean = rotated
    }
}
