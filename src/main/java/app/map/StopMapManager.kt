/*
 * Map screen controller centred on one stop, picked by paradaId. The constructor stores the id
 * before initMap, so initDataService can load that stop along with all stops and both groups of
 * puntos. After location setup, initLocation moves the camera to the stop, draws each selected
 * layer and places the stop marker. onSetupComplete then adjusts the toolbar, the layer dialog and
 * the optional radar button. moveToCurrentLocation is overridden, so both the first move and the
 * my-position button centre on the stop instead of the device.
 */
package app.map

import android.content.Intent
import android.view.View
import android.widget.ImageView
import app.core.AppLog
import app.core.TransitUtils
import com.google.android.gms.location.LocationRequest
import app.map2.BitmapDescriptorProvider
import app.map2.MarkerOptionsWrapper
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.AbstractLocalizableActivity
import es.beldevo.emt.activities.RadarActivity
import java.sql.SQLException
import maps.wrapper.CameraFactory
import org.galsaren.android.mapswrapper.model.LatLng

class StopMapManager(context: EmtApp, activity: AbstractLocalizableActivity, mLocationRequest: LocationRequest, paradaId: Long?) : MapScreenController(context, activity, mLocationRequest) {
    private val localizableActivity: AbstractLocalizableActivity = activity

    init {
        // Set before initMap because the data lookup in initDataService reads paradaId.
        this.paradaId = paradaId
        zoomLevel = 789
        initMap()
    }

    override fun onDataLoaded() {
        // The base drawing runs first; then the stops, general and postes layers are each drawn
        // only if their layer is selected.
        super.onDataLoaded()
        if (selectedLayers.contains(layerParadas)) {
            loadStops(paradas, zoomLevel)
        }
        if (selectedLayers.contains(layerGeneral)) {
            drawGeneral(puntosGeneral)
        }
        if (selectedLayers.contains(layerPostes)) {
            drawPostes(puntosPoste)
        }
    }

    override fun initLocation() {
        super.initLocation()
        // A missing stop, for example after its lookup failed in initDataService, stops screen
        // setup with an exception.
        if (selectedParada != null) {
            animateToPosition(LatLng(selectedParada!!.latitud!!, selectedParada!!.longitud!!))
            onDataLoaded()
            // This calls the override below, which zooms to the stop rather than to the device.
            moveToCurrentLocation()
        } else throw NullPointerException("El código de parada activa es nulo!")
    }

    override fun onSetupComplete() {
        super.onSetupComplete()
        localizableActivity.findViewById<View>(R.id.rlCabeceraLinea).setVisibility(View.GONE)
        // The toolbar title joins the localized stop label and the stop code with one space.
        localizableActivity.reconfigureToolBar(null,
            String.format("%s %s", localizableActivity.getString(R.string.parada), selectedParada!!.codParada))
        val layerDialog = createLayerDialog(R.string.seleccione_capas_mapa, R.array.capas_mapa_parada)
        localizableActivity.findViewById<ImageView>(R.id.ivCapasPoi).setOnClickListener(View.OnClickListener { v: View? -> layerDialog.show() })
        // The radar button is shown only with a back camera, once a location fix with a latitude
        // exists. Otherwise it stays in its default state.
        if (TransitUtils.hasBackCamera()) {
            // Without a back camera or a fix with a latitude, ivRadar keeps whatever visibility
            // the layout gives it.
            if (app!!.location?.latitude != null) {
                val ivRadar = localizableActivity.findViewById<ImageView>(R.id.ivRadar)
                ivRadar.setVisibility(View.VISIBLE)
                ivRadar.setOnClickListener(View.OnClickListener { v: View? ->
                    val intent = Intent(app, RadarActivity::class.java)
                    // The same constant 789 also sets the zoom level in init.
                    intent.putExtra("origen", 789)
                    // The stop code is sent as a string extra.
                    intent.putExtra("cod_parada", selectedParada!!.codParada.toString())
                    localizableActivity.startActivity(intent)
                })
            }
        }
    }

    override fun initDataService() {
        super.initDataService()
        // Each lookup has its own try, so one failed query does not stop the others, and a failed
        // field keeps its earlier value.
        try {
            selectedParada = dataService.findParada(paradaId)
        } catch (e: SQLException) {
            AppLog.logException(TAG, e)
        }
        try {
            paradas = dataService.findAllParadas()
        } catch (e: SQLException) {
            AppLog.logException(TAG, e)
        }
        try {
            puntosPoste = dataService.findPuntosVentaByTipo()
        } catch (e: SQLException) {
            AppLog.logException(TAG, e)
        }
        try {
            puntosGeneral = dataService.findPuntosVentaOtrosTipos()
        } catch (e: SQLException) {
            AppLog.logException(TAG, e)
        }
    }

    override fun loadPreferences() {
        super.loadPreferences()

        // All three layers default to visible when no saved preference exists under their names.
        if (prefs!!.getBoolean(layerParadas.toString(), true)) {
            layerChecked[layerParadas] = true
            selectedLayers.add(layerParadas)
        }
        if (prefs!!.getBoolean(layerPostes.toString(), true)) {
            layerChecked[layerPostes] = true
            selectedLayers.add(layerPostes)
        }
        if (prefs!!.getBoolean(layerGeneral.toString(), true)) {
            layerChecked[layerGeneral] = true
            selectedLayers.add(layerGeneral)
        }
    }

    override val prefsName: String
        get() = "PrefsMapaParada"

    /**
     * Called from initLocation; it also takes over the my-position button, replacing any earlier
     * click listener each time it runs.
     */
    override fun moveToCurrentLocation() {
        // The same marker options are reused by the "my position" button
        val markerOptions = MarkerOptionsWrapper().icon(BitmapDescriptorProvider.createDescriptor(R.drawable.ico_parada_ida))
        // Zoom 16.5 is applied both here and on each button press, and both use the same
        // animationDuration.
        map!!.animateCamera(CameraFactory.newLatLngZoom(LatLng(selectedParada!!.latitud!!,selectedParada!!.longitud!!), 16.5f), animationDuration, null)
        if (selectedParada != null) {
            addStopMarkerWithInfo(markerOptions, selectedParada!!)
        }
        // Each tap animates back to the stop and adds its marker again with the shared
        // markerOptions.
        localizableActivity.findViewById<ImageView>(R.id.ivMiposicion).setOnClickListener(View.OnClickListener { v: View? ->
            map!!.animateCamera(CameraFactory.newLatLngZoom(LatLng(selectedParada!!.latitud!!,selectedParada!!.longitud!!), 16.5f),
                    animationDuration, null)
            addStopMarkerWithInfo(markerOptions, selectedParada!!)
        })
    }

    companion object {
        /**
         * Log tag used by every exception logged in initDataService.
         */
        private val TAG: String = "GestorMapaParada"
    }
}
