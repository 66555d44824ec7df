/*
 * Runs a foreground service that scans for beacons and turns scan results into throne
 * notifications and local broadcasts. BeaconReceiver or startService launches it. onStartCommand
 * posts the ongoing notification, then startScanning registers scanCallback with the shared
 * BeaconScanner. Through the callback the scanner shows or cancels per-beacon notifications,
 * compares visible minors with the previous set to broadcast found or lost events, and triggers a
 * sweep of stored notified thrones at each cycle end. The repository and the detected list live in
 * the companion object, so startService must set the repository before callbacks query it.
 */
package es.beldevo.emt.service.beacons

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import beacon.BeaconScanner
import app.core.NotificationHelper
import app.core.PreferencesStore
import app.database.TransitRepository
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.InformacionWebActivity
import es.beldevo.emt.model.tronos.Cofradia
import es.beldevo.emt.model.tronos.TronosVistosNotificados
import beaconmodel.Beacon
import beaconmodel.BeaconAction
import java.sql.SQLException

class BeaconService : Service() {
    companion object {
        private val TAG = BeaconService::class.java.simpleName
        private var repository: TransitRepository? = null
        /**
         * Holds the minors reported by the latest onMinorsFound call, shared by every instance and
         * by outside readers.
         */
        private var detectedBeacons : MutableList<String> = mutableListOf()

        fun getDetectedBeacons() : MutableList<String> = detectedBeacons
        fun getTag() : String = TAG
        fun setRepository(d: TransitRepository?) {
            repository = d
        }

        /**
         * The repository is set before the start request because the callbacks read it through
         * repository!!. On Android O and later, a service started this way must call
         * startForeground soon, which onStartCommand does.
         */
        fun startService(context: EmtApp) {
            setRepository(context.getOrInitDataService())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(Intent(context, BeaconService::class.java))
            } else {
                context.startService(Intent(context, BeaconService::class.java))
            }
        }

        fun stopService(context: Context){
            // Stopping goes through BeaconReceiver's close action, which calls
            // Context.stopService.
            val beaconIntent = Intent(context, BeaconReceiver::class.java)
            beaconIntent.setAction("es.emt.receiver.alarmmanager.close")
            context.sendBroadcast(beaconIntent)
        }
    }

    private var beaconScanner: BeaconScanner? = null
    private val binder = LocalBinder()
    private var scanCallback: BeaconScanner.ScanListener = object : BeaconScanner.ScanListener {
        // Major is used as the cofradia id and minor as the throne id. The minor string is also
        // the notification tag, and its Int value is the notification id, so minor must parse as
        // an integer.
        override fun onNotifyBeacons(thrones: List<Beacon>) {
            for (beacon in thrones) {
                val app = application as EmtApp
                val tempCofradia = loadCofradia(app, beacon.major.toLong())
                // When the cofradia cannot be loaded, an empty Cofradia is used. The throne name
                // part is then empty.
                val mensaje = application.getString(R.string.mensaje_notificacion_tronos_1) + findThroneName(beacon.minor.toLong(), tempCofradia) + application.getString(R.string.mensaje_notificacion_tronos_2) + tempCofradia.nombre + application.getString(R.string.mensaje_notificacion_tronos_3)
                val bundle = Bundle()
                bundle.putBoolean("notificacionTrono", true)
                bundle.putString("idTrono", beacon.minor)
                bundle.putLong("idCofradia", beacon.major.toLong())

                NotificationHelper.getInstance().showNotification(app,
                    InformacionWebActivity::class.java,
                    bundle,
                    mensaje,
                    beacon.minor,
                    beacon.minor.toInt())
            }
        }

        override fun onCancelBeacons(thrones: List<Beacon>) {
            for (beacon in thrones) {
                // Cancels with the same tag and id pair used when the notification was shown.
                NotificationHelper.getInstance().cancelNotification(beacon.minor, beacon.minor.toInt())
            }
        }

        override fun onMinorsFound(beaconsDetected: List<String>) {
            Log.d(getTag(),"onBusesDetected")
            var isDetected = false
            var isLost = false
            // Example: previous [A, B], now [B, C] gives C found and A lost, so both broadcasts go
            // out. Previous and current both empty match this branch, loop over nothing and send
            // nothing.
            if (beaconsDetected.isNotEmpty() || getDetectedBeacons().isEmpty()) {
                for(i in beaconsDetected){
                    if (!getDetectedBeacons().contains(i)) {
                        isDetected = true
                        Log.d(getTag(),"Found : $i")
                    }
                }
                for(i in getDetectedBeacons()){
                    if (!beaconsDetected.contains(i)) {
                        isLost = true
                        Log.d(getTag(),"Lost : $i")
                    }
                }

            } else {
                // Every previously detected beacon is gone
                isLost = true
            }
            // The list is refilled in place rather than replaced.
            getDetectedBeacons().clear()
            getDetectedBeacons().addAll(beaconsDetected)
            if(isDetected) {
                LocalBroadcastManager.getInstance(EmtApp.context!!)
                    .sendBroadcast(Intent("broadcast_new_beacon"))
            }
            if(isLost) {
                LocalBroadcastManager.getInstance(EmtApp.context!!)
                    .sendBroadcast(Intent("broadcast_lost_beacon"))
            }
        }

        override fun onScanCycleEnd() {
            cancelStaleNotifications()
        }

    }

    fun startScanning() {
        Log.d(TAG, "START()")
        // A fresh empty list means the first scan after a start reports every visible minor as
        // found.
        detectedBeacons = mutableListOf()
        // Without fine location permission the scanner is not started, but the foreground
        // notification stays up.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            beaconScanner = BeaconScanner.getInstance()
            beaconScanner?.addListener(scanCallback)
            beaconScanner?.start(this)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }



    override fun onDestroy() {
        Log.d(TAG, "onDestroy() ${PreferencesStore.getInstance(this)}")
        beaconScanner?.removeListener(scanCallback)
        beaconScanner?.stop()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        val alarmManagerIntent = Intent(this, BeaconReceiver::class.java)
        alarmManagerIntent.setAction("es.emt.receiver.alarmmanager.close")
        var notification: Notification? = null
        var channel: NotificationChannel

        // Android O and later needs the channel and uses the channel id. The sound is nulled and
        // vibration set to zero so the ongoing notification stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var builder = NotificationCompat.Builder(this, "ibeacons_channel_emt")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notificaciones_blanco)
                .setSound(null)
                .setVibrate(longArrayOf(0L))
                .setDefaults(0)
                .setChannelId("ibeacons_channel_emt")
                .setAutoCancel(false)
            // Android S and later gets plain text; older versions show the custom service_beacon
            // layout.
            builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setContentText(getString(R.string.servicio_beacons))
            } else {
                builder.setContent(RemoteViews(packageName, R.layout.service_beacon))
            }
            notification = builder.build()
            channel = NotificationChannel("ibeacons_channel_emt", "Transit", NotificationManager.IMPORTANCE_DEFAULT)
            channel.vibrationPattern = longArrayOf(0L)
            channel.setSound(null, null)
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists does not reset the settings the user
            // chose for it.
            notificationManager.createNotificationChannel(channel)
        } else {
            notification = NotificationCompat.Builder(this, "ibeacons_channel_emt")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notificaciones_blanco)
                .setContent(RemoteViews(packageName, R.layout.service_beacon))
                .setSound(null)
                .setVibrate(longArrayOf(0L))
                .setDefaults(0)
                .setAutoCancel(false)
                .build()
        }
        // Foreground id 102 is posted before scanning begins, and on each start command.
        startForeground(102, notification)
        startScanning()
        // START_STICKY lets the system restart the service after a kill with a null intent. The
        // intent is not read, so scanning simply resumes.
        return START_STICKY;
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        Log.d(TAG,"onTaskRemoved()")
        // Swiping the app out of recents stops the service and, through onDestroy, the scanner.
        stopSelf()
    }

    /**
     * For each stored seen-and-notified throne, rebuilds a Beacon from its cofradia id and throne
     * id, and cancels its notification when Beacon computes CANCEL_NOTIFICATION. The first
     * exception ends the whole sweep and is only printed.
     */
    private fun cancelStaleNotifications() {
        try {
            val connectedCofradias: MutableList<TronosVistosNotificados> = repository!!.findTronosVistosNotificados()
            for (notificados in connectedCofradias) {
                val app = applicationContext as? EmtApp
                if (app != null) {
                    val beacon = Beacon("", "", notificados.cofradiaId.toString(),notificados.id.toString(), app)
                    if (beacon.action == BeaconAction.CANCEL_NOTIFICATION) {
                        NotificationHelper.getInstance().cancelNotification(beacon.minor,beacon.minor.toInt())
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadCofradia(app: EmtApp, l: Long): Cofradia {
        val tempCofradia: Cofradia
        try {
            // Takes the first match. An empty result throws IndexOutOfBoundsException, and a null
            // repository throws too; both fall to the generic catch and yield an empty Cofradia.
            tempCofradia = repository!!.findCofradiasById(l)[0]
        } catch (e: SQLException) {
            e.printStackTrace()
            return Cofradia()
        } catch (e: Exception) {
            e.printStackTrace()
            return Cofradia()
        }
        return tempCofradia
    }

    private fun findThroneName(l: Long, cofradia: Cofradia): String {
        // A null throne list returns an empty name at once.
        val tronos = ArrayList(cofradia.tronos ?: return "")
        var mensaje: String = ""
        for (trono in tronos) {
            // No match leaves the name empty. With duplicate ids, the last match wins.
            if (l == trono.id) {
                mensaje = trono.nombre ?: ""
            }
        }
        return mensaje
    }

    /**
     * Carries no members, so a bound client gets only the binder itself.
     */
    inner class LocalBinder : Binder()
}
