/*
 * Shows one bus line on a map for tracking: it loads the line's stops for the chosen direction,
 * draws stop markers with special icons for the tracked start and end stops, and fetches route
 * traces for both directions while drawing only those that match the current direction. The data
 * loaded in initDataService (linea, stopLines) must be present before onDataLoaded draws it, and
 * initLocation calls onDataLoaded. Bus positions arrive through setBuses, and updateBusMarker then
 * moves a single bus marker and the camera. The firstFix flag stops the bus marker from being
 * placed before the stops are drawn.
 */
package app.map

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Point
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.core.AppLog
import app.core.TransitUtils
import app.map2.BitmapDescriptorProvider
import app.map2.LatLngBoundsWrapper
import app.map2.MarkerOptionsWrapper
import app.map2.MarkerWrapper
import app.net.EmtCoreClient
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.AbstractLocalizableActivity
import es.beldevo.emt.model.Autobus
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.Parada
import es.beldevo.emt.model.ParadaLinea
import es.beldevo.emt.model.Trazado
import java.sql.SQLException
import com.google.android.gms.location.LocationRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import maps.wrapper.CameraFactory
import maps.wrapper.MapWrapper
import org.galsaren.android.mapswrapper.model.LatLng

class MapTrackingManager(
    context: EmtApp,
    private val activity: AbstractLocalizableActivity,
    locationRequest: LocationRequest?,
    selectedLineaId: Long?,
    isOutbound: Boolean,
    private val startStopId: Long?,
    private val endStopId: Long?
) : MapScreenController(context, activity, locationRequest), Callback<List<Trazado>> {

    /**
     * Read with !! in onLocationReady, so it must be non-null by the time location is ready.
     */
    override var selectedLineaId: Long? = selectedLineaId
    override var linea: Linea? = null
    private var stopLines: List<ParadaLinea>? = null
    private var buses: List<Autobus>? = null
    private var busMarker: MarkerWrapper? = null
    /**
     * Set only in onDataLoaded; until then updateBusMarker draws no bus even when buses are known.
     */
    private var firstFix = false
    /**
     * True selects direction 1 and false direction 2 for stops, stop icons and traces.
     */
    private var outbound: Boolean = true

    init {
        outbound = isOutbound
        zoomLevel = 457
        initMap()
    }

    override fun initDataService() {
        super.initDataService()
        try {
            linea = dataService.findLineaByCod(this.selectedLineaId)
            // stopLines is the chosen direction and comp is the opposite one; mirrorFirstStops
            // takes ArrayList, so both results are cast and the data service must return ArrayList
            // instances.
            stopLines = dataService.findParadaLineas(linea?.codLinea, if (outbound) 1 else 2)
            val comp = dataService.findParadaLineas(linea?.codLinea, if (outbound) 2 else 1)
            TransitUtils.mirrorFirstStops(stopLines as ArrayList<ParadaLinea>, comp as ArrayList<ParadaLinea>)
        } catch (e: SQLException) {
            // Only SQLException is caught here; any field assigned before the failure keeps its
            // value and the rest stay null.
            AppLog.logErrorWithException(LOG_TAG_SHORT, "loadPreMapData", e)
        }
    }

    override fun loadPreferences() {
        super.loadPreferences()
        // Each layer is selected unless its stored flag, keyed by the layer's toString, is false;
        // a missing flag counts as true.
        if (prefs!!.getBoolean(layerParadas.toString(), true)) {
            selectedLayers.add(layerParadas)
        }
        if (prefs!!.getBoolean(routeIda.toString(), true)) {
            selectedLayers.add(routeIda)
        }
        if (prefs!!.getBoolean(routeVuelta.toString(), true)) {
            selectedLayers.add(routeVuelta)
        }
    }

    /**
     * The first and last stops get a marker only when they are the start or end stop, while every
     * inner stop gets one. If a stop equals both startStopId and endStopId, the start icon wins
     * because it is matched first. A null or empty list throws inside the try and is logged, so
     * nothing is drawn.
     */
    private fun drawStopLines(paradasLinea: List<ParadaLinea>?, sentido: Int) {
        val icono = if (sentido == 1) R.drawable.ico_parada_ida else R.drawable.ico_parada_vuelta
        try {
            val firstStop = paradasLinea!![0].parada!!
            when (firstStop.codParada) {
                startStopId -> addStopMarker(firstStop, R.drawable.ico_inicio_seguimiento)
                endStopId -> addStopMarker(firstStop, R.drawable.ico_final_seguimiento)
            }

            // Resto de paradas
            for (i in 1 until paradasLinea.size - 1) {
                val stop = paradasLinea[i].parada!!
                when (stop.codParada) {
                    startStopId   -> addStopMarker(stop, R.drawable.ico_inicio_seguimiento)
                    endStopId -> addStopMarker(stop, R.drawable.ico_final_seguimiento)
                    else -> addStopMarker(stop, icono)
                }
            }

            // Última parada
            val lastStop = paradasLinea[paradasLinea.size - 1].parada!!
            when (lastStop.codParada) {
                startStopId -> addStopMarker(lastStop, R.drawable.ico_inicio_seguimiento)
                endStopId -> addStopMarker(lastStop, R.drawable.ico_final_seguimiento)
            }

        } catch (e: Exception) {
            AppLog.logErrorWithException(LOG_TAG_SHORT, "dibujarParadasLinea", e)
        }
    }

    /**
     * One thirteenth of the display width in pixels, used as bounds padding; a 1080 px wide screen
     * gives 83.
     */
    private fun getScreenSlice(): Int {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x / 13
    }

    override fun onDataLoaded() {
        super.onDataLoaded()
        // Draws stops before setting firstFix, so the bus marker is added after the stop markers.
        drawStopLines(stopLines, if (outbound) 1 else 2)
        firstFix = true
        updateBusMarker(false)
    }

    override fun onLocationReady() {
        super.onLocationReady()
        val client = EmtCoreClient(activity)
        // Both directions are requested; onResponse discards the one that does not match outbound.
        client.getTrazadosAsync(selectedLineaId!!, 1, this)
        client.getTrazadosAsync(selectedLineaId!!, 2, this)
    }

    override fun initLocation() {
        super.initLocation()
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map?.isMyLocationEnabled = true
        }
        // Solo se consume el click sobre el marcador del autobus
        map?.setOnMarkerClickListener(object : MapWrapper.OnMarkerClickListener {
            override fun onMarkerClick(marker: MarkerWrapper): Boolean {
                // Returning true consumes clicks only on the bus marker; clicks on stop markers
                // return false and go to the map's default handling.
                return marker == busMarker
            }
        })
        animateToPosition(LatLng(36.717542, -4.4232))
        // Draws the loaded stops and the bus once location setup has finished.
        onDataLoaded()
    }

    @Throws(SQLException::class)
    fun addStopMarker(parada: Parada, icon: Int) {
        // Latitude and longitude must be non-null; the position is added to positions even when
        // map is null, but a marker is only created when a map exists.
        val pos = LatLng(parada.latitud!!, parada.longitud!!)
        if (map != null) {
            val lineas = ArrayList<Linea>()
            for (pl in parada.paradasLinea) {
                lineas.add(pl.linea!!)
            }
            // The title puts the stop code and name on two lines, and the snippet joins every line
            // that serves the stop.
            val marker = map!!.addMarker(
                    MarkerOptionsWrapper()
                            .position(pos)
                            .title("${parada.codParada}\n${parada.nombreParada}")
                            .icon(BitmapDescriptorProvider.createDescriptor(icon))
                            .snippet(TransitUtils.joinLineas(lineas))
            )
            stopMarkers!!.add(marker)
        }
        positions.add(pos)
    }

    /**
     * Uses only the first bus in buses. A new marker always zooms to 16.5; an existing one zooms
     * to 16.5 when the camera is not moving, and otherwise only pans so the user's zoom is kept.
     */
    fun updateBusMarker(drag: Boolean) {
        val stopped = !isCameraMoving
        // si ha cambiado la posición del autobus,
        // hay que mover el marcador y centrar el mapa en el autobus
        if (buses?.isNotEmpty() == true) {
            if (firstFix) {
                val bus = buses!![0]
                val newPos = LatLng(bus.latitud!!.toDouble(), bus.longitud!!.toDouble())
                if (busMarker == null) {
                    // No existe el marcador del bus, lo creamos
                    busMarker = map!!.addMarker(
                            MarkerOptionsWrapper()
                                    .position(newPos)
                                    .icon(BitmapDescriptorProvider.createDescriptor(R.drawable.ico_bus_mapa))
                                    .zIndex(10.0f)
                                    .title("")
                    )
                    // zIndex 10 draws the bus above markers with a lower zIndex, such as the stop
                    // markers, which set none.
                    map!!.animateCamera(CameraFactory.newLatLngZoom(newPos, 16.5f), SHORT_DURATION_MS, null)
                } else {
                    // Existe el marcador, lo movemos y centramos el mapa en el autobus
                    busMarker!!.setPosition(newPos)
                    busMarker!!.isVisible = true
                    if (stopped) {
                        map!!.animateCamera(CameraFactory.newLatLngZoom(newPos, 16.5f), SHORT_DURATION_MS, null)
                    } else {
                        map!!.animateCamera(CameraFactory.newLatLng(newPos), SHORT_DURATION_MS, null)
                    }
                }
            }
        }
        // No hay datos del autobus, se oculta el marcador si lo hubiese
        else {
            // The marker is hidden rather than removed, so it is reused when bus data returns.
            if (busMarker != null) busMarker!!.isVisible = false
            // When drag is true, the camera fits all of stopLines, which must be non-null, with
            // getScreenSlice as padding.
            if (drag) {
                val bounds = LatLngBoundsWrapper.LatLngBoundsBuilder()
                for (pl in stopLines!!) {
                    bounds.include(LatLng(pl.parada!!.latitud!!, pl.parada!!.longitud!!))
                }
                map!!.animateCamera(CameraFactory.newLatLngBounds(bounds.build(), getScreenSlice()), SHORT_DURATION_MS, null)
            }
        }
    }

    override fun onResponse(call: Call<List<Trazado>>, response: Response<List<Trazado>>) {
        // The direction of the response is taken from the sentido of its first trace. The padding
        // truncates density before scaling, so a density of 2.75 gives 2 × DEFAULT_PADDING.
        if (!(response.body() as Collection<*>?).isNullOrEmpty()) {
            if (outbound) {
                val trazado = (response.body()!! as List<*>)[0] as Trazado
                if (trazado.sentido == 1) {
                    @Suppress("UNCHECKED_CAST")
                    drawTrazados(response.body()!! as List<Trazado>, 1, activity.resources.displayMetrics.density.toInt() * DEFAULT_PADDING)
                }
            } else if (response.body()!![0].sentido == 2) {
                @Suppress("UNCHECKED_CAST")
                drawTrazados(response.body()!! as List<Trazado>, 2, activity.resources.displayMetrics.density.toInt() * DEFAULT_PADDING)
            }
        }
    }

    fun setBuses(buses: List<Autobus>?) {
        // Only stores the list; nothing moves until updateBusMarker is called.
        this.buses = buses
    }

    override fun setupMapTypeButton() {
        super.setupMapTypeButton()
        val ivCentrarBus = activity.findViewById<ImageView?>(R.id.ivCentrarEnBus)

        ivCentrarBus?.setOnClickListener {
            // Clearing isCameraMoving makes updateBusMarker zoom to the bus at 16.5 instead of
            // only panning.
            isCameraMoving = false
            updateBusMarker(false)
        }
    }

    override fun onFailure(call: Call<List<Trazado>>, t: Throwable) {
        // The failure is only logged, so that direction's trace stays undrawn.
        AppLog.logError(LOG_TAG_SHORT, "CallBack.onFailure", "Error: ${t.message}")
    }

    override val prefsName: String = "PrefsMapaSeguimiento"

    companion object {
        private const val LOG_TAG_SHORT: String = "GestorMapaSeguimiento"
    }
}
