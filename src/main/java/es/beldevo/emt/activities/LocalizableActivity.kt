/*
 * Base activity that obtains the location permission and keeps a location client connected while
 * the screen is visible. onCreate builds a request and either starts updates at once or shows an
 * explanation dialog that leads to the system prompt, whose answer returns to
 * onRequestPermissionsResult under request code 1. startLocationUpdates builds a single
 * ApiClientWrapper, with this activity as connection and failure listener, and connects it. onStop
 * disconnects it, and onRestart reconnects it if the permission still holds. Each connection runs
 * a settings check against the same request in onConnected, and declining at either dialog
 * finishes the activity.
 */
package es.beldevo.emt.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Html

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult

import es.beldevo.emt.R

import app.connection.ApiClientWrapper
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse

/**
 *
 * Clase base para la obtención de la localización actual del usuario.
 * Podrán heredar de ella las clases que requieran de la localización
 * actual del usuario y querrán escuchar los cambios de localización
 * del usuario.
 *
 */
open class LocalizableActivity : AbstractLocalizableActivity() {

    /**
     * Built on the first call to startLocationUpdates and reused across stop and restart cycles.
     */
    private var locationClient: ApiClientWrapper? = null
    /**
     * Created in onCreate before any connect, so onConnected can dereference it.
     */
    private var locationRequest: LocationRequest? = null
    private var permissionDialog: AlertDialog? = null
    /**
     * Private and never set to true in this class, so onConnected runs the settings check on every
     * connection.
     */
    private var locationUpdatesActive = false
    private val requestCode = 55445

    /**
     * From API S, both fine location and Bluetooth scan must be granted. From M, only fine
     * location is needed. Below M, this returns true without any check.
     */
    private val hasLocationPermission: Boolean
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val locationAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                val btAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                locationAccess && btAccess
            }else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                permissionCheck == PackageManager.PERMISSION_GRANTED
            } else true
        }

    /**
     * The client calls this after connect(), and again after each reconnection from onRestart.
     */
    override fun onConnected(bundle: Bundle?) {
        if (!locationUpdatesActive) {
            // Comprobamos la configuración de localización del dispositivo
            // y dejamos constancia del resultado.

            val settingsRequestBuilder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest!!)
            // checkLocationSettings runs asynchronously, and the listener is called once the check
            // completes.
            LocationServices.getSettingsClient(this)
                    .checkLocationSettings(settingsRequestBuilder.build())
                    .addOnCompleteListener { task ->
                        // A failed check (e.g. location off) has no result to read.
                        if (task.isSuccessful) {
                        val locationSettingsResponse: LocationSettingsResponse = task.result
                        print("------>response: " + locationSettingsResponse.locationSettingsStates)
                        }
                    }
        }
    }

    override fun onConnectionFailed(result: ConnectionResult?, result1: com.huawei.hms.api.ConnectionResult?) {
    }

    override fun onConnectionSuspended(cause: Int) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        locationRequest = LocationRequest.create()
        // Intervals are in milliseconds: updates every 10 seconds, and never faster than every 5
        // seconds.
        locationRequest!!.setInterval(10000L).setFastestInterval(5000L).setPriority(100)

        // Below M the getter returns true, so updates start without any prompt.
        if (hasLocationPermission) {
            startLocationUpdates()
        } else {
            showPermissionDialog()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only code 1, the code used by showPermissionDialog, is handled. Other codes are ignored.
        when (requestCode) {
            1 -> {
                val permissionGranted = when {
                    // On S and later two permissions are requested, so two results are read. Index
                    // 1 is BLUETOOTH_SCAN, following the order of the request array.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    // Below M showPermissionDialog requests nothing, so false there is only a
                    // fallback.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    else -> false
                }

                if (permissionGranted) {
                    // An exception while connecting is printed, and the screen stays open without
                    // location.
                    try {
                        startLocationUpdates()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // A denial leads to the app's settings page, because the system prompt is not
                    // shown again here.
                    DialogHelper.getInstance().buildAlertDialog(this, getString(R.string.journey_dialog_settings_for_permissions_title),
                            Html.fromHtml(getString(R.string.journey_dialog_settings_for_permissions_message), 0),
                            getString(R.string.journey_dialog_settings_for_permissions_possitive_button),
                            getString(R.string.btn_salir),
                            object : DialogCallback() {
                                override fun onConfirm() {
                                    permissionDialog?.dismiss()
                                    // The activity closes. Once the user grants the permission in
                                    // settings, reopening the screen passes the check in onCreate.
                                    finish()
                                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "es.beldevo.emt", null))
                                    startActivity(intent)
                                }

                                override fun onCancel() {
                                    permissionDialog?.dismiss()
                                    finish()
                                }
                            }).show()
                }
            }
        }
    }

    private fun showPermissionDialog() {
        // The prompt is skipped on a finishing or destroyed activity, where a dialog cannot be
        // shown.
        if (!isDestroyed && !isFinishing) {
            permissionDialog = DialogHelper.getInstance().buildAlertDialog(this,
                    getString(R.string.title_permiso_trayecto),
                    getString(R.string.message_permiso_trayecto),
                    getString(R.string.continuar), getString(R.string.btn_salir),
                    object : DialogCallback() {
                        override fun onConfirm() {
                            // The explanation dialog is dismissed before the system permission
                            // prompt appears.
                            permissionDialog!!.dismiss()
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                ActivityCompat.requestPermissions(this@LocalizableActivity,
                                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN), 1)
                            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                ActivityCompat.requestPermissions(this@LocalizableActivity,
                                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
                            }
                        }

                        override fun onCancel() {
                            permissionDialog!!.dismiss()
                            // Declining the explanation closes the activity without requesting any
                            // permission.
                            finish()
                        }
                    })
            permissionDialog!!.show()
        }
    }

    fun startLocationUpdates() {
        if (locationClient == null) {
            locationClient = ApiClientWrapper
                    .Builder(this)
                    .addConnectionCallbacks(this)
                    .addFailureListener(this)
                    .build()
        }

        locationClient?.apply {
            // isConnected is nullable. connect runs only when the client is not yet connected, so
            // repeated calls do not reconnect it.
            if (!isConnected!!) {
                connect()
            }
        }
    }

    /**
     * In this class, onCreate, a granted permission result and onRestart call startLocationUpdates.
     * After onStop, the client stays disconnected until it is called again.
     */
    private fun stopLocationUpdates() {
        locationClient?.apply {
            if (isConnected!!) {
                disconnect()
            }
        }
    }

    public override fun onStop() {
        super.onStop()
        // Disconnecting on stop keeps location work off while the activity is not visible.
        stopLocationUpdates()
    }

    override fun onRestart() {
        super.onRestart()
        // The permission is checked again because it can be revoked in settings while the activity
        // is stopped.
        if (hasLocationPermission) {
            startLocationUpdates()
        }
    }
}
