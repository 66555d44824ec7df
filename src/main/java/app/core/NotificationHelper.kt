/*
 * Builds and posts notifications about tronos and keeps a per-trono record of whether one was
 * already shown, so only the first alert for a trono plays lights, vibration and sound. A single
 * shared instance holds the repository, the notification manager and the last loaded list of
 * notified tronos. sendNotification fills in all three, and the later cancelNotification and
 * clearAllNotifications calls depend on them. Both of those do nothing until at least one
 * notification has been sent.
 */
package app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.database.TransitRepository
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.SeguimientoActivity
import es.beldevo.emt.model.tronos.TronosVistosNotificados
import es.beldevo.emt.service.tronos.CancelBroadcastReceiver
import java.sql.SQLException
import java.util.Calendar

/**
 * Only the companion's getInstance creates an instance. The three fields below stay null until
 * sendNotification runs.
 */
class NotificationHelper private constructor() {

    private var repository: TransitRepository? = null
    private var notificationManager: NotificationManager? = null
    private var tronosNotified: List<TronosVistosNotificados>? = null

    private fun sendNotification(
        context: EmtApp,
        activityClass: Class<*>,
        parameters: Bundle?,
        contentText: String,
        tag: String,
        idTrono: Int
    ) {

        // Each notification's delete intent sends its idTrono to CancelBroadcastReceiver.
        val intentCancel = Intent(context, CancelBroadcastReceiver::class.java)
        intentCancel.putExtra("idTrono", idTrono)
        // A timestamp action makes each intent distinct. Without it, getBroadcast with request
        // code 0 and no update flag would return the earlier PendingIntent, carrying an older
        // idTrono extra.
        intentCancel.setAction(System.currentTimeMillis().toString())
        val pendingIntentCancel = PendingIntent.getBroadcast(
            context.getApplicationContext(), 0, intentCancel, PendingIntent.FLAG_IMMUTABLE
        )

        val builder: Notification
        val bipmapIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.boton_confirmacion)

        // This is fetched again on every call, so clearAllNotifications later uses whichever
        // repository the last send stored.
        repository = context.getOrInitDataService()
        var tn: TronosVistosNotificados? = null
        // This stays true when parameters are null, when the query fails, or when no stored row
        // matches idTrono. Each of those cases gets the full alert.
        var primeraVezVisto = true

        try {
            notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val intent = Intent(context, activityClass)

            // The stored list is only read and cached when parameters is non-null.
            // showTrackingNotification passes an empty Bundle, so it still takes this path.
            if (parameters != null) {
                intent.putExtras(parameters)
                // A unique action keeps each content intent separate, even though every
                // PendingIntent.getActivity call uses request code 0.
                intent.setAction(System.currentTimeMillis().toString())
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

                try {
                    tronosNotified = repository!!.findAllTronosVistosNotificados()

                    // Only the first notification for a trono gets lights, vibration and sound
                    for (notificado in tronosNotified!!) {
                        // Ids are matched by their string form. For example, idTrono 7 matches a
                        // row whose id prints as "7".
                        if (idTrono.toString() == notificado.id.toString()) {
                            tn = notificado
                            // A matching row with isNotificado false leaves the alert on. A row
                            // already marked true selects the silent variant.
                            primeraVezVisto = !notificado.isNotificado
                            break
                        }
                    }
                } catch (e: SQLException) {
                    e.printStackTrace()
                }

            }

            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // From API 26, lights, vibration and sound belong to the channel, not to the
            // notification, so a repeat sighting goes to a channel of its own without them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // First sightings use "emt_channel" and repeats use "emt_channel_silent". Each id
                // keeps its own fixed alert settings.
                val channelId = if (primeraVezVisto) "emt_channel" else "emt_channel_silent"
                val notificationChannel = NotificationChannel(
                    channelId, "CityBus",
                    NotificationManager.IMPORTANCE_HIGH
                )

                val notificationBuilder = Notification.Builder(context, channelId)
                    .setSmallIcon(R.drawable.android_icon_emt_bus)
                    .setContentTitle("CityBus")
                    .setStyle(Notification.BigTextStyle().bigText(contentText))
                    .setContentText(contentText)
                    .setAutoCancel(true)
                    .setChannelId(channelId)
                    .setContentIntent(pendingIntent)
                    .setDeleteIntent(pendingIntentCancel)

                // The large icon is only attached below API 31.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    notificationBuilder.setLargeIcon(bipmapIcon)
                }

                builder = notificationBuilder.build()

                // Android keeps the lights, vibration and sound of a channel as first created.
                // Later createNotificationChannel calls with the same id do not change them.
                notificationChannel.enableLights(primeraVezVisto)
                notificationChannel.enableVibration(primeraVezVisto)
                notificationChannel.setVibrationPattern(if (primeraVezVisto) longArrayOf(100L) else longArrayOf(0L))
                notificationChannel.setSound(
                    if (primeraVezVisto) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) else null,
                    null
                )
                // The channel is registered before notify, so the channel the notification refers
                // to already exists when it is posted.
                notificationManager!!.createNotificationChannel(notificationChannel)
            } else {
                // Below API 26 there are no channels, so alerts are set on the notification
                // itself. Lights and sound come from the defaults, and vibration is set
                // separately.
                builder = NotificationCompat.Builder(context, "emt_channel")
                    .setSmallIcon(R.drawable.android_icon_emt_bus)
                    .setLargeIcon(bipmapIcon)
                    .setContentTitle("CityBus")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
                    .setContentText(contentText)
                    .setAutoCancel(true)
                    .setDefaults(if (primeraVezVisto) NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_SOUND else 0)
                    .setVibrate(if (primeraVezVisto) longArrayOf(100L) else longArrayOf(0L))
                    .setContentIntent(pendingIntent)
                    .setDeleteIntent(pendingIntentCancel)
                    .build()
            }

            // The row is marked notified, with the current epoch millis as a string, before the
            // notification is posted. The next call for this trono then takes the silent path. If
            // the update throws, the post is skipped and the exception is logged.
            if (tn != null && !tn.isNotificado) {
                tn.fechaHora = Calendar.getInstance().timeInMillis.toString()
                tn.isNotificado = true
                repository!!.updateTronoVistoNotificado(tn)
            }

            if (builder != null) {
                notificationManager!!.notify(tag, idTrono, builder)
            }

        } catch (e: Exception) {
            // Every failure ends here and is only logged. Callers are never told that posting
            // failed.
            AppLog.logErrorWithException(TAG, "sendNotification: ", e)
        }

    }

    fun showNotification(context: EmtApp, activityClass: Class<*>, parametros: Bundle, msg: String, tag: String, idTrono: Int) {
        sendNotification(context, activityClass,parametros, msg, tag, idTrono)
    }

    /**
     * The tag and id must match the ones passed to notify.
     */
    fun cancelNotification(tag: String, id: Int) {
        if (notificationManager != null)
            notificationManager!!.cancel(tag, id)
    }

    fun showTrackingNotification(context: EmtApp, msg: String) {
        // A fixed tag and id mean each tracking message replaces the previous tracking
        // notification instead of adding a new one. The same text is then spoken through
        // TtsAnnouncer.
        sendNotification(context, SeguimientoActivity::class.java, Bundle(), msg, "tag", 1884)
        TtsAnnouncer.speak(context, msg)
    }

    fun clearAllNotifications() {
        if (notificationManager != null) {
            // The list is the one loaded by the last sendNotification with non-null parameters
            // (none if that query failed). Both flags are reset so each trono alerts again next
            // time.
            for (notificado in tronosNotified.orEmpty()) {
                notificado.isVistoPrimeraVez = false
                notificado.isNotificado = false

                try {
                    // A failed update is printed and the loop carries on with the remaining rows.
                    repository!!.updateTronoVistoNotificado(notificado)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // All of this app's notifications are cancelled after the flags are reset.
            notificationManager!!.cancelAll()
        }
    }

    companion object {

        /**
         * Logging tag.
         */
        private val TAG = NotificationHelper::class.java.simpleName

        /**
         * Class instance.
         */
        private var instance: NotificationHelper? = null

        /**
         * The instance is created lazily on the first call and returned on every later call.
         */
        fun getInstance(): NotificationHelper {
            if (instance == null) {
                instance = NotificationHelper()
            }

            return instance as NotificationHelper
        }

    }
}
