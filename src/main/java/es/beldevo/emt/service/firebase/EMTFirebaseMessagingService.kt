package es.beldevo.emt.service.firebase

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import es.beldevo.emt.EmtApp
import es.beldevo.emt.model.NotificacionPush
import text.hasText
import text.orDefault

/**
 * Messages with a notification block become a local broadcast. Data-only messages are handled as
 * trajectory follow-up updates.
 */
class EMTFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val notification = remoteMessage.notification
        val dataPayload = remoteMessage.data

        // Si la notificación tiene el campo 'notification' la enviamos en broadcast para tratarla desde la app, si no se trata de una notificación de trayectoria
        if (notification != null) {
            val titulo = notification.title
            val cuerpo = notification.body

            // Both title and body must have text, otherwise the message is dropped. A missing long
            // text or URL becomes "".
            if (titulo.hasText() && cuerpo.hasText()) {
                val push = NotificacionPush().apply {
                    this.titulo = titulo
                    textoCorto = cuerpo
                    textoLargo = remoteMessage.data[KEY_LONG_MESSAGE].orDefault("") as String
                    url = remoteMessage.data[KEY_URL].orDefault("") as String
                }

                // Enviamos la notificación recibida
                val intent = Intent(ACTION_NOTIFICATION)
                // Receivers listen for ACTION_NOTIFICATION and read the NotificacionPush under
                // KEY_NOTIFICATION. The Huawei service uses the same strings.
                intent.putExtra(KEY_NOTIFICATION, push)

                // Enviamos el broadcast
                LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
            }
        } else {
            // Tratamos la notificación a través del mapa de valores para elegir qué topic se tiene que desuscribir
            val tipoNotificacion = dataPayload["tipoNotificacion"]
            if (tipoNotificacion != null && tipoNotificacion == "SEGUIMIENTO") {
                val busId = dataPayload["codAutobus"]

                if (busId != null) {
                    var finalizarTrayectoria = true

                    // Keeps the topic while this bus is the one in the active trajectory, since
                    // LocationService subscribes to "bus" + codBus on each location fix. Any other
                    // bus id is unsubscribed.
                    if (EmtApp.trajectoryController != null && EmtApp.trajectoryController?.autobus?.codBus != null && EmtApp.trajectoryController?.autobus?.codBus == busId.toLong()) {
                        finalizarTrayectoria = false
                    }

                    if (finalizarTrayectoria) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("bus" + busId)
                    }
                }
            }
        }
    }

    companion object {
        val KEY_NOTIFICATION = "KeyNotificacionRecibida" // Clave del valor extra para identificar la notificación
        val KEY_LONG_MESSAGE = "mensajeLargo" // Valor del remoteMessage data que devuelve el mensaje largo
        val KEY_URL = "urlEnviada" // Valor del remoteMessage data que devuelve la URL
        val ACTION_NOTIFICATION = "NotificacionRecibida" // Action para identificar la notificación recibida
    }
}
