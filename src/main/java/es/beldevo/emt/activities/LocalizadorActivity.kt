/*
 * Builds one MapScreenController from the launching intent and then feeds it the device's
 * location. onCreate picks the controller and either asks for fine location or turns on the
 * my-location layer straight away. onConnected registers one fused LocationCallback on the main
 * looper. onStop and onConnectionSuspended remove it, and onStop also disconnects the controller's
 * client, which onRestart connects again. The list/map menu items swap visibility, and the list
 * item is offered only for the locator.
 */
package es.beldevo.emt.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.connection.ServiceAvailability
import app.dialogs.ThemeHelper
import app.map.BikeStationMapController
import app.map.LineMapManager
import app.map.LocationMapPresenter
import app.map.MapScreenController
import app.map.PuntoRecargaMapManager
import app.map.StopMapManager
import app.map2.MarkerWrapper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import maps.wrapper.MapWrapper

/**
 * Map screen. The "origen" extra picks the map controller it hosts: 789 a stop ("cod_parada"),
 * 456 a line ("cod_linea"), 147 the bike stations (EmtApp.selectedStation), 135 the recharge
 * points; any other value opens the locator with the stops and sale points around the user.
 * Once the location client connects, the device's positions go to the controller.
 */
class LocalizadorActivity : AbstractLocalizableActivity(), MapWrapper.OnInfoWindowClickListener {

    /**
     * Kept for onInfoWindowClick, which looks up the tapped stop through the app's data service.
     */
    private var app: EmtApp? = null
    private var mapManager: MapScreenController? = null
    /**
     * One request is shared by the controller and the fused updates: every 10 s, no faster than
     * every 5 s, at high accuracy.
     */
    private val locationRequest: LocationRequest =
        LocationRequest.create().setInterval(10000L).setFastestInterval(5000L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    /**
     * Non-null exactly while updates are registered. onConnected checks it so it never registers a
     * second callback.
     */
    private var locationCallback: LocationCallback? = null
    private var viewListItem: MenuItem? = null
    private var viewMapItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as EmtApp
        this.app = app
        setContentView(R.layout.localizador_activity)
        setTitleResource(R.string.localizador)

        // A missing "origen" reads as 0 and so opens the locator. A missing stop or line code
        // reads as 0L.
        mapManager = when (intent.getIntExtra("origen", 0)) {
            ORIGEN_PARADA -> StopMapManager(app, this, locationRequest, intent.getLongExtra("cod_parada", 0L))
            ORIGEN_LINEA -> LineMapManager(app, this, locationRequest, intent.getLongExtra("cod_linea", 0L))
            ORIGEN_BICICLETAS -> BikeStationMapController(app, this, locationRequest)
            ORIGEN_PUNTOS_RECARGA -> PuntoRecargaMapManager(app, this, locationRequest)
            else -> LocationMapPresenter(app, this, locationRequest)
        }

        // Without the permission, the my-location layer waits for onRequestPermissionsResult. With
        // it, the layer is enabled at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE
            )
        } else {
            mapManager?.enableMyLocation(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_list_home, menu)
        viewListItem = menu.findItem(R.id.action_view_list)
        viewMapItem = menu.findItem(R.id.action_view_map)
        // Only the locator keeps a list of its points behind the map.
        viewListItem?.isVisible = mapManager is LocationMapPresenter
        // The screen opens on the map, so its own item starts hidden.
        viewMapItem?.isVisible = false
        ThemeHelper.getInstance().applyMenuTheme(this, menu)
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            // The two items swap, so exactly one of them is visible after each tap.
            R.id.action_view_list -> {
                mapManager?.onResumeMap()
                viewListItem?.isVisible = false
                viewMapItem?.isVisible = true
                true
            }
            R.id.action_view_map -> {
                mapManager?.onPauseMap()
                viewMapItem?.isVisible = false
                viewListItem?.isVisible = true
                true
            }
            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull treats an empty result, as from a cancelled request, as a refusal and leaves
        // my-location off.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE
            && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            mapManager?.enableMyLocation(true)
        }
    }

    /**
     * A tap on a stop's info window opens that stop; the title starts with its code ("123#" or
     * "123\nName"). Other markers (sale points, bike stations) have no stop code.
     */
    override fun onInfoWindowClick(marker: MarkerWrapper) {
        // For example, "123\nName" gives 123 and "123#x" gives 123. A title without a leading
        // number makes toLongOrNull return null, and the method returns.
        val codParada = marker.title.substringBefore('\n').substringBefore('#').trim().toLongOrNull() ?: return
        // No data service or an unknown code opens nothing.
        val parada = app?.getOrInitDataService()?.findParada(codParada) ?: return
        val intent = Intent(this, InformacionParadaActivity::class.java)
        intent.putExtra("paradaActiva", parada)
        startActivity(intent)
    }

    /**
     * The location client is connected: the controller gets every new position of the device.
     */
    @SuppressLint("MissingPermission")
    override fun onConnected(bundle: Bundle?) {
        // Registers only when no callback exists yet, Google Play services are available and fine
        // location is granted. Otherwise no updates are requested.
        if (locationCallback == null && ServiceAvailability.isGmsAvailable()
            && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            val callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    // A result without a last location is skipped.
                    result.lastLocation?.let { mapManager?.onLocationChanged(it) }
                }
            }
            locationCallback = callback
            // On the main looper, the controller receives positions on the UI thread and can
            // update the map directly.
            LocationServices.getFusedLocationProviderClient(this)
                .requestLocationUpdates(locationRequest, callback, Looper.getMainLooper())
        }
    }

    override fun onConnectionSuspended(reason: Int) {
        // Clearing the callback lets the next onConnected register a fresh one.
        stopLocationUpdates()
    }

    /**
     * Connection failures are ignored: the map simply gets no positions.
     */
    override fun onConnectionFailed(gmsResult: ConnectionResult?, hmsResult: com.huawei.hms.api.ConnectionResult?) {
    }

    override fun onStop() {
        super.onStop()
        // Updates are removed before the client is disconnected, and the callback is cleared for
        // the next connection.
        stopLocationUpdates()
        mapManager?.disconnectLocationClient()
    }

    override fun onRestart() {
        super.onRestart()
        // The client is first connected once the map is ready; after a stop it is connected again.
        if (mapManager?.map != null) mapManager?.connectLocationClient()
    }

    private fun stopLocationUpdates() {
        locationCallback?.let {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(it)
        }
        // Cleared even when nothing was registered, which keeps the onConnected check accurate.
        locationCallback = null
    }

    companion object {
        private const val ORIGEN_PARADA = 789
        private const val ORIGEN_LINEA = 456
        private const val ORIGEN_BICICLETAS = 147
        private const val ORIGEN_PUNTOS_RECARGA = 135
        /**
         * Matched in onRequestPermissionsResult to recognise this screen's location request.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
    }
}
