/*
 * Shows a map focused on one bike station, or on all station positions when none is selected, and
 * reconfigures the host activity's toolbar and header views. The constructor reads the selected
 * station from the application once and then calls initMap. Each overridden hook calls super first
 * and then adds a bike-specific step: initDataService fills estaciones, onDataLoaded draws them,
 * and initLocation animates to the station, draws the data and then installs the one-shot camera
 * update. The station captured at construction decides every camera choice. The marker is drawn
 * from the application's selected station, read again at that moment.
 */
package app.map

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.AbstractLocalizableActivity
import es.beldevo.emt.activities.InfoEstacionBicicletasActivity
import es.beldevo.emt.activities.ListadoEstacionesBicicletasActivity
import es.beldevo.emt.model.EstacionBicicletas
import app.core.AppLog
import app.map2.BitmapDescriptorProvider
import app.map2.CameraPositionWrapper
import app.map2.LatLngBoundsWrapper
import app.map2.MarkerOptionsWrapper
import com.google.android.gms.location.LocationRequest
import maps.wrapper.CameraFactory
import maps.wrapper.CameraUpdate
import maps.wrapper.MapWrapper
import org.galsaren.android.mapswrapper.model.LatLng

class BikeStationMapController : MapScreenController {

    /**
     * Captured once in the constructor; null means no single station is focused, which sends both
     * camera paths to their bounds or fallback branches.
     */
    private var station: EstacionBicicletas?
    private val activity: AbstractLocalizableActivity

    constructor(context: EmtApp, activity: AbstractLocalizableActivity, locationRequest: LocationRequest) : super(
        context,
        activity,
        locationRequest
    ) {
        // Assigned before initMap so the field is set before any code that call runs.
        this.activity = activity
        station = context.selectedStation
        // zoomLevel belongs to the base class; this screen sets it to 147 before initMap, and
        // onDataLoaded passes the same 147 to loadBikes.
        zoomLevel = 147
        activity.reconfigureToolBar(activity.getString(R.string.bici))
        initMap()
    }

    override val prefsName: String
        get() = "PrefsMapaEstacionBicicletas"

    override fun onDataLoaded() {
        super.onDataLoaded()
        // Draws whatever estaciones holds; if initDataService failed, that is the value it had
        // before.
        loadBikes(estaciones, 147)
    }

    override fun initLocation() {
        super.initLocation()
        val latitude: Double
        val longitude: Double
        // Without a selected station the animation targets fixed coordinates, the same pair
        // moveToCurrentLocation falls back to.
        if (station != null) {
            latitude = station!!.latitud!!
            longitude = station!!.longitud!!
        } else {
            latitude = 36.717542
            longitude = -4.4232
        }
        // Animates toward the point and draws the stations, and only then installs the camera
        // update and marker in moveToCurrentLocation.
        animateToPosition(LatLng(latitude, longitude))
        onDataLoaded()
        moveToCurrentLocation()
    }

    override fun onSetupComplete() {
        super.onSetupComplete()
        // The line header and the ivCapasPoi image are hidden and the bike station header is shown
        // in the shared header area.
        activity.findViewById<View>(R.id.rlCabeceraLinea).visibility = View.GONE
        activity.findViewById<RelativeLayout>(R.id.rlCabeceraEstacionBicicletas).visibility = View.VISIBLE
        activity.findViewById<ImageView>(R.id.ivCapasPoi).visibility = View.GONE
        // The info button opens InfoEstacionBicicletasActivity and leaves this activity on the
        // back stack.
        activity.findViewById<ImageButton>(R.id.imageButtonInfo).setOnClickListener(View.OnClickListener {
            val infoIntent = Intent(
                app, InfoEstacionBicicletasActivity::class.java
            )
            activity.startActivity(infoIntent)
        })
        activity.findViewById<ImageView>(R.id.imageButtonListado).setOnClickListener(View.OnClickListener {
            val listadoIntent = Intent(
                app,
                ListadoEstacionesBicicletasActivity::class.java
            )
            activity.startActivity(listadoIntent)
            // The list button replaces this screen: 0, 0 turns off the transition animation, and
            // finish removes this activity, so going back from the list does not return here.
            activity.overridePendingTransition(
                0,
                0
            )
            activity.finish()
        })
    }

    override fun initDataService() {
        super.initDataService()
        try {
            // If reading stations throws, the exception is logged and estaciones keeps its
            // previous value.
            estaciones = app!!.stations
        } catch (e: Exception) {
            AppLog.logException(LOG_TAG3, e)
        }
    }

    override fun moveToCurrentLocation() {
        val cameraUpdate: CameraUpdate
        val markerOptions = MarkerOptionsWrapper()
            .icon(BitmapDescriptorProvider.createDescriptor(R.drawable.ico_marker_estacion_bicicletas))
        val boundsBuilder: LatLngBoundsWrapper.LatLngBoundsBuilder
        boundsBuilder = LatLngBoundsWrapper.LatLngBoundsBuilder()
        // The bounds are built from positions on every call but are used only by the middle branch
        // below.
        for (point in positions) {
            boundsBuilder.include(point)
        }
        // Picks one update by priority: a set station gives zoom 16.5 on it; otherwise a non-empty
        // positions list gives bounds covering every point with 100 padding; otherwise the fixed
        // coordinates at zoom 16.5. For example, with no station and three positions, the camera
        // fits all three.
        if (station != null) {
            val bsLat: Double = station!!.latitud!!
            val bsLong: Double = station!!.longitud!!
            cameraUpdate = CameraFactory.newLatLngZoom(LatLng(bsLat, bsLong), 16.5f)
        } else if (!positions.isEmpty()) {
            cameraUpdate = CameraFactory.newLatLngBounds(boundsBuilder.build(), 100)
        } else {
            val latitude : Double = 36.717542
            val longitude: Double = -4.4232
            val myLatLng: LatLng = LatLng(latitude, longitude)
            cameraUpdate = CameraFactory.newLatLngZoom(myLatLng, 16.5f)
        }
        val animateCamera = cameraUpdate
        // The chosen update plays once, when the camera first settles; later moves are the user's.
        map!!.setOnCameraIdleListener(object : MapWrapper.OnCameraIdleListener {
            // Each call installs a new listener object with its own fresh flag, so calling this
            // method again lets the update play once more.
            private var centered = false

            override fun onCameraIdle(position: CameraPositionWrapper) {
                if (!centered) map!!.animateCamera(animateCamera, MapScreenController.animationDuration, null)
                centered = true
            }
        })
        // The marker uses app.selectedStation as read now, not the captured station; the station
        // check only decides whether a marker is drawn at all.
        if (station != null) {
            val selectedStation = app!!.selectedStation
            if (selectedStation != null)
                addBikeMarkerWithInfo(markerOptions, selectedStation)
        }
        val ivMiPosicion = activity.findViewById<ImageView>(R.id.ivMiposicion)
        // Replays the update chosen above rather than one based on the device location, and
        // redraws the selected station's marker when a station is focused.
        ivMiPosicion.setOnClickListener(View.OnClickListener {
            map!!.animateCamera(animateCamera,   MapScreenController.animationDuration, null)
            if (station != null) {
                val selectedStation = app!!.selectedStation
                if (selectedStation != null)
                addBikeMarkerWithInfo(markerOptions, selectedStation)
            }
        })
    }

    companion object {
        private val LOG_TAG3: String = "GestorMapaEstacionBici"
    }
}
