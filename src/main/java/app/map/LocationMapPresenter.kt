/*
 * Map screen that loads `paradas`, `puntosPoste` and `puntosGeneral` from the data service, draws
 * whichever layers are selected, and keeps a list inside a ViewSwitcher in step with the layer
 * choices. Layer state (`layerChecked`, `selectedLayers`) comes from preferences through the base
 * controller, and the app-wide `location` is read and written as fixes arrive. initLocation draws
 * the data, positions the camera and builds the list. onResumeMap and onPauseMap then flip the
 * switcher between its two children.
 */
package app.map

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.ViewSwitcher
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.LocatorAdapter
import app.core.AppLog
import app.decoration.DividerItemDecoration
import app.dialogs.ThemeHelper
import com.google.android.gms.location.LocationRequest
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.AbstractLocalizableActivity
import java.sql.SQLException
import maps.wrapper.CameraFactory
import org.galsaren.android.mapswrapper.model.LatLng

class LocationMapPresenter(context: EmtApp, activity: AbstractLocalizableActivity, mLocationRequest: LocationRequest) : MapScreenController(context, activity, mLocationRequest) {
    /**
     * These three flags record the layer state the current adapter was built with, so refreshList
     * can tell when the adapter is out of date.
     */
    private var showStops = false
    private var showLines = false
    private var showAlerts = false
    /**
     * Both views are looked up lazily in refreshList, so onResumeMap does nothing until
     * refreshList has run.
     */
    private var viewSwitcher: ViewSwitcher? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: LocatorAdapter? = null
    private val localizableActivity: AbstractLocalizableActivity = activity
    /**
     * Always true, so onDataLoaded always moves the camera after drawing.
     */
    private val debugLocation = true
    /**
     * Each layer defaults to on when its key (the layer's toString) is unset; a stored false
     * leaves that layer's entries as the base call left them.
     */
    override fun loadPreferences() {
        super.loadPreferences()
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

    override val prefsName: String get() = "PrefsMapaLocalizador"

    /**
     * Finds the views lazily and configures the list only once: fixed size, a divider coloured
     * from the theme attribute on API 22+ or from a fixed grey below that, and a vertical linear
     * layout.
     */
    private fun refreshList() {
        if (viewSwitcher == null) viewSwitcher = localizableActivity.findViewById(R.id.viewSwitcher)
        if (recyclerView == null) {
            recyclerView = localizableActivity.findViewById(R.id.recyclerView)
            recyclerView!!.setHasFixedSize(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                recyclerView!!.addItemDecoration(DividerItemDecoration(app!!, ThemeHelper.getInstance().getThemeColor(localizableActivity, localizableActivity.themeResId, R.attr.ThemeColorSeparadorListadoClaro)))
            } else {
                recyclerView!!.addItemDecoration(DividerItemDecoration(app!!, ContextCompat.getColor(localizableActivity, R.color._ColorGrisClaro)))
            }
            val lm = LinearLayoutManager(app)
            recyclerView!!.layoutManager = lm
        }
        // A new adapter is built only when none exists or a flag differs from its build state. For
        // example, turning the stops layer off makes showStops (true) differ from layerChecked
        // (false).
        if (adapter == null || showStops != layerChecked[layerParadas] || showLines != layerChecked[layerGeneral] || showAlerts != layerChecked[layerPostes]) {
            showStops = layerChecked[layerParadas]
            showLines = layerChecked[layerGeneral]
            showAlerts = layerChecked[layerPostes]
            // Hidden layers are passed to the adapter as null rather than as an empty list.
            adapter = LocatorAdapter(app!!, localizableActivity.themeResId, if (showStops) paradas else null, if (showLines) puntosGeneral else null, if (showAlerts) puntosPoste else null)
            recyclerView!!.adapter = adapter
        }
    }

    /**
     * Only layers present in selectedLayers are drawn. The camera is then centred at zoom 15.5 on
     * the app location, or on the fixed fallback point when either coordinate is null.
     */
    override fun onDataLoaded() {
        super.onDataLoaded()
        if (selectedLayers.contains(layerParadas)) loadStops(paradas, 123)
        if (selectedLayers.contains(layerGeneral)) drawGeneral(puntosGeneral)
        if (selectedLayers.contains(layerPostes)) drawPostes(puntosPoste)

        if (debugLocation) {
            System.out.print("----latite: " + app!!.location?.latitude + "  longitude: " + app!!.location?.longitude)
            if (app!!.location?.latitude != null && app!!.location?.longitude != null) {
                map!!.moveCamera(CameraFactory.newLatLngZoom(LatLng(app!!.location!!.latitude, app!!.location!!.longitude), 15.5f))
            } else {
                // Default centre while no position is known
                map!!.moveCamera(CameraFactory.newLatLngZoom(LatLng(36.717542, -4.4232), 15.5f))
            }
        }
    }

    /**
     * The layer dialog is created once and reused on every tap. The my-position button is shown
     * only when fine-location permission is already granted, and a tap does nothing while no
     * location is known.
     */
    override fun onSetupComplete() {
        super.onSetupComplete()
        localizableActivity.findViewById<View>(R.id.rlCabeceraLinea).visibility = View.GONE
        val ivCapasPoi = localizableActivity.findViewById<ImageView>(R.id.ivCapasPoi)
        val layerDialog = createLayerDialog(R.string.seleccione_capas_mapa, R.array.capas_mapa_parada)
        ivCapasPoi.setOnClickListener { v ->
            layerDialog.show()
        }
        val ivMiPosición = localizableActivity.findViewById<ImageView>(R.id.ivMiposicion)
        if (localizableActivity != null) {
            if (ContextCompat.checkSelfPermission(localizableActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ivMiPosición.setOnClickListener {
                if (app!!.location?.latitude != null && app!!.location?.longitude != null) moveToCurrentLocation()
            } else {
                ivMiPosición.visibility = View.GONE
            }
        }
    }

    /**
     * Shows the switcher's next child after refreshing the list; onPauseMap undoes this with
     * showPrevious.
     */
    public override fun onResumeMap() {
        if (viewSwitcher != null) {
            refreshList()
            viewSwitcher!!.showNext()
        }
    }

    public override fun onPauseMap() {
        viewSwitcher?.showPrevious()
    }

    /**
     * Turns off the map's own location layer, then draws data and positions the camera before
     * building or refreshing the list.
     */
    public override fun initLocation() {
        super.initLocation()
        map!!.setMyLocationEnabled(false)
        onDataLoaded()
        moveToCurrentLocation()
        refreshList()
    }

    /**
     * Each query is wrapped on its own, so an SQLException in one leaves that field unchanged
     * while the other two still load.
     */
    override fun initDataService() {
        super.initDataService()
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

    /**
     * The first fix is only stored and centred on. Every later fix replaces the stored location
     * and refreshes the list, but the camera animates only past 25 m: a 30 m move animates, a 10 m
     * move does not.
     */
    override fun onLocationChanged(location: Location) {
        if (app != null && app!!.location == null) {
            app!!.location = location
            moveToCurrentLocation()
        } else if (app != null && app!!.location != null) {
            // Refresh the list and follow the user once they have moved more than 25 m
            val result = FloatArray(1)
            // The distance in metres goes into result[0]; the old location must be read here,
            // before the next line replaces it.
            Location.distanceBetween(app!!.location!!.latitude, app!!.location!!.longitude, location.latitude, location.longitude, result)
            app!!.location = location
            refreshList()
            if (result[0] > 25 && app!!.location != null) animateToLocation(app!!.location!!)
        }
    }

    companion object {
        private const val TAG = "GestorMapaLocalizador"
    }

    /**
     * Because this block follows the property declarations, those fields are already initialised
     * when initMap runs, and zoomLevel is set before it.
     */
    init {
        zoomLevel = 123
        initMap()
    }
}
