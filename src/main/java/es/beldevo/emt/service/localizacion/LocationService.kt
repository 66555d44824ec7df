/*
 * Runs a foreground service that requests fused location fixes and publishes them to the app.
 * onCreate posts the ongoing notification and then builds the location callback, the API client,
 * the fused and settings clients and the request. Once the API client reports onConnected, the
 * location settings are checked, and updates start on success or on status code 6. Each non-mock
 * fix is written to EmtApp, sent as a local broadcast and, while a trajectory is active, renews
 * the subscription to that bus's topic. Stopping the service, directly or through the close
 * broadcast, removes the updates and the notification.
 */
package es.beldevo.emt.service.localizacion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.firebase.messaging.FirebaseMessaging
import app.connection.ApiClientWrapper
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient

class LocationService : Service(), ApiClientWrapper.ConnectionCallbacks, ApiClientWrapper.FailureCallbacks {

    /**
     * These stay null until onCreate runs createLocationRequest; the !! uses further down depend
     * on that having succeeded.
     */
    private var locationRequest: LocationRequest? = null
    private var locationClient: FusedLocationProviderClient? = null
    private var settingsRequest: LocationSettingsRequest? = null
    private var settingsClient: SettingsClient? = null
    private var locationCallback: LocationCallback? = null
    private var apiClient: ApiClientWrapper? = null

    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
    }

    /**
     * Binding returns an empty binder that exposes no methods to the bound client.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    @Synchronized private fun buildApiClient() {
        // Init the API client.
        try {
            // Clearing apiClient first means a failed build leaves it null, and
            // checkLocationSettings then does nothing.
            apiClient = null
            apiClient = ApiClientWrapper.Builder(this)
                .addConnectionCallbacks(this)
                .addFailureListener(this)
                .build()

            // connect reports back through onConnected, which is the step that starts the settings
            // check.
            apiClient?.connect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createLocationRequest() {
        try {
            // The callback and API client are created first. checkLocationSettings later reads
            // settingsClient and settingsRequest, which are assigned only further down in this
            // method.
            createLocationCallback()
            buildApiClient()
            locationClient = null
            locationClient = LocationServices.getFusedLocationProviderClient(this)
            settingsClient = LocationServices.getSettingsClient(this)
            locationRequest = null
            locationRequest = LocationRequest().apply {
                // Fixes are requested every 10000 ms, that is every 10 seconds, and never faster.
                interval = 10000
                fastestInterval = 10000
                priority = 100
            }
            // The settings request wraps the same location request, so the check tests exactly
            // what requestLocationUpdates will ask for.
            val builder = LocationSettingsRequest.Builder()
            builder.addLocationRequest(locationRequest!!)
            settingsRequest = null
            settingsRequest = builder.build()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createLocationCallback() {
        try {
            locationCallback = null
            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    super.onLocationResult(locationResult)

                    // The mock check reads the first location of the batch, while the stored
                    // values come from lastLocation; these are the same fix when the batch has one
                    // entry.
                    if (!locationResult.locations.get(0).isFromMockProvider) {
                        val application: EmtApp = application as EmtApp
                        application.location = locationResult.lastLocation
                        application.speed = locationResult.lastLocation.accuracy

                        val intent = Intent("broadcast_locationhandler_location")
                        intent.putExtra("location", locationResult.lastLocation)

                        LocalBroadcastManager.getInstance(this@LocationService).sendBroadcast(intent)

                        // The app resubscribes on every fix while a trajectory is active. The
                        // messaging services leave a bus topic only when a tracking message names
                        // a bus other than the current trajectory's.
                        if (EmtApp.trajectoryController != null)
                            FirebaseMessaging.getInstance().subscribeToTopic("bus" + EmtApp.trajectoryController?.autobus?.codBus)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun checkLocationSettings() {
        try {
            // Without an API client nothing is checked, and updates never start.
            if (apiClient != null) {
                settingsClient!!
                    .checkLocationSettings(settingsRequest)
                    .addOnSuccessListener { locationSettingsResponse: LocationSettingsResponse? -> this.onLocationSettingsSuccess(locationSettingsResponse) }
                    .addOnFailureListener { e: Exception ->
                        this.onLocationSettingsFailure(
                            e
                        )
                    }
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onLocationSettingsSuccess(locationSettingsResponse: LocationSettingsResponse?) {
        requestLocationUpdates()
    }

    private fun onLocationSettingsFailure(e: Exception) {
        val statusCode = (e as ApiException).statusCode
        // Only status code 6 still starts updates; any other failure status leaves the service
        // running without location updates.
        if (statusCode == 6) {
            requestLocationUpdates()
        }
    }

    private fun stopTracking() {
        try {
            removeLocationUpdates()
            // Passing true also removes the foreground notification posted with id 101 in
            // onCreate.
            stopForeground(true)
            stopSelf()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun removeLocationUpdates() {
        try {
            locationClient!!.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun requestLocationUpdates() {
        try {
            // Looper.myLooper() ties delivery to the calling thread; the settings success listener
            // runs on the main thread, so fixes arrive there.
            locationClient!!.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.myLooper()
            )
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onConnected(bundle: Bundle?) {
        checkLocationSettings()
    }

    /**
     * Neither suspension nor failure is handled, so nothing retries, and updates do not start
     * after a failed connection.
     */
    override fun onConnectionSuspended(i: Int) {}

    override fun onConnectionFailed(connectionResult: ConnectionResult?, connectionResult1: com.huawei.hms.api.ConnectionResult?) {}

    override fun onCreate() {
        super.onCreate()
        val receiverIntent = Intent(this, LocationReceiver::class.java).setAction("es.beldevo.acerinox.seguimiento.close")

        val notification: Notification
        // From Android O a notification channel is needed; below it, the channel id passed to the
        // builder is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            val builder = NotificationCompat.Builder(this, "channel_id_emt")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_logo)
                .setSound(null)
                .setVibrate(longArrayOf(0L))
                .setDefaults(0)
                .setChannelId("channel_id_emt")
                .setAutoCancel(false)

            // From Android S the notification shows plain text; older versions use the custom
            // service_location layout.
            notification = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                builder.setContentText(getString(R.string.servicio_ubicacion))
                    .build()
            } else {
                builder.setContent(
                    RemoteViews(
                        packageName,
                        R.layout.service_location
                    )
                ).build()
            }

            // Create a notification channel (required for Android Oreo and above)
            val channel = NotificationChannel(
                "channel_id_emt",
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.vibrationPattern = longArrayOf(0L)
            channel.setSound(null, null)
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel must exist before startForeground posts the notification below.
            notificationManager.createNotificationChannel(channel)

        } else {
            notification = NotificationCompat.Builder(this, "channel_id_emt")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_logo)
                .setContent(
                    RemoteViews(
                        packageName,
                        R.layout.service_location
                    )
                )
                .setSound(null)
                .setVibrate(longArrayOf(0L))
                .setDefaults(0)
                .setAutoCancel(false)
                .build()
        }

        // The service goes foreground before any location work starts.
        startForeground(101, notification)
        createLocationRequest()
    }

    override fun onDestroy() {
        stopTracking()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and rebuilds the whole request chain.
        return START_STICKY
    }

    companion object {
        private val TAG = LocationService::class.java.simpleName

        /**
         * This uses startService; onCreate then promotes the service to the foreground.
         */
        fun startService(context: Context?) {
            val intent = Intent(context, LocationService::class.java)
            context?.startService(intent)
        }

        fun sendCloseBroadcast(context: Context?) {
            // The explicit close action reaches LocationReceiver, which stops the service, so
            // onDestroy runs stopTracking.
            val intent = Intent(context, LocationReceiver::class.java)
            intent.action = "es.beldevo.acerinox.seguimiento.close"
            context?.sendBroadcast(intent)
        }
    }
}
