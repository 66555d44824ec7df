/*
 * Builds and manages the map of an Android transit screen: it sets up the map, draws stop,
 * sales-point and bike-station markers in toggleable layers, draws route polylines, and moves the
 * camera. The expected order is initMap, then the asynchronous onMapReady, which stores the map,
 * applies the saved map type and calls initLocation. Layer choices flow from the layer dialog into
 * selectedLayers and SharedPreferences, and updateLayers then shows, hides or lazily creates each
 * layer's markers from the data lists held in the fields. Every marker position is also appended
 * to positions, and the companion holds a repository shared by all instances.
 */
package app.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.RequiresPermission
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import app.connection.ApiClientWrapper
import app.connection.ServiceAvailability
import app.core.AppLog
import app.core.TransitUtils
import app.database.TransitRepository
import app.dialogs.DialogHelper
import app.map2.BitmapDescriptorProvider
import app.map2.CameraPositionWrapper
import app.map2.MarkerOptionsWrapper
import app.map2.MarkerWrapper
import app.map2.PolylineBuilder

import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.AbstractLocalizableActivity
import es.beldevo.emt.model.EstacionBicicletas
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.Parada
import es.beldevo.emt.model.PuntoVenta
import es.beldevo.emt.model.Trazado

import com.google.android.gms.location.LocationRequest

import java.sql.SQLException

import maps.wrapper.CameraFactory
import maps.wrapper.MapReadyCallback
import maps.wrapper.MapWrapper

import org.galsaren.android.mapswrapper.SupportMapFragment
import org.galsaren.android.mapswrapper.model.LatLng

/**
 * Base controller for map screens.
 */
abstract class MapScreenController internal constructor(
    val app: EmtApp?,
    private val activity: AbstractLocalizableActivity?,
    private val mapLoader: LocationRequest?
) : MapReadyCallback, LocationListener, MapPrefsProvider, MapWrapper.OnCameraMoveStartedListener {
    /**
     * Id of the line the screen is showing; nothing in this class reads it, so subclasses may
     * override it.
     */
    open var selectedLineaId: Long? = null
    protected open var linea: Linea? = null
    /**
     * When set, drawStops adds an extra marker for this stop with its info window opened.
     */
    protected var selectedParada: Parada? = null
    protected var paradaId: Long? = null
    /**
     * Set to true by onCameraMoveStarted on a user gesture; nothing in this class resets it.
     */
    protected var isCameraMoving = false
    /**
     * Opened by loadPreferences; the layer and map-type handlers dereference it with !!, so they
     * must not run before that.
     */
    var prefs: SharedPreferences? = null
        private set

    /**
     * Layer numbers currently switched on; updateLayers consults it to decide which marker lists
     * to show.
     */
    val selectedLayers: MutableList<Int> = ArrayList()

    // Checked state of the items in the layer dialog
    val layerChecked = BooleanArray(3)

    // Markers of the different layers
    val stopMarkers: MutableList<MarkerWrapper> = ArrayList()
    /**
     * Sales-point markers of the general layer; empty means the layer has not been drawn yet.
     */
    private val generalMarkers: MutableList<MarkerWrapper> = ArrayList()
    /**
     * Sales-point markers of the poste layer; empty means the layer has not been drawn yet.
     */
    private val posteMarkers: MutableList<MarkerWrapper> = ArrayList()
    /**
     * Bike-station markers; empty means the layer has not been drawn yet.
     */
    private val bikeMarkers: MutableList<MarkerWrapper> = ArrayList()
    /**
     * Every marker position added by any draw method, across all layers; no method here removes
     * entries.
     */
    val positions: MutableList<LatLng> = ArrayList()
    /**
     * Passed as the zoom argument when a layer is lazily loaded, so it picks the drawing path in
     * loadStops and loadBikes.
     */
    var zoomLevel = 0
    /**
     * Data sources for lazy layer creation in the update*Layer methods; a null list draws nothing.
     */
    var paradas: List<Parada>? = null
    var puntosGeneral: List<PuntoVenta>? = null
    var puntosPoste: List<PuntoVenta>? = null
    var estaciones: List<EstacionBicicletas>? = null

    /**
     * Assigned only in onMapReady; most draw methods dereference it with !!, so they must run
     * after the map is ready.
     */
    var map: MapWrapper? = null
        private set
    /**
     * Created lazily by connectLocationClient and reused on later calls.
     */
    private var locationClient: ApiClientWrapper? = null

    /**
     * Defaults to 1 and is replaced by loadPreferences; onMapReady applies it, so preferences must
     * load first for the saved type to show.
     */
    private var mapType = 1

    /**
     * The activity is dereferenced here, so construction fails if it is null despite the nullable
     * parameter type.
     */
    init {
        screenHeight = activity!!.resources.displayMetrics.heightPixels
        screenWidth = activity!!.resources.displayMetrics.widthPixels
    }

    /**
     * Keeps the in-memory selection and the stored preference in step: the dialog item position i
     * is both the layer number and the preference key.
     */
    private fun onLayerChecked(di: DialogInterface, i: Int, z: Boolean) {
        if (z) {
            selectedLayers.add(i)
            val editor = prefs!!.edit()
            editor.putBoolean(i.toString(), true)
            editor.commit()
        } else if (selectedLayers.contains(i)) {
            // Boxing to Integer makes remove delete the value i rather than the element at index
            // i.
            selectedLayers.remove(Integer.valueOf(i))
            val editor = prefs!!.edit()
            editor.putBoolean(i.toString(), false)
            editor.commit()
        }
    }

    /**
     * Marker visibility is refreshed only once, when the dialog closes, not on every checkbox
     * click.
     */
    private fun onLayerDialogDismissed(di: DialogInterface) {
        updateLayers()
    }

    /**
     * Draw bike stations
     */
    private fun drawBikeStations(bicicletas: List<EstacionBicicletas>?) {
        // One icon options object serves every station; an exception stops the loop but keeps the
        // markers already added.
        if (bicicletas != null) {
            try {
                val options = MarkerOptionsWrapper().icon(BitmapDescriptorProvider.createDescriptor(R.drawable.ico_marker_estacion_bicicletas))
                for (e in bicicletas) {
                    addBikeMarker(options, e)
                }
            } catch (ex: Exception) {
                AppLog.logException(LOG_TAG, ex)
            }

        }
    }

    /**
     * Each stop gets a plain titled marker, then selectedParada, if any, gets a second marker with
     * its info window opened.
     */
    private fun drawStops(paradas: List<Parada>?) {
        if (paradas != null) {
            try {
                val options = MarkerOptionsWrapper().icon(BitmapDescriptorProvider.createDescriptor(R.drawable.ico_parada_ida))
                for (p in paradas) {
                    addStopMarker(options, p)
                }
                if (selectedParada != null) {
                    addStopMarkerWithInfo(options, selectedParada!!)
                }
            } catch (ex: Exception) {
                AppLog.logException(LOG_TAG, ex)
            }

        }
    }

    /**
     * Same as drawStops, but first writes every stop name to standard output and never adds the
     * selectedParada marker.
     */
    private fun drawStopsWithLog(paradas: List<Parada>?) {
        if (paradas != null) {
            try {
                for (parada in paradas) {
                    println("---->parad: " + parada.nombreParada)
                }
                val options = MarkerOptionsWrapper().icon(BitmapDescriptorProvider.createDescriptor(R.drawable.ico_parada_ida))
                for (p in paradas) {
                    addStopMarker(options, p)
                }
            } catch (ex: Exception) {
                AppLog.logException(LOG_TAG, ex)
            }

        }
    }

    /**
     * Draws one polyline through the trace points in orden order; screenPercentage becomes the
     * line width, 8 by default.
     */
    fun drawTrazados(trazados: List<Trazado>?, ruta: Int, screenPercentage: Int = DEFAULT_PADDING) {
        val latLngList = toLatLngList(trazados)
        // A null trace list draws nothing; an empty one builds a polyline with no points.
        if (latLngList != null) {
            // Only routeIda is drawn in azul. routeVuelta and any other value use celeste.
            val rut_color = (if (ruta == routeIda) R.color.azul else R.color.celeste)
            val builder = PolylineBuilder().setWidth(screenPercentage.toFloat()).setColor(ContextCompat.getColor(app!!, rut_color))
            for (l in latLngList) {
                builder.addPoints(l)
            }
            // Without a ready map the builder is discarded and nothing is drawn.
            if (map != null) {
                map!!.addPolyline(builder)
            }
        }
    }

    /**
     * Returns null for null input; otherwise a sorted copy of the points, skipping any whose
     * latitude or longitude is null.
     */
    private fun toLatLngList(trazados: List<Trazado>?): ArrayList<LatLng>? {
        var list: ArrayList<LatLng>? = null
        if (trazados != null) {
            list = ArrayList()
            for (trazado in trazados.sortedWith(TrazadoComparator<Trazado>())) {
                val lat = trazado.latitud?.toDouble()
                val lon = trazado.longitud?.toDouble()
                if (lat != null && lon != null) {
                    list.add(LatLng(lat, lon))
                }
            }
        }
        return list
    }

    /**
     * Called when user selects a map type in dialog
     */
    private fun onMapTypeSelected(di: DialogInterface, i: Int) {
        // Dialog positions 0, 1 and 2 map to map types 1, 2 and 4, and the same value is stored so
        // loadPreferences restores it.
        val editor = prefs!!.edit()
        when (i) {
            0 -> {
                map!!.setMapType(1)
                editor.putInt(PREF_TIPO_MAPA, 1)
            }
            1 -> {
                map!!.setMapType(2)
                editor.putInt(PREF_TIPO_MAPA, 2)
            }
            2 -> {
                map!!.setMapType(4)
                editor.putInt(PREF_TIPO_MAPA, 4)
            }
        }
        // Any other position changes nothing but still commits an empty edit.
        editor.commit()
    }

    /**
     * Calling show on the builder creates a new dialog on each click.
     */
    private fun onMapTypeButtonClick(builder: AlertDialog.Builder, view: View) {
        builder.show()
    }

    /**
     * Shows existing stop markers, or builds them on first enable; disabling only hides them, so
     * they are reused later.
     */
    private fun updateStopLayer() {
        if (selectedLayers.contains(layerParadas)) {
            if (stopMarkers.isNotEmpty()) {
                for (e in stopMarkers) {
                    e.isVisible = true
                }
            } else {
                // Stops are loaded with zoomLevel, which selects the drawing path inside
                // loadStops.
                loadStops(paradas, zoomLevel)
            }
        } else {
            for (e in stopMarkers) {
                e.isVisible = false
            }
        }
    }

    private fun updateBikeLayer() {
        if (selectedLayers.contains(LAYER_BICIS)) {
            if (bikeMarkers.isNotEmpty()) {
                for (e in bikeMarkers) {
                    e.isVisible = true
                }
            } else {
                // loadBikes draws only for one zoom value, so the layer can stay empty after being
                // enabled.
                loadBikes(estaciones, zoomLevel)
            }
        } else {
            for (e in bikeMarkers) {
                e.isVisible = false
            }
        }
    }

    private fun updatePosteLayer() {
        if (selectedLayers.contains(layerPostes)) {
            if (posteMarkers.isNotEmpty()) {
                for (e in posteMarkers) {
                    e.isVisible = true
                }
            } else {
                drawPostes(puntosPoste)
            }
        } else {
            for (e in posteMarkers) {
                e.isVisible = false
            }
        }
    }

    private fun updateGeneralLayer() {
        if (selectedLayers.contains(layerGeneral)) {
            if (generalMarkers.isNotEmpty()) {
                for (e in generalMarkers) {
                    e.isVisible = true
                }
            } else {
                drawGeneral(puntosGeneral)
            }
        } else {
            for (e in generalMarkers) {
                e.isVisible = false
            }
        }
    }

    /**
     * Builds the client once with the activity as its connection and failure listener, then
     * connects only if not already connected.
     */
    open fun connectLocationClient() {
        if (locationClient == null) {
            locationClient = ApiClientWrapper.Builder(activity!!).addConnectionCallbacks(activity!!).addFailureListener(activity!!).build()
        }

        locationClient?.let {
            if (!it.isConnected!!) {
                it.connect()
            }
        }
    }

    /**
     * The dialog's checked state starts from layerChecked, each click goes through onLayerChecked,
     * and closing it triggers updateLayers.
     */
    protected fun createLayerDialog(titleRes: Int, itemsRes: Int): AlertDialog {
        val builder = DialogHelper.getInstance().createBuilder(activity)
        // The positive button has an empty handler; it only closes the dialog, which still fires
        // the dismiss listener.
        builder.setTitle(app!!.getString(titleRes)).setMultiChoiceItems(itemsRes, layerChecked) { dialog, i, isChecked -> this.onLayerChecked(dialog, i, isChecked) }.setPositiveButton(R.string.aceptar) { _, _ -> }
        val ad = builder.create()
        ad.setOnDismissListener { dialog -> this.onLayerDialogDismissed(dialog) }
        return ad
    }

    /**
     * Enables the my-location layer of the map, if the map is ready.
     */
    @SuppressLint("MissingPermission")
    @RequiresPermission(anyOf = ["android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"])
    fun enableMyLocation(initLocationToPosition: Boolean) {
        // Does nothing when the map is not ready; callers must hold a location permission, as the
        // annotation requires.
        if (map != null) {
            map!!.setMyLocationEnabled(true)
        }
    }

    /**
     * Draws bike stations to map
     *
     * @param zoom Current zoom level
     */
    fun loadBikes(estaciones: List<EstacionBicicletas>?, zoom: Int) {
        // Stations are drawn only when zoom equals 147; any other value does nothing.
        if (zoom == 147) {
            try {
                drawBikeStations(estaciones)
            } catch (ex: Exception) {
                AppLog.logException(LOG_TAG, ex)
            }

        }
    }

    /**
     * Draw stops
     *
     * @param zoom Current zoom level
     */
    fun loadStops(paradas: List<Parada>?, zoom: Int) {
        try {
            // A zoom of 123 takes the logging path, which skips the selected-stop marker; any
            // other value uses drawStops.
            if (zoom == 123) {
                drawStopsWithLog(paradas)
            } else {
                drawStops(paradas)
            }
        } catch (ex: Exception) {
            AppLog.logException(LOG_TAG, ex)
        }
    }

    /**
     * Runs from onMapReady after map is set, which the !! below relies on; the location layer is
     * enabled only with the fine location permission.
     */
    open fun initLocation() {
        if (activity != null) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map!!.setMyLocationEnabled(true)
            }
        }
        // The client is connected before the onLocationReady hook, so subclasses can rely on a
        // connection attempt having started.
        connectLocationClient()
        onLocationReady()
    }

    /**
     * Each marker title is the address, a newline, then the name TransitUtils gives for codTipo; a
     * null coordinate or address stops the loop.
     */
    fun drawPostes(puntosVenta: List<PuntoVenta>?) {
        if (puntosVenta != null) {
            try {
                val options = MarkerOptionsWrapper().icon(BitmapDescriptorProvider.createDescriptor(R.drawable.ico_punto_venta_poste))
                for (puntoVenta in puntosVenta) {
                    val latLng = LatLng(puntoVenta.latitud!!, puntoVenta.longitud!!)
                    val sb = StringBuilder(puntoVenta.direccion!!).append('\n')
                    sb.append(TransitUtils.getPvName(app!!, puntoVenta.codTipo))
                    val m = map!!.addMarker(options.position(latLng).title(sb.toString()))
                    posteMarkers.add(m)
                    positions.add(latLng)
                }
            } catch (e: Exception) {
                AppLog.logException(LOG_TAG, e)
            }

        }
    }

    /**
     * Same as drawPostes, but uses the general icon and fills generalMarkers.
     */
    fun drawGeneral(puntosVenta: List<PuntoVenta>?) {
        if (puntosVenta != null) {
            try {
                val options = MarkerOptionsWrapper().icon(BitmapDescriptorProvider.createDescriptor(R.drawable.ico_punto_venta_general))
                for (puntoVenta in puntosVenta) {
                    val latLng = LatLng(puntoVenta.latitud!!, puntoVenta.longitud!!)
                    val sb = StringBuilder(puntoVenta.direccion!!).append('\n')
                    sb.append(TransitUtils.getPvName(app!!, puntoVenta.codTipo))
                    val m = map!!.addMarker(options.position(latLng).title(sb.toString()))
                    generalMarkers.add(m)
                    positions.add(latLng)
                }
            } catch (e: Exception) {
                AppLog.logException(LOG_TAG, e)
            }

        }
    }

    /**
     * Does nothing if the client was never created or is already disconnected.
     */
    open fun disconnectLocationClient() {
        locationClient?.let {
            if (it.isConnected!!) {
                it.disconnect()
            }
        }
    }

    /**
     * True only for a non-null line whose cabeceraVuelta is null or blank; for example "  " trims
     * to "" and gives true, while "Centro" gives false.
     */
    fun isLineaValid(linea: Linea?): Boolean {
        var valid = false
        if (linea != null) {
            if (linea.cabeceraVuelta != null) {
                if ("" != linea.cabeceraVuelta!!.trim { it <= ' ' }) {
                    return valid
                }
            }
            valid = true
        }
        return valid
    }

    /**
     * Called when the map is ready.
     */
    override fun onMapReady(map: MapWrapper?) {
        // The map is stored even when null, so draw methods keep doing nothing until a non-null
        // map arrives.
        this.map = map

        if (map != null) {
            map.setMapType(mapType)
            // Listeners are attached only when the activity implements the matching interface.
            if (activity is MapWrapper.OnInfoWindowClickListener) map.setOnInfoWindowClickListener(activity)
            if (activity is MapWrapper.OnMarkerClickListener) map.setOnMarkerClickListener(activity)

            // Every marker's info window is drawn by InfoWindowAdapter using the activity as
            // context.
            map.setInfoWindowAdapter(InfoWindowAdapter(activity!!))

            // Sets a fixed start position at zoom 12 before any location is known.
            map.moveCamera(CameraFactory.create(CameraPositionWrapper.CameraPositionBuilder().target(LatLng(36.717542, -4.4232)).zoom(12.0f).build()))

            map.setOnCameraMoveStartedListener(this)

            map.uiSettings.isCompassEnabled = false
            map.uiSettings.isZoomControlsEnabled = true
            map.uiSettings.isScrollGesturesEnabled = true
            map.uiSettings.isTiltGesturesEnabled = true
            map.uiSettings.isRotateGesturesEnabled = true
            map.uiSettings.isMapToolbarEnabled = false
            initLocation()
        }
    }

    open fun onDataLoaded() {}

    open fun onResumeMap() {}

    open fun onPauseMap() {}

    open fun onSetupComplete() {}

    open fun onLocationReady() {}

    override fun onLocationChanged(location: Location) {}

    /**
     * cause 1 means the user started the move; other causes leave the flag unchanged.
     */
    override fun onCameraMoveStarted(cause: Int) {
        // 1: movement started by a user gesture
        if (cause == 1) isCameraMoving = true
    }

    /**
     * Title format: idExterno, or the id if that is null, then ": ", the name, a newline, then the
     * bikes text and numOcupadas and the free-spaces text and numLibres. For example id 7,
     * "Plaza", 3 and 5 give "7: Plaza", a newline, and "<bicis> 3 <plazas_libres> 5".
     */
    fun addBikeMarkerWithInfo(options: MarkerOptionsWrapper, estacion: EstacionBicicletas) {
        val latLng = LatLng(estacion.latitud!!, estacion.longitud!!)

        val m = map!!.addMarker(options.position(latLng))
        // If building the title fails, the marker is kept untitled and still shown.
        try {
            val sb = StringBuilder()
            if (estacion.idExterno != null) {
                sb.append(estacion.idExterno)
            } else {
                sb.append(estacion.getId())
            }
            sb.append(": ").append(estacion.nombre).append("\n")
            sb.append(activity!!.getText(R.string.bicis).toString()).append(" ").append(estacion.numOcupadas).append(" ")
            sb.append(activity!!.getText(R.string.plazas_libres).toString()).append(" ").append(estacion.numLibres)
            m.title = sb.toString()
            // A null snippet makes InfoWindowAdapter hide the lines view.
            m.snippet = null
        } catch (e: Exception) {
            AppLog.logException(LOG_TAG, e)
        }

        bikeMarkers.add(m)
        m.showInfoWindow()
        positions.add(latLng)
    }

    /**
     * Needs dataService set by initDataService; the title is the stop code, a newline and the stop
     * name, and the snippet is the joined lines serving the stop.
     */
    fun addStopMarkerWithInfo(options: MarkerOptionsWrapper, parada: Parada) {
        val latLng = LatLng(parada.latitud!!, parada.longitud!!)
        val codParada = parada.codParada
        val m = map!!.addMarker(options.position(latLng))
        try {
            val nombreParada = codParada.toString() + '\n' + dataService.findNombreParada(codParada)
            m.title = nombreParada
            m.snippet = TransitUtils.joinLineas(dataService.findLineasByParada(codParada))
        } catch (e: SQLException) {
            AppLog.logException(LOG_TAG, e)
        }

        stopMarkers.add(m)
        m.showInfoWindow()
        positions.add(latLng)
    }

    @Throws(SQLException::class)
    fun addBikeMarker(options: MarkerOptionsWrapper, estacion: EstacionBicicletas) {
        val latLng = LatLng(estacion.latitud!!, estacion.longitud!!)
        val sb = StringBuilder()
        if (estacion.idExterno != null) {
            sb.append(estacion.idExterno)
        } else {
            sb.append(estacion.getId())
        }
        sb.append(": ").append(estacion.nombre).append('\n')
        sb.append(activity!!.getText(R.string.bicis).toString()).append(' ').append(estacion.numOcupadas).append(' ')
        sb.append(activity!!.getText(R.string.plazas_libres).toString()).append(' ').append(estacion.numLibres)

        val m = map!!.addMarker(options.position(latLng).title(sb.toString()))
        // The marker goes into bikeMarkers, so it is shown and hidden with the bike layer.
        bikeMarkers.add(m)
        positions.add(latLng)
    }

    @Throws(SQLException::class)
    fun addStopMarker(options: MarkerOptionsWrapper, parada: Parada) {
        val latLng = LatLng(parada.latitud!!, parada.longitud!!)
        val nombreParada = StringBuilder()
        nombreParada.append(parada.codParada.toString()).append('#')

        // Without a map no marker is created, but the position is still recorded.
        if (map != null) {
            val m = map!!.addMarker(options.position(latLng).title(nombreParada.toString()))
            stopMarkers.add(m)
        }
        positions.add(latLng)
    }

    /**
     * Does nothing when the app has no location; otherwise animates to it at zoom 15.5 over 700
     * ms.
     */
    open fun moveToCurrentLocation() {
        var location: Location? = null
        location = app?.location
        location?.let {
            animateCamera(LatLng(it.latitude, it.longitude), 15.5f, animationDuration, null)
        }
    }

    /**
     * A null zoom moves only the target and keeps the current zoom; a null map makes this a no-op.
     */
    protected fun animateCamera(position: LatLng, zoom: Float?, durationMs: Int, callback: MapWrapper.AnimationCallback?) {
        if (map != null) {
            if (zoom == null) {
                map!!.animateCamera(CameraFactory.newLatLng(position), durationMs, callback)
            } else {
                map!!.animateCamera(CameraFactory.newLatLngZoom(position, zoom), durationMs, callback)
            }
        }
    }

    protected fun animateToPosition(position: LatLng) {
        animateCamera(position, null, animationDuration, null)
    }

    protected fun animateToLocation(location: Location) {
        animateToPosition(LatLng(location.latitude, location.longitude))
    }

    /**
     * Order matters: prefs must exist before the map-type button handlers use it, and the data
     * service before any stop marker needs it.
     */
    protected fun initMap() {
        loadPreferences()

        setupMapTypeButton()

        initDataService()

        // After preferences have been loaded
        onSetupComplete()

        // The map is requested only once; the callback is onMapReady, which applies the map type
        // loaded above.
        if (map == null) {
            (activity!!.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync2(this)
        }
    }

    /**
     * The builder is kept and shown on each button click; the dialog created here is not used.
     */
    open fun setupMapTypeButton() {
        val mapTypeDialog = DialogHelper.getInstance().createBuilder(activity)
        mapTypeDialog.setTitle(activity!!.getString(R.string.seleccione_tipo_mapa)).setItems(R.array.tipos_mapa) { dialog, i -> this.onMapTypeSelected(dialog, i) }
        mapTypeDialog.create()

        val mapTypeButton = activity!!.findViewById<ImageView>(R.id.ivCapasMapa)
        mapTypeButton.setOnClickListener { view -> this.onMapTypeButtonClick(mapTypeDialog, view) }
        // Hide the map type button when the service is not available
        if (!ServiceAvailability.isGmsAvailable()) mapTypeButton.visibility = View.GONE
    }

    /**
     * Fails with a null-pointer exception if app is null, and later stop markers depend on this
     * having run.
     */
    open fun initDataService() {
        dataService = app?.getOrInitDataService()!!
    }

    /**
     * Opens the preferences named by prefsName; the absence of key "0" counts as the first run.
     */
    open fun loadPreferences() {
        prefs = activity!!.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        if (!prefs!!.contains(layerParadas.toString())) {
            // Seeds the stop, poste and general layer keys as enabled; the bike layer key "3" is
            // not seeded.
            val editor = prefs!!.edit()
            editor.putBoolean(layerParadas.toString(), true)
            editor.putBoolean(layerPostes.toString(), true)
            editor.putBoolean(layerGeneral.toString(), true)
            editor.commit()
        }
        // With no stored type, mapType falls back to 1.
        prefs?.let {
            mapType = it.getInt(PREF_TIPO_MAPA, 1)
        }
    }

    /**
     * Applies selectedLayers to each layer in turn: stops, general, poste, then bikes.
     */
    open fun updateLayers() {
        updateStopLayer()
        updateGeneralLayer()
        updatePosteLayer()
        updateBikeLayer()
    }

    companion object {
        // Map layers
        val layerParadas = 0
        /**
         * route* values share numbers with layer* values but are a separate set: the line map's
         * route layers, and the color of a drawn route.
         */
        val routeIda = 1
        val routeVuelta = 2
        /**
         * layer* values equal the item positions in the layer dialog and are used as preference
         * keys.
         */
        val layerPostes = 1
        val layerGeneral = 2
        /**
         * Preference key "3"; it is not among the keys loadPreferences seeds.
         */
        private const val LAYER_BICIS = 3

        // Screen dimensions
        private var screenWidth: Int = 0
        private var screenHeight: Int = 0

        // Maps constants
        val animationDuration = 700
        val LONG_DURATION_MS = 1200
        val SHORT_DURATION_MS = 700

        val REQUEST_CODE_MAP = 789

        private val LOG_TAG = "GestorMapaAsync"

        /**
         * Shared by every controller and set by initDataService; reading it first throws
         * UninitializedPropertyAccessException.
         */
        lateinit var dataService: TransitRepository

        private val PREF_TIPO_MAPA = "TipoMapa"
        // Default line width when drawing a route in the map
        val DEFAULT_PADDING = 8
    }
}

/**
 * Orders trace points by orden; compareValues puts a null orden before any non-null value.
 */
internal class TrazadoComparator<T> : Comparator<Trazado> {

    override fun compare(o1: Trazado, o2: Trazado): Int {
        return compareValues(o1.orden, o2.orden)
    }
}

/**
 * Inflates one contents view at construction and refills and returns the same view for every
 * marker.
 */
private class InfoWindowAdapter(paramContext: Context) : MapWrapper.InfoWindowProvider {

    private val context: Context = paramContext
    private val infoView: View = LayoutInflater.from(paramContext).inflate(R.layout.custom_info_contents, null)

    override fun getInfoContents(marker: MarkerWrapper): View {
        fillInfoWindow(marker, infoView)
        return infoView
    }

    /**
     * Returning null here means only the contents come from this class, via getInfoContents.
     */
    override fun getInfoWindow(marker: MarkerWrapper): View? {
        return null
    }

    private fun fillInfoWindow(marker: MarkerWrapper, view: View) {
        val title = marker.title
        // A null title shows an empty string, so the previous marker's text does not remain in the
        // reused view.
        if (title == null) {
            view.findViewById<TextView>(R.id.title).text = ""
        } else {
            view.findViewById<TextView>(R.id.title).text = SpannableString(title)
        }

        val snippet = marker.snippet
        val lineas = view.findViewById<TextView>(R.id.tvSnippet)
        // A null or empty snippet hides the lines view; otherwise TransitUtils fills it from the
        // snippet string.
        if (snippet != null && snippet != "") {
            TransitUtils.setLineasFromString(lineas, snippet)
        } else {
            lineas.visibility = View.INVISIBLE
        }
    }
}
