/*
 * Drives the map screen for a single bus line: it loads the line and its stop lists for direction
 * 1 and direction 2 from the local data service, requests route shapes and live buses over the
 * network, and draws stops, routes and buses for the chosen direction. The direction choice lives
 * in showOutbound and showReturn, which the three direction buttons set and store in prefs under
 * "ida_vuelta_ambas" as 0, 1 or 2. All drawing goes through onDataLoaded, which updateLayers calls
 * after clearing the map and which the route callback calls after each response. initDataService
 * must set linea before onSetupComplete, getLineId or the radar button run, because each of them
 * dereferences linea with !!. Each stop location is added to positions, which
 * moveToCurrentLocation uses to frame the camera.
 */
package app.map

import android.content.Intent
import android.content.SharedPreferences.Editor
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.view.Display
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.core.AppLog
import app.core.TransitUtils
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import app.map2.BitmapDescriptorProvider
import app.map2.CameraPositionWrapper
import app.map2.LatLngBoundsWrapper
import app.map2.MarkerOptionsWrapper
import app.net.EmtCoreClient
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.LocalizadorActivity
import es.beldevo.emt.activities.RadarActivity
import es.beldevo.emt.model.Autobus
import es.beldevo.emt.model.Parada
import es.beldevo.emt.model.ParadaLinea
import es.beldevo.emt.model.Trazado
import com.google.android.gms.location.LocationRequest
import java.sql.SQLException
import maps.wrapper.CameraFactory
import maps.wrapper.MapWrapper
import org.galsaren.android.mapswrapper.model.LatLng
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Controller class for managing the display and interaction with
 * las vistas de mapa de líneas (selector de dirección Ida/Vuelta/Ambas,
 * autobuses en tiempo real, etc.).
 */
class LineMapManager(context: EmtApp, activity: LocalizadorActivity, mLocationRequest: LocationRequest, selectedLineaId: Long?) :
    MapScreenController(context, activity, mLocationRequest) {
    /**
     * Typed as LocalizadorActivity rather than a plain Activity, so that themeResId and
     * reconfigureToolBar can be reached.
     */
    private val activity: LocalizadorActivity
    /**
     * showOutbound and showReturn are only changed as a pair: outbound gives (true, false), return
     * gives (false, true), and both gives (true, true). They filter the stops, routes and buses
     * that get drawn.
     */
    private var showOutbound: Boolean = true
    private var showReturn: Boolean = false
    /**
     * Null means not yet computed. It is filled from isLineaValid(linea) by whichever of
     * onSetupComplete or drawBuses runs first. When true, the direction header is hidden and buses
     * are drawn without filtering by sentido.
     */
    private var singleDirection: Boolean? = null
    /**
     * Both stop lists are replaced in initDataService by copies that mirrorFirstStops has
     * processed, but only when both directions loaded.
     */
    private var outboundStops: MutableList<ParadaLinea>? = null
    private var returnStops: MutableList<ParadaLinea>? = null
    /**
     * Filled by trazadosCallback. Which field receives a response depends on the sentido of that
     * response's first element, not on which request was sent.
     */
    private var outboundRoutes: List<Trazado>? = null
    private var returnRoutes: List<Trazado>? = null
    /**
     * The last bus list received. It is drawn only at the next onDataLoaded, because the bus
     * callback does not redraw.
     */
    private var buses: List<Autobus>? = null
    /**
     * All six direction icons are loaded in onSetupComplete before any set*Selected call reads
     * them. Until then they are null.
     */
    private var iconIdaOn: Drawable? = null
    private var iconIdaOff: Drawable? = null
    private var iconVueltaOn: Drawable? = null
    private var iconVueltaOff: Drawable? = null
    private var iconAmbasOn: Drawable? = null
    private var iconAmbasOff: Drawable? = null
    /**
     * Stays at 50 until computeMarkerSize runs in init. It is then used as the padding passed to
     * newLatLngBounds.
     */
    private var markerSize: Int = 50

    // Callback compartido por las peticiones de trazados de ida y de vuelta
    private var trazadosCallback: Callback<List<Trazado>> = object : Callback<List<Trazado>> {
        // A failure is only logged, so that direction keeps whatever route list it had before,
        // possibly null.
        override fun onFailure(call: Call<List<Trazado>>, t: Throwable) {
            AppLog.logError("GestorMapaLinea", "CallBack.onFailure", "Error: ${t.message}")
        }

        // A null or empty body is ignored completely: nothing is stored and no redraw happens.
        override fun onResponse(call: Call<List<Trazado>>, response: Response<List<Trazado>>) {
            val trazados = response.body()
            if ((trazados != null) && !trazados.isEmpty()) {
                // One callback serves both route requests, so the direction is read from the data.
                // A sentido of 1 means outbound, and any other value means return.
                if (trazados.get(0).sentido == 1) outboundRoutes =
                    response.body()
                else returnRoutes = response.body()

                // Each non-empty response schedules its own redraw and camera framing 100 ms
                // later. This is posted on the looper of the thread running the callback.
                Handler().postDelayed({
                    onDataLoaded()
                    moveToCurrentLocation()
                }, 100)
            }
        }
    }

    private var busesCallback: Callback<List<Autobus>> = object : Callback<List<Autobus>> {
        override fun onFailure(call: Call<List<Autobus>>, t: Throwable) {
            AppLog.logError("GestorMapaLinea", "CallBack.onFailure", "Error: ${t.message}")
        }

        // The body is stored as is, and a null body means no buses are drawn. onBusesUpdated is
        // empty, so new buses appear on the map only at the next redraw.
        override fun onResponse(call: Call<List<Autobus>>, response: Response<List<Autobus>>) {
            setBuses(response.body())
            onBusesUpdated()
        }
    }

    init {
        this.activity = activity
        this.selectedLineaId = selectedLineaId
        zoomLevel = 456
        // computeMarkerSize runs after initMap, so anything initMap triggers that reads markerSize
        // still sees the default 50.
        initMap()
        computeMarkerSize()
    }

    private fun computeMarkerSize() {
        val display: Display = activity.getWindowManager().getDefaultDisplay()
        val size = Point()
        display.getSize(size)
        // The size is one thirteenth of the screen width in pixels, using integer division. For
        // example, a width of 1080 gives 83.
        markerSize = size.x / 13
    }

    /**
     * Unless the line has a single direction, only buses whose sentido matches are drawn. For
     * example, buses with sentido 1, 2, 2 and sentido=2 gives two markers. The markers are not
     * kept in any list, so only map.clear() removes them.
     */
    private fun drawBusMarkers(buses: List<Autobus>?, singleDirection: Boolean, sentido: Int) {
        if ((buses != null)) {
            val busesOfDirection: List<Autobus>
            // si la linea solo tiene un sentido, mostrar todos los buses
            if (singleDirection) busesOfDirection = buses
            else {
                val filtered = ArrayList<Autobus>()
                for (b in buses) {
                    if (b.sentido == sentido) filtered.add(b)
                }
                busesOfDirection = filtered
            }

            for (b in busesOfDirection) {
                // A bus with a null latitude or longitude throws here, and the remaining buses are
                // not drawn.
                val lat: Double = b.latitud!!.toDouble()
                val lon: Double = b.longitud!!.toDouble()
                val pos: LatLng = LatLng(lat, lon)
                val busOptions: MarkerOptionsWrapper = MarkerOptionsWrapper()
                    .title("")
                    .position(pos)
                    .icon(
                        BitmapDescriptorProvider.createDescriptor(R.drawable.ico_bus_mapa),
                    )
                map!!.addMarker(busOptions)
            }
        }
    }

    private fun drawStops() {
        if (showOutbound) {
            drawStopSequence(outboundStops, 1)
        }
        if (showReturn) {
            drawStopSequence(returnStops, 2)
        }
    }

    /**
     * The first and last stops use the terminus icon and the stops between them use the
     * direction's colour. For a one-element list, the loop over 1 until 0 runs nothing and index 0
     * is drawn twice, once as origin and once as destination.
     */
    private fun drawStopSequence(lineas: MutableList<ParadaLinea>?, sentido: Int) {
        val colorOrdinario = if (sentido == 1) R.drawable.ico_parada_ida else R.drawable.ico_parada_vuelta
        try {
            // origen
            var paradaLinea: ParadaLinea = lineas!!.get(0)
            // The layerParadas flag only controls marker visibility. Hidden stops are still added
            // to positions by addStopMarker.
            addStopMarker(paradaLinea.parada, R.drawable.ico_parada_extr, selectedLayers.contains(MapScreenController.layerParadas))

            // intermedios
            for (i in 1 until lineas.size - 1) {
                paradaLinea = lineas.get(i)
                addStopMarker(paradaLinea.parada, colorOrdinario, selectedLayers.contains(MapScreenController.layerParadas))
            }

            // destino
            paradaLinea = lineas[lineas.size - 1]
            addStopMarker(paradaLinea.parada, R.drawable.ico_parada_extr, selectedLayers.contains(MapScreenController.layerParadas))
        } catch (e: Exception) {
            AppLog.logException("GestorMapaLinea", e)
        }
    }

    private fun drawRoutes() {
        // Route shapes depend on the routeVuelta layer flag, which onDataLoaded also checks before
        // calling this.
        if (selectedLayers.contains(MapScreenController.routeVuelta)) {
            if (showOutbound) drawTrazados(this.outboundRoutes, 1)
            if (showReturn) drawTrazados(this.returnRoutes, 2)
        }
    }

    /**
     * Legacy method to load the direction icons using Android Context
     *
     * @see loadIconsThemed
     */
    private fun loadIconsLegacy() {
        // Used below API 22. The drawables come straight from resources and ignore the activity
        // theme.
        iconIdaOn = ContextCompat.getDrawable(activity, R.drawable.ico_ida_on)
        iconIdaOff = ContextCompat.getDrawable(activity, R.drawable.ico_ida_off)
        iconVueltaOn = ContextCompat.getDrawable(activity, R.drawable.ico_vuelta_on)
        iconVueltaOff = ContextCompat.getDrawable(activity, R.drawable.ico_vuelta_off)
        iconAmbasOn = ContextCompat.getDrawable(activity, R.drawable.ico_ambas_on)
        iconAmbasOff = ContextCompat.getDrawable(activity, R.drawable.ico_ambas_off)
    }

    /**
     * Each icon is resolved from a theme attribute against activity.themeResId, so the icons
     * follow the current theme.
     */
    private fun loadIconsThemed() {
        val helper: ThemeHelper = ThemeHelper.getInstance()
        iconIdaOn = helper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableLineLocatorDirectionGoOn,
        )
        iconIdaOff = helper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableLineLocatorDirectionGoOff,
        )
        iconVueltaOn = helper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableLineLocatorDirectionBackOn,
        )
        iconVueltaOff = helper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableLineLocatorDirectionBackOff,
        )
        iconAmbasOn = helper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableLineLocatorBothDirectionsOn,
        )
        iconAmbasOff = helper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableLineLocatorBothDirectionsOff,
        )
    }

    /**
     * Sets the ambas (both) button state to be selected, and the other states accordingly
     *
     * @param buttonIda    Outbound button
     * @param buttonVuelta Return button
     * @param buttonAmbos  Both button
     */
    private fun setBothSelected(buttonIda: Button, buttonVuelta: Button, buttonAmbos: Button) {
        buttonIda.setCompoundDrawablesWithIntrinsicBounds(null, iconIdaOff, null, null)
        buttonVuelta.setCompoundDrawablesWithIntrinsicBounds(null, iconVueltaOff, null, null)
        buttonAmbos.setCompoundDrawablesWithIntrinsicBounds(null, iconAmbasOn, null, null)
        showReturn = true
        // showOutbound copies showReturn, which was set to true just above, so both directions end
        // up shown.
        showOutbound = showReturn
    }

    /**
     * Sets the vuelta (return) button state to be selected, and the other states accordingly
     *
     * @param buttonIda    Outbound button
     * @param buttonVuelta Return button
     * @param buttonAmbos  Both button
     */
    private fun setReturnSelected(buttonIda: Button, buttonVuelta: Button, buttonAmbos: Button) {
        buttonIda.setCompoundDrawablesWithIntrinsicBounds(null, iconIdaOff, null, null)
        buttonVuelta.setCompoundDrawablesWithIntrinsicBounds(null, iconVueltaOn, null, null)
        buttonAmbos.setCompoundDrawablesWithIntrinsicBounds(null, iconAmbasOff, null, null)
        showReturn = true
        // Return-only mode: showOutbound ends up false because it is the negation of showReturn.
        showOutbound = !showReturn
    }

    /**
     * Sets the ida (outbound) button state to be selected, and the other states accordingly
     *
     * @param buttonIda    Outbound button
     * @param buttonVuelta Return button
     * @param buttonAmbos  Both button
     */
    private fun setOutboundSelected(buttonIda: Button, buttonVuelta: Button, buttonAmbos: Button) {
        buttonIda.setCompoundDrawablesWithIntrinsicBounds(null, iconIdaOn, null, null)
        buttonVuelta.setCompoundDrawablesWithIntrinsicBounds(null, iconVueltaOff, null, null)
        buttonAmbos.setCompoundDrawablesWithIntrinsicBounds(null, iconAmbasOff, null, null)
        showOutbound = true
        // Outbound-only mode: showReturn ends up false because it is the negation of showOutbound.
        showReturn = !showOutbound
    }

    /**
     * The stop and both of its coordinates must be non-null, or this throws before anything is
     * recorded.
     */
    @Throws(SQLException::class)
    fun addStopMarker(parada: Parada?, icon: Int, visible: Boolean) {
        val stopLocation: LatLng = LatLng(parada!!.latitud!!, parada.longitud!!)
        // The position is recorded even when the marker is hidden or the map is not ready, so
        // camera framing always covers every stop drawn.
        positions.add(stopLocation)

        if ((map != null) && visible) {
            val stopOptions: MarkerOptionsWrapper = MarkerOptionsWrapper()
                .position(stopLocation)
                .title(parada.codParada.toString() + "#")
                .icon(
                    BitmapDescriptorProvider.createDescriptor(icon),
                )

            // stopMarkers must already be initialised by the base controller, or this throws.
            stopMarkers!!.add(map!!.addMarker(stopOptions))
        }
    }

    /**
     * Throws if linea is still null, for example when the lookup in initDataService failed.
     */
    fun getLineId(): Long {
        return linea?.codLinea!!
    }

    /**
     * Shows the line header, sets the toolbar title to the line label, loads the icons, and wires
     * the direction, layer and radar buttons.
     */
    override fun onSetupComplete() {
        super.onSetupComplete()
        activity.findViewById<RelativeLayout?>(R.id.rlCabeceraLinea)!!.visibility = View.VISIBLE
        activity.reconfigureToolBar(
            null,
            String.format(
                "%s %s",
                activity.getString(R.string.linea),
                linea!!.userCodLinea,
            ),
        )

        // API 22 (LOLLIPOP_MR1) and above use themed icons. Older versions fall back to the plain
        // resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            loadIconsThemed()
        } else {
            loadIconsLegacy()
        }

        val buttonIda: Button = activity.findViewById(R.id.buttonIda)!!
        val buttonVuelta: Button = activity.findViewById(R.id.buttonVuelta)!!
        val buttonAmbas: Button = activity.findViewById(R.id.buttonAmbos)!!

        // The value is computed only once. drawBuses uses the same lazy check, so the two agree on
        // the value.
        if (singleDirection == null) singleDirection = super.isLineaValid(linea)

        if (!singleDirection!!) {
            // The stored choice is 0 for outbound, 1 for return and anything else for both. The
            // default is 0 when the key is missing.
            val capasSeleccionadas: Int = prefs!!.getInt("ida_vuelta_ambas", 0)

            when (capasSeleccionadas) {
                0 -> setOutboundSelected(buttonIda, buttonVuelta, buttonAmbas)
                1 -> setReturnSelected(buttonIda, buttonVuelta, buttonAmbas)
                else -> setBothSelected(buttonIda, buttonVuelta, buttonAmbas)
            }

            // Each button applies its state, saves its index synchronously with commit, and then
            // redraws through updateLayers, which clears the map first.
            buttonIda.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setOutboundSelected(buttonIda, buttonVuelta, buttonAmbas)
                    val prefsEditor: Editor = prefs!!.edit()
                    prefsEditor.putInt("ida_vuelta_ambas", 0)
                    prefsEditor.commit()
                    updateLayers()
                }
            })

            buttonVuelta.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setReturnSelected(buttonIda, buttonVuelta, buttonAmbas)
                    val prefsEditor: Editor = prefs!!.edit()
                    prefsEditor.putInt("ida_vuelta_ambas", 1)
                    prefsEditor.commit()
                    updateLayers()
                }
            })

            buttonAmbas.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setBothSelected(buttonIda, buttonVuelta, buttonAmbas)
                    val prefsEditor: Editor = prefs!!.edit()
                    prefsEditor.putInt("ida_vuelta_ambas", 2)
                    prefsEditor.commit()
                    updateLayers()
                }
            })
        } else {
            // Linea de un unico sentido
            // Activar ida
            showOutbound = true
            // A single-direction line is always shown as outbound only, whatever value is stored
            // in prefs.
            showReturn = !showOutbound
            val cabecera: View? = activity.findViewById<View?>(R.id.cabecera)
            // Ocultar botones de ida/vuelta si existe la cabecera
            if (cabecera != null) {
                cabecera.visibility = View.GONE
            }
        }

        // Botón para capas POI
        val imvCapasPOI: ImageView? = activity.findViewById<ImageView?>(R.id.ivCapasPoi)!!
        // The layer dialog is built once here and the same instance is shown on every tap.
        val selectorCapasPOI: AlertDialog = createLayerDialog(R.string.seleccione_capas_mapa, R.array.capas_mapa_linea)
        imvCapasPOI!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: android.view.View?) {
                selectorCapasPOI.show()
            }
        })

        // Botón para radar

        if (TransitUtils.hasBackCamera() && (app!!.location != null)) {
            val ivRadar: ImageView? = activity.findViewById<ImageView?>(R.id.ivRadar)!!
            ivRadar!!.visibility = View.VISIBLE
            ivRadar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: android.view.View?) {
                    // Counts stops of this line within the 0.01 × 0.01 window around the current
                    // location. A SQL error counts as 0, so the "no stops" message is shown
                    // instead.
                    val paradas: Int = try {
                        MapScreenController.dataService.countParadasCercanas(app!!.location?.latitude,
                            app!!.location!!.longitude, 0.01f, 0.01f, linea!!.codLinea.toString() + "")
                    } catch (e: SQLException) {
                        AppLog.logException("GestorMapaLinea", e)
                        0
                    }

                    if (paradas > 0) {
                        val intent: Intent = Intent(app, RadarActivity::class.java)
                        intent.putExtra("origen", 456)
                        intent.putExtra("cod_linea", linea!!.codLinea.toString() + "")
                        activity.startActivity(intent)
                    } else DialogHelper.getInstance()
                        .showMessage(activity, activity.getString(R.string.radar_no_disponible), activity.getString(R.string.no_hay_paradas))
                }
            })
        }
    }

    /**
     * Setter for currently shown buses
     *
     * @param buses List of buses to show, or null for no buses to be shown
     */
    fun setBuses(buses: List<Autobus>?) {
        // Only stores the list. Callers must trigger a redraw for the change to appear on the map.
        this.buses = buses
    }

    /**
     * Sends two route requests for sentido 1 and 2, which share trazadosCallback, and one live-bus
     * request. The responses can arrive in any order.
     */
    override fun onLocationReady() {
        super.onLocationReady()
        // llamada async de los trazados de la linea
        val client: EmtCoreClient = EmtCoreClient(activity)
        // The route requests use selectedLineaId, while the bus request uses linea.codLinea
        // through getLineId. Both must be present by this point.
        client.getTrazadosAsync(selectedLineaId!!, 1, trazadosCallback)
        client.getTrazadosAsync(selectedLineaId!!, 2, trazadosCallback)

        // llamada async de los autobuses en circulacion
        client.getBusesByLineaAsync(getLineId().toString(), busesCallback)
    }

    override fun initDataService() {
        super.initDataService()

        try {
            // Each lookup has its own handler, so a failure in one is logged and the next lookup
            // is still attempted.
            this.linea = MapScreenController.dataService.findLineaByCod(selectedLineaId)
        } catch (e: SQLException) {
            AppLog.logException("GestorMapaLinea", e)
        }

        try {
            outboundStops = MapScreenController.dataService.findParadaLineas(linea!!.codLinea, 1)
        } catch (e: SQLException) {
            AppLog.logException("GestorMapaLinea", e)
        }

        try {
            returnStops = MapScreenController.dataService.findParadaLineas(linea!!.codLinea, 2)
        } catch (e: SQLException) {
            AppLog.logException("GestorMapaLinea", e)
        }

        // Se sincronizan copias de las paradas de ida y de vuelta
        val outboundStopsUpdated: ArrayList<ParadaLinea>? = if ((outboundStops != null)) ArrayList<ParadaLinea>(outboundStops) else null
        val returnStopsUpdated: ArrayList<ParadaLinea>? = if ((returnStops != null)) ArrayList<ParadaLinea>(returnStops) else null
        if ((outboundStopsUpdated != null) && (returnStopsUpdated != null)) {
            TransitUtils.mirrorFirstStops(outboundStopsUpdated, returnStopsUpdated)
            outboundStops = outboundStopsUpdated
            returnStops = returnStopsUpdated
        }
    }


    /**
     * Every layer defaults to on. A stored false only skips adding it, so the layer keeps whatever
     * state the base controller gave it.
     */
    override fun loadPreferences() {
        super.loadPreferences()
        if (prefs!!.getBoolean(MapScreenController.Companion.layerParadas.toString(), true)) {
            layerChecked[MapScreenController.Companion.layerParadas] = true
            selectedLayers.add(MapScreenController.Companion.layerParadas)
        }
        if (prefs!!.getBoolean(MapScreenController.Companion.routeIda.toString(), true)) {
            layerChecked[MapScreenController.Companion.routeIda] = true
            selectedLayers.add(MapScreenController.Companion.routeIda)
        }
        if (prefs!!.getBoolean(MapScreenController.Companion.routeVuelta.toString(), true)) {
            layerChecked[MapScreenController.Companion.routeVuelta] = true
            selectedLayers.add(MapScreenController.Companion.routeVuelta)
        }
    }

    /**
     * Redraws everything from cached data after clearing all markers and shapes. No network
     * request is made.
     */
    override fun updateLayers() {
        this.map!!.clear()
        onDataLoaded()
    }

    /**
     * Frames every recorded stop position, and does nothing when there are none. The bounds are
     * fixed here and reused by the two listeners and the final animation.
     */
    override fun moveToCurrentLocation() {
        if (positions.isEmpty()) return
        val bounds: LatLngBoundsWrapper.LatLngBoundsBuilder = LatLngBoundsWrapper.LatLngBoundsBuilder()

        for (p in positions) {
            bounds.include(p)
        }

        if (map == null) return

        // Hacer zoom una unica vez cuando la cámara llegue a su posición
        map!!.setOnCameraIdleListener(object : MapWrapper.OnCameraIdleListener {
            private var centered = false

            // centered belongs to this listener instance, so the first idle after the listener is
            // registered animates once. Later idles are ignored until the next call replaces the
            // listener.
            override fun onCameraIdle(position: CameraPositionWrapper) {
                if (!centered) {
                    if (map != null) map!!.animateCamera(
                        CameraFactory.newLatLngBounds(bounds.build(), getMarkerSize()),
                        MapScreenController.animationDuration, null,
                    )
                    centered = true
                }
            }
        })

        val imvMiPosicion: ImageView = activity.findViewById(R.id.ivMiposicion)!!
        // With fine location permission, the button re-frames all stops instead of the user's
        // location. Without the permission, the button is hidden.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Boton para centrar todas las paradas
            imvMiPosicion.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if ((app!!.location != null) && (app!!.location != null)) {
                        map!!.animateCamera(
                            CameraFactory.newLatLngBounds(bounds.build(), markerSize),
                            MapScreenController.animationDuration, null,
                        )
                    }
                }
            })
        } else imvMiPosicion.visibility = View.GONE

        // hacer zoom a todas las paradas
        if (map != null) map!!.animateCamera(
            CameraFactory.newLatLngBounds(bounds.build(), markerSize),
            MapScreenController.animationDuration, null,
        )
    }

    fun getMarkerSize(): Int {
        return markerSize
    }

    /**
     * An empty hook called after every bus response. Overriding or filling it is the way to react
     * to new buses.
     */
    fun onBusesUpdated() {
    }

    /**
     * The single drawing path: base layers first, then stops, then routes if the routeVuelta layer
     * is on, then buses. It draws on top of the map without clearing it.
     */
    override fun onDataLoaded() {
        super.onDataLoaded()
        drawStops()
        if (selectedLayers.contains(MapScreenController.Companion.routeVuelta)) {
            drawRoutes()
        }
        drawBuses()
    }

    /**
     * Buses depend on the routeIda layer. For example, with both directions shown and
     * singleDirection false, a bus with sentido 2 is drawn only by the second call.
     */
    private fun drawBuses() {
        if (singleDirection == null) singleDirection = super.isLineaValid(linea)

        if (selectedLayers.contains(MapScreenController.Companion.routeIda)) {
            if (showOutbound) drawBusMarkers(buses, singleDirection!!, 1)
            if (showReturn) drawBusMarkers(buses, singleDirection!!, 2)
        }
    }

    /**
     * Gives the base controller a preferences name specific to this line map screen.
     */
    override val prefsName: String get() {
        return "PrefsMapaLinea"
    }

    companion object
}
