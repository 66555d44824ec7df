package es.beldevo.emt.service.beacons

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import es.beldevo.emt.EmtApp

class BeaconReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != null && intent.action == "es.emt.receiver.alarmmanager.start"){
            // Only an EmtApp context starts the service. Any other context returns without doing
            // anything.
            BeaconService.startService(if(context is EmtApp) context else return)
        }else if(intent?.action != null &&  intent.action ==  "es.emt.receiver.alarmmanager.close"){
            // The close action stops the service. A null intent or any other action is ignored.
            context.stopService(Intent(context, BeaconService::class.java))
        }
    }

    companion object {
        private val TAG = BeaconReceiver::class.java.simpleName

        fun startBeaconService(context: Context) {
            BeaconService.startService(if(context is EmtApp) context else return)
        }
    }
}
