/*
 * Acts as a pass-through screen for taps on a locally posted notification. On resume it rebuilds a
 * NotificacionPush from the intent extras when title and body both have text. It then opens
 * MainActivity with that object after a 50 ms delay. It finishes itself as soon as it stops, so it
 * does not stay in the back stack.
 */
package es.beldevo.emt.activities

import android.app.Activity
import android.content.Intent
import android.os.Handler
import es.beldevo.emt.model.NotificacionPush
import es.beldevo.emt.service.firebase.EMTFirebaseMessagingService
import text.hasText

/**
 * Clase para controlar que se pasa al colocar una notificación en barra desde la app
 */
class AccionNotificacionLocalActivity : Activity() {
    companion object {}

    override fun onResume() {
        super.onResume()

        val extra = intent.extras
        if (extra != null) {
            val titulo = extra.getString("title")
            val textoCorto = extra.getString("body")

            if (titulo.hasText() && textoCorto.hasText()) {
                val push = NotificacionPush()
                push.titulo = titulo
                push.textoCorto = textoCorto
                // The long text and URL default to empty strings when their extras are missing.
                push.textoLargo = extra.getString(EMTFirebaseMessagingService.KEY_LONG_MESSAGE, "")
                push.url = extra.getString(EMTFirebaseMessagingService.KEY_URL, "")
                val curctx = this
                Handler().postDelayed({
                    val pushIntent = Intent(curctx, MainActivity::class.java)
                    // FLAG_ACTIVITY_SINGLE_TOP lets an existing MainActivity at the top receive
                    // the push through onNewIntent instead of being created again.
                    pushIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    pushIntent.putExtra("push", push)
                    startActivity(pushIntent)
                }, 50)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Finishing on stop means that leaving the screen, including when MainActivity opens,
        // removes this activity.
        finish()
    }
}
