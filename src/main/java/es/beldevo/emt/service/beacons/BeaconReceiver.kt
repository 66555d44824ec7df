/*
 * Starts BeaconService on the start action and stops it on the close action. The companion helper
 * starts it only when given the EmtApp instance itself.
 */
package es.beldevo.emt.service.beacons

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import es.beldevo.emt.EmtApp

class BeaconReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != null && intent.action == "es.emt.receiver.alarmmanager.start"){
            // A manifest receiver gets a restricted context; the service starts from the EmtApp
            // application context.
            BeaconService.startService(context.applicationContext as? EmtApp ?: return)
        }else if(intent?.action != null &&  intent.action ==  "es.emt.receiver.alarmmanager.close"){
            // Stopping the service runs its onDestroy, which detaches the scan listener and stops
            // the scanner.
            context.stopService(Intent(context, BeaconService::class.java))
        }
    }

    companion object {
        private val TAG = BeaconReceiver::class.java.simpleName

        fun startBeaconService(context: Context) {
            // Any other context, such as an Activity, makes this return without starting anything.
            BeaconService.startService(if(context is EmtApp) context else return)
        }
    }
}
