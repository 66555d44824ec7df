/*
 * Shows nearby defibrillators on a map, sorted by distance from the user, and opens walking
 * directions or the phone dialer for a chosen one. The presenter loads the list and reports back
 * through the view callbacks (showLoading, showDesfibriladores, hideLoading, showError), which
 * post their UI work with runOnUiThread. Once location settings check out, onConnected registers a
 * LocationUpdateCallback that re-sorts and redraws the list each time the user moves more than 25
 * m. The shared app.location holds the latest fix, and it feeds the distance sort and the
 * navigation URLs. Location updates are removed and the presenter is cancelled in onDestroy.
 */
package es.beldevo.emt.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import app.connection.ServiceAvailability
import app.desfibriladores.DesfibriladoresModule
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import app.map.DeasMapController
import app.map.MapScreenController
import app.presenter.DesfibriladoresPresenter
import app.presenter.DesfibriladoresView
import domain.model.Desfibrilador
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnSuccessListener

class DEAsActivity : AbstractLocalizableActivity(), DesfibriladoresView {

    /** the model to keep shared data */
    private var app: EmtApp? = null
    /**
     * List and map toggle items, read in onOptionsItemSelected; they stay null until
     * onCreateOptionsMenu runs, so every use goes through setItemEnabledVisible or a safe call.
     */
    private var startItem: MenuItem? = null
    private var mapItem: MenuItem? = null
    private var refreshItem: MenuItem? = null
    private var toolbar: Toolbar? = null
    private var mapManager: MapScreenController? = null
    private var progressBar: ProgressBar? = null
    /**
     * Last list sorted by distance, kept so location updates can re-sort it without reloading.
     */
    private var devices: List<Desfibrilador>? = null
    private var refreshAnimation: Animation? = null
    /**
     * Reference point for the 25 m movement threshold in LocationUpdateCallback.
     */
    private var lastLocation: Location? = null
    private var locationRequest: LocationRequest = LocationRequest.create()
    /**
     * At most one callback is registered at a time: onConnected removes this one before
     * registering a new one, and onDestroy removes it for good.
     */
    private var locationCallback: LocationCallback? = null
    private val loader: DesfibriladoresPresenter = DesfibriladoresModule.createPresenter(this)
    /**
     * Read only by hideLoading, which hides the progress bar while this is true.
     */
    private var showProgress = true

    override fun onConnectionFailed(result: ConnectionResult?, hmsResult: com.huawei.hms.api.ConnectionResult?) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as EmtApp
        this.app = app
        this.lastLocation = app.location

        setContentView(R.layout.deas_activity)

        this.locationRequest = LocationRequest.create()
        // Updates are requested every 10 s (10000 ms) and accepted as often as every 5 s.
        this.locationRequest.setInterval(10000L).setFastestInterval(5000L).setPriority(100)

        setTitleResource(R.string.desfibriladores)
        toolbar = findViewById(R.id.emtToolbar)

        progressBar = findViewById(R.id.progressBar)
        refreshAnimation = AnimationUtils.loadAnimation(this, R.anim.refresh)

        // The same locationRequest instance is handed to the map controller, so both work with the
        // same update intervals.
        mapManager = DeasMapController(
            this.app!!,
            this,
            locationRequest
        )

        // Loading starts at once, without waiting for a location fix; if app.location is still
        // null, every distance is null and the list keeps the presenter's order.
        this.loader.loadDesfibriladores()

        // Check if location permissions are enabled
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The answer comes back in onRequestPermissionsResult, which turns on the my-location
            // layer only if the permission was granted.
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        } else {
            mapManager?.enableMyLocation(true)
        }
    }

    /**
     * Does nothing while app.location is unset, because there is no fix to start from yet.
     */
    private fun navigateWithGoogleMaps(desfibrilador: Desfibrilador) {
        // The source address is the shared app fix, for example saddr=40.4,-3.7&daddr=40.41,-3.69
        // for the two points.
        val location = this.app?.location ?: return
        val builder = StringBuilder()
        builder.append("http://maps.google.com/maps?saddr=")
        builder.append(location.latitude)
        builder.append(",")
        builder.append(location.longitude)
        builder.append("&daddr=")
        builder.append(desfibrilador.latitude)
        builder.append(",")
        builder.append(desfibrilador.longitude)
        builder.append("&dirflg=w") //walking directions
        try {
            // open the Google Maps app directly
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(builder.toString())
            )
            // Pinning the target class makes startActivity throw if that maps app is missing,
            // which sends control to the catch branch.
            intent.setClassName(
                "com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity"
            )
            startActivity(intent)
        } catch (e: Exception) {
            // fall back to any app that can open the URL
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(builder.toString())))
        }
    }

    private fun navigateWithPetalMaps(desfibrilador: Desfibrilador) {
        // Builds the same source and destination pair as navigateWithGoogleMaps, but with this
        // service's route URL and its walk parameter.
        val location = this.app?.location ?: return
        val builder = StringBuilder()
        builder.append("https://www.petalmaps.com/routes/?saddr=")
        builder.append(location.latitude)
        builder.append(",")
        builder.append(location.longitude)
        builder.append("&daddr=")
        builder.append(desfibrilador.latitude)
        builder.append(",")
        builder.append(desfibrilador.longitude)
        builder.append("&type=walk") //walking directions
        try {
            // open the Petal Maps app directly
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(builder.toString())
            )
            intent.setClassName(
                "com.huawei.maps.app",
                "com.huawei.maps.app.MapsActivity"
            )
            startActivity(intent)
        } catch (e: Exception) {
            // fall back to any app that can open the URL
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(builder.toString())))
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed.
     */
    fun callDesfibrilador(desfibrilador: Desfibrilador) {
        this.startActivity(
            Intent(
                Intent.ACTION_DIAL,
                Uri.parse("tel:" + desfibrilador.phone)
            )
        )
    }

    /**
     * Google services win when both are present; if neither is available, nothing happens.
     */
    fun navigateTo(desfibrilador: Desfibrilador) {
        if (ServiceAvailability.isGmsAvailable())
            navigateWithGoogleMaps(desfibrilador)
        else if (ServiceAvailability.isHmsAvailable())
            navigateWithPetalMaps(desfibrilador)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.menu_activity_deas, menu)
        ThemeHelper.getInstance().applyMenuTheme(this, menu);

        this.startItem = menu.findItem(R.id.action_view_list)
        this.mapItem = menu.findItem(R.id.action_view_map)
        // The map item starts hidden, so only the list item shows until the user toggles.
        setItemEnabledVisible(this.mapItem, false)
        this.refreshItem = menu.findItem(R.id.action_refresh)
        // Refresh stays disabled until hideLoading runs after the first load ends.
        this.refreshItem?.isEnabled = false

        return true
    }

    /**
     * Enabled and visible are always set together, so a hidden item can't be triggered.
     */
    private fun setItemEnabledVisible(item: MenuItem?, visible: Boolean) {
        if (item == null) return

        item.isEnabled = visible
        item.isVisible = visible
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.getItemId()) {
            R.id.action_refresh -> {
                // Runs the full presenter cycle again, and its callbacks disable and re-enable
                // this item.
                this.loader.loadDesfibriladores()
                return true
            }

            R.id.action_view_list -> {
                mapManager?.let {
                    // The bottom sheet is collapsed before the map resumes, so it doesn't cover
                    // the map.
                    if ((mapManager as DeasMapController).isBottomSheetExpanded) {
                        (mapManager as DeasMapController).collapseBottomSheet()
                    }
                    it.onResumeMap()
                    // Swaps the two toggle items, so exactly one of them shows at a time.
                    setItemEnabledVisible(this.startItem, false)
                    setItemEnabledVisible(this.mapItem, true)
                }

                return true
            }

            R.id.action_view_map -> {
                // Mirror of the list branch: it pauses the map and swaps the toggle items back.
                mapManager?.let {
                    (it as DeasMapController).collapseBottomSheet()
                    it.onPauseMap()
                    setItemEnabledVisible(this.mapItem, false)
                    setItemEnabledVisible(this.startItem, true)
                }

                return true
            }

            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        println("----request code: $requestCode")
        when (requestCode) {
            LOCATION_PERMISSION_REQUEST_CODE -> {
                // Only the first result is checked, which fits the single permission asked for in
                // onCreate; an empty array (cancelled request) gives null and is treated as
                // denied.
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    this.mapManager?.enableMyLocation(true)
                }
            }
        }
    }

    /**
     * Calculate and return the distance from a point
     * @param pointTo The point, or null
     * @return The distance in meters, or null if there is no point
     */
    private fun distanceFrom(desfibrilador: Desfibrilador, pointTo: Location?): Double? {
        // Yields the straight-line distance in meters as computed by Location.distanceBetween,
        // widened from Float to Double.
        var result: Double? = null

        if (pointTo != null) {
            val distanceResults = FloatArray(1)

            android.location.Location.distanceBetween(
                pointTo.latitude,
                pointTo.longitude,
                desfibrilador.latitude.toDouble(),
                desfibrilador.longitude.toDouble(),
                distanceResults
            )

            result = distanceResults.getOrNull(0)?.toDouble();
        }

        return result
    }

    /**
     * Inner class so it can read and update the activity's lastLocation, devices and mapManager.
     */
    inner class LocationUpdateCallback : LocationCallback() {

        override fun onLocationResult(locationResult: LocationResult) {
            val locations = locationResult.locations

            // Only the first location in a batch is used.
            val currentLocation = locations.firstOrNull()

            if (currentLocation != null) {
                this@DEAsActivity?.let {

                    // Stays 0 when there is no previous fix; the null check below handles that
                    // case.
                    var distance = FloatArray(1)
                    it.lastLocation?.let {
                        android.location.Location.distanceBetween(
                            it.latitude, it.longitude,
                            currentLocation.latitude, currentLocation.longitude,
                            distance
                        )
                    }

                    // Example: a new fix 30 m from the last one replaces it and re-sorts the list,
                    // while a fix 10 m away is ignored, which avoids redrawing the map on small
                    // jitter.
                    if (it.lastLocation == null || distance[0] > 25F) {
                        it.lastLocation = currentLocation
                        it.app?.location = currentLocation

                        // recompute device distances, sort the list and show it on the map
                        devices?.let { devList ->
                            it.devices = sortByDistance(devList, currentLocation)

                            (it.mapManager as DeasMapController).setStations(it.devices!!)
                        }
                    }
                }
            }
        }
    }

    override fun onConnected(connectionHint: Bundle?) {
        // Updates are only requested after the device settings are confirmed to meet
        // locationRequest.
        var locationSettings = LocationSettingsRequest.Builder()
            .addLocationRequest(this.locationRequest).build()

        val result = LocationServices.getSettingsClient(this)
            .checkLocationSettings(locationSettings)

        result?.addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {

            override fun onSuccess(
                locationSettingsResponse: LocationSettingsResponse
            ) {
                // Removing the previous callback first stops a repeat onConnected from leaving two
                // callbacks running.
                locationCallback?.let { LocationServices.getFusedLocationProviderClient(this@DEAsActivity).removeLocationUpdates(it) }
                val callback = LocationUpdateCallback()
                locationCallback = callback
                LocationServices.getFusedLocationProviderClient(this@DEAsActivity).requestLocationUpdates(locationRequest,
                    callback, null);

                // Seeds app.location and lastLocation with the last known fix, so later updates
                // are measured against it; this may also set both to null.
                LocationServices.getFusedLocationProviderClient(this@DEAsActivity).lastLocation.addOnSuccessListener { location : Location? ->
                    app?.location = location
                    lastLocation = app?.location
                }
            }
        })
    }


    override fun onStop() {
        super.onStop()
        // Location updates registered by this activity itself stay active until onDestroy.
        this.mapManager?.let { it.disconnectLocationClient() }
    }

    override fun onDestroy() {
        // Removed before super.onDestroy so no callback reaches the activity after it is gone.
        locationCallback?.let { LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(it) }
        locationCallback = null
        loader.cancel()
        super.onDestroy()
    }


    override fun onConnectionSuspended(cause: Int) {

    }

    override fun showLoading(parent: DesfibriladoresPresenter) {
        // Posted to the UI thread so the presenter may call this from any thread.
        runOnUiThread {
            this.refreshItem?.setEnabled(false)
            startRefreshAnimation()
        }
    }

    override fun showDesfibriladores(parent: DesfibriladoresPresenter, desfibriladores: List<Desfibrilador>) {
        // Sorting runs on the calling thread; only the map update is posted to the UI thread.
        this.devices = sortByDistance(desfibriladores, app?.location)

        runOnUiThread {
            if (mapManager is DeasMapController) {
                (mapManager as DeasMapController).setStations(devices!!)
            }
        }
    }

    /**
     * Example: distances 300 m, 120 m and 800 m come out as 120, 300, 800.
     */
    private fun sortByDistance(defibrillators: List<Desfibrilador>, location: Location?): List<Desfibrilador> {
        // Copies the list but not its elements: the distance field is written on the shared
        // Desfibrilador objects.
        val result = defibrillators.toMutableList()

        for (des in result) {
            des.distance = this.distanceFrom(des, location)
        }

        // unknown distances compare as equal
        result.sortWith { desfibrilador1, desfibrilador2 ->
            val left = desfibrilador1?.distance
            val right = desfibrilador2?.distance

            if (left != null && right != null && left != right)
                if (left < right) -1 else 1
            else
                0
        }

        return result
    }

    /**
     * Re-enables refresh and stops its spinning icon whether the load succeeded or failed.
     */
    override fun hideLoading(parent: DesfibriladoresPresenter) {
        runOnUiThread {
            if (this.showProgress) {
                this.progressBar?.visibility = View.GONE
            }

            this.refreshItem?.setEnabled(true)
            stopRefreshAnimation()
        }
    }

    /**
     * The error details in err are not shown; the user gets a fixed title and message.
     */
    override fun showError(parent: DesfibriladoresPresenter, err: Throwable) {
        runOnUiThread {
            DialogHelper.getInstance().showMessage(
                this,
                getString(R.string.titulo_error),
                getString(R.string.desfibriladores_error)
            )
        }
    }

    private fun startRefreshAnimation() {
        // Finds the refresh icon's view in the toolbar, because the MenuItem itself cannot be
        // animated.
        toolbar?.findViewById<ActionMenuItemView>(R.id.action_refresh)?.startAnimation(refreshAnimation)
    }

    private fun stopRefreshAnimation() {
        toolbar?.findViewById<ActionMenuItemView>(R.id.action_refresh)?.clearAnimation()
    }

    /**
     * Back first collapses an open bottom sheet, and only then leaves the activity.
     */
    override fun onBackPressed() {
        when (mapManager) {
            is DeasMapController ->  {
                if ((mapManager as DeasMapController).isBottomSheetExpanded){
                    (mapManager as DeasMapController).collapseBottomSheet()
                } else {
                    super.onBackPressed()
                }
            }
            else ->  {
                super.onBackPressed()
            }
        }

    }

    companion object {
        private const val LOCATION_PERMISSION_REQUEST_CODE: Int = 1
    }
}
