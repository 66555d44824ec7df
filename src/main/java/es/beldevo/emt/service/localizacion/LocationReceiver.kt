/*
 * Starts or stops LocationService in response to two broadcast actions, where the close action is
 * the one LocationService.sendCloseBroadcast sends; a null or any other action is ignored.
 */
package es.beldevo.emt.service.localizacion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import es.beldevo.emt.EmtApp

class LocationReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null && intent.action != null && intent.action == "es.beldevo.acerinox.seguimiento.start")
            // The application context must be an EmtApp, or this cast throws.
            LocationService.startService(context.applicationContext as EmtApp)
        else if (intent != null && intent.action != null && intent.action == "es.beldevo.acerinox.seguimiento.close")
            context.stopService(Intent(context, LocationService::class.java))
    }

    companion object {
        fun startTracking(context: EmtApp) {
            LocationService.startService(context)
        }
    }
}
