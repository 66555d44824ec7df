package es.beldevo.emt.service.hms

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.HmsMessaging
import com.huawei.hms.push.RemoteMessage
import es.beldevo.emt.EmtApp
import es.beldevo.emt.model.NotificacionPush
import text.hasText
import text.orDefault

/**
 * Huawei counterpart of EMTFirebaseMessagingService, with the same dispatch rules and the same
 * action and extra key strings, so one receiver serves both.
 */
class EMTHuaweiMessagingService : HmsMessageService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val notification = remoteMessage.notification
        val dataPayload = remoteMessage.dataOfMap

        // Si la notificación tiene el campo 'notification' la enviamos en broadcast para tratarla desde la app, si no se trata de una notificación de trayectoria
        if (notification != null) {
            // Title and body come from the data map, not from the notification object. Such a
            // message needs "title" and "body" data keys to be broadcast.
            val titulo = remoteMessage.dataOfMap["title"]
            val cuerpo = remoteMessage.dataOfMap["body"]

            if (titulo.hasText() && cuerpo.hasText()) {
                val push = NotificacionPush().apply {
                    this.titulo = titulo
                    textoCorto = cuerpo
                    textoLargo = remoteMessage.dataOfMap[KEY_LONG_MESSAGE].orDefault("") as String
                    url = remoteMessage.dataOfMap[KEY_URL].orDefault("") as String
                }

                // Enviamos la notificación recibida
                val intent = Intent(ACTION_NOTIFICATION)
                intent.putExtra(KEY_NOTIFICATION, push)

                // Enviamos el broadcast
                LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
            }
        }

        // Exclusive with the branch above. A message with neither a notification nor data does
        // nothing.
        if (notification == null && dataPayload != null) {
            // Tratamos la notificación a través del mapa de valores para elegir qué topic se tiene que desuscribir
            val tipoNotificacion = dataPayload["tipoNotificacion"]
            if (tipoNotificacion != null && tipoNotificacion == "SEGUIMIENTO") {
                val busId = dataPayload["codAutobus"]

                if (busId != null) {
                    var finalizarTrayectoria = true

                    // Same rule as the Firebase service: only a bus other than the one in the
                    // active trajectory loses its "bus" topic.
                    if (EmtApp.trajectoryController != null && EmtApp.trajectoryController?.autobus?.codBus != null && EmtApp.trajectoryController?.autobus?.codBus == busId.toLong()) {
                        finalizarTrayectoria = false
                    }

                    if (finalizarTrayectoria) {
                        HmsMessaging.getInstance(this).unsubscribe("bus$busId")
                    }
                }
            }
        }
    }

    companion object {
        private val KEY_NOTIFICATION = "KeyNotificacionRecibida" // Clave del valor extra para identificar la notificación
        private val KEY_LONG_MESSAGE = "mensajeLargo" // Valor del remoteMessage data que devuelve el mensaje largo
        private val KEY_URL = "urlEnviada" // Valor del remoteMessage data que devuelve la URL
        private val ACTION_NOTIFICATION = "NotificacionRecibida" // Action para identificar la notificación recibida
    }
}
