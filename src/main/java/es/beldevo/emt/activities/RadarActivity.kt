/*
 * An augmented-reality radar screen that shows stop markers, either unfiltered around the current
 * position or narrowed to one stop or one line, depending on the "origen" extra. onCreate reads
 * that filter and builds the vertical toast view. onStart takes the repository from the
 * application, wraps it in a RadarMarkerSource and loads markers if a location is already known.
 * Location changes and manual refreshes then go through loadMarkers, which queries the source,
 * moves the view to a chosen marker's location and hands the built markers on. Tapping a marker
 * opens the information screen for the stop named by the marker and closes this one.
 */
package es.beldevo.emt.activities

import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import app.core.AppLog
import app.database.TransitRepository
import app.radar.ArMarker
import es.beldevo.emt.EmtApp
import es.beldevo.emt.ar.AugmentedReality
import es.beldevo.emt.ar.widget.VerticalTextView
import java.sql.SQLException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import markers.MarkerRepository
import markers.RadarMarkerSource

class RadarActivity : AugmentedReality() {

    private val locale: String = Locale.getDefault().language
    private var repository: TransitRepository? = null
    private var radarSource: RadarMarkerSource? = null
    /**
     * Value of the "origen" extra; 123 when absent, which matches neither filter code and so
     * selects the plain radius search.
     */
    private var origin: Int? = null

    /**
     * The code filter, either the line code or the stop code
     */
    private var codeFilter: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as EmtApp
        origin = intent.getIntExtra("origen", 123)

        // Origin 789 filters by stop code, 456 by line code
        when (origin) {
            789 -> codeFilter = intent.getStringExtra("cod_parada")
            456 -> codeFilter = intent.getStringExtra("cod_linea")
            else -> Unit
        }

        toastView = VerticalTextView(applicationContext)
        // toastView is held in the companion object, so every instance shares it and each onCreate
        // replaces the previous view.
        with(toastView!!) {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            setBackgroundResource(android.R.drawable.toast_frame)
            setTextAppearance(applicationContext, android.R.style.TextAppearance_Small)

            val shadowSize = 2.75f
            val x = 0f
            val y = 0f
            val shadowColor = Color.parseColor("#BB000000")

            setShadowLayer(shadowSize, x, y, shadowColor)
        }
    }

    /**
     * Latitude and longitude come from the application's stored location, while only the altitude
     * is taken from the fix passed in.
     */
    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        loadMarkers(
            source = radarSource,
            lat = app?.location?.latitude!!,
            lon = app?.location?.longitude!!,
            alt = location.altitude
        )
    }

    override fun onStart() {
        super.onStart()
        repository = app?.getOrInitDataService()
        // loadMarkers needs this source; while it is null, loadMarkers skips the query and passes
        // null markers to updateMarkers.
        radarSource = RadarMarkerSource(resources, repository!!)

        // The initial load runs only once the application holds a location, and any exception it
        // throws is logged so onStart still completes.
        app?.location?.let {
            try {
                loadMarkers(
                    source = radarSource,
                    lat = app?.location?.latitude!!,
                    lon = app?.location?.longitude!!,
                    alt = it.altitude
                )
            } catch (e: java.lang.Exception) {
                AppLog.logException("RadarActivity", e)
            }
        }
    }

    override fun onMarkerClick(marker: ArMarker) {
        Log.i("RadarActivity", "marker.getName(): ${marker.name}")

        try {
            // The marker name is treated as a stop code; a null name puts a null "paradaActiva"
            // extra.
            val informationActivity = Intent(app, InformacionParadaActivity::class.java).apply {
                // codParada == marker.name
                val paradaActiva = marker.name?.let { codParada ->
                    app?.getOrInitDataService()?.findParadaByCod(codParada)
                }

                putExtra("paradaActiva", paradaActiva)
            }

            startActivity(informationActivity)
            // This radar screen closes once the information screen has been started.
            finish()

        } catch (e: SQLException) {
            AppLog.logException("RadarActivity", e)
        }
    }

    override fun refreshMarkers() {
        // A manual refresh uses the last fix, altitude included.
        if (app?.location != null) {
            loadMarkers(
                source = radarSource,
                lat = app?.location?.latitude!!,
                lon = app?.location?.longitude!!,
                alt = app?.location?.altitude!!
            )
        }
    }

    private fun loadMarkers(source: RadarMarkerSource?, lat: Double, lon: Double, alt: Double) {
        var markers: List<ArMarker>? = null

        // Filter the markers
        if (source != null) {
            try {
                // Stop filter 789 looks markers up by stop code and altitude only and centres on
                // the first result. Line filter 456 and the unfiltered case search within
                // MarkerRepository.radius() of lat/lon and centre on the last result.
                when (origin) {
                    789 -> {
                        markers = codeFilter?.let { source.findMarkersByParada(codParada = it, altitude = alt, language = locale) }
                        if (markers!!.isNotEmpty()) {
                            updateLocation(markers[0].location)
                        }
                    }

                    456 -> {
                        markers = codeFilter?.let {
                            source.findMarkersByLinea(
                                latitude = lat,
                                longitude = lon,
                                altitude = alt,
                                radius = MarkerRepository.radius(),
                                language = locale,
                                codLinea = it
                            )
                        }
                        if (markers!!.isNotEmpty()) {
                            updateLocation(markers.last().location)
                        }
                    }

                    else -> {
                        markers = source.findMarkers(
                            latitude = lat,
                            longitude = lon,
                            altitude = alt,
                            radius = MarkerRepository.radius(),
                            language = locale
                        )
                        if (markers.isNotEmpty()) {
                            updateLocation(markers.last().location)
                        }
                    }
                }
            } catch (exception: NullPointerException) {
                // This also catches a null codeFilter under 789 or 456, where markers stays null
                // and the !! throws. The method then returns before updateMarkers and the refresh.
                AppLog.logException("RadarActivity", exception)
                return
            }
        }

        // With no source, markers is still null at this point and is passed through as is.
        updateMarkers(MarkerRepository.buildMarkers(location = app?.location, markers = markers))

        // Calls the base refreshMarkers because this class's override calls loadMarkers, so
        // calling the override here would recurse without end.
        super.refreshMarkers()
    }

    companion object {
        private val radarCache = ConcurrentHashMap<String, RadarMarkerSource>()
        private var toastView: VerticalTextView? = null
    }
}
