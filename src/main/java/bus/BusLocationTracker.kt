/*
 * Polls for one bus's position every five seconds and sends it as an in-app LocalBroadcastManager
 * Intent. Constructing a tracker starts this polling on a Timer shared by every instance.
 */
package bus

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.core.AppLog
import app.net.EmtCoreClient
import es.beldevo.emt.EmtApp

import java.util.Timer
import java.util.TimerTask

class BusLocationTracker(private val stopId: Long, private val busId: Long, private val context: EmtApp) {

    fun sendBusLocation() {
        AppLog.debug("Servicios",  "BusSegunEMTHandler")
        val client = EmtCoreClient(context)
        // Takes the first bus whose codBus equals busId; a null list or no match means no
        // broadcast.
        val buses = client.getBusesSync(stopId)?.firstOrNull {
            it.codBus == busId
        }

        if (buses !== null && buses.latitud !== null && buses.longitud !== null) {
            val busInfo = Intent("broadcast_bussegunemt_location")
            busInfo.putExtra("bus", buses)

            LocalBroadcastManager.getInstance(context).sendBroadcast(busInfo)
        }
    }

    companion object {
        private val TAG = BusLocationTracker::class.java.simpleName
        private var timer : Timer  = Timer(TAG)

        val timerType: Timer
            get() = timer
    }
    fun scheduleUpdates() {
        // The first run comes after 1 ms and then repeats every 5000 ms; the direct call below
        // also sends once, on the caller's thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                sendBusLocation()
            }
        }, 1, 1000 * 5)

        sendBusLocation()
    }

    init {
        try {
            scheduleUpdates()
        } catch (ex: IllegalStateException) {
            // schedule throws IllegalStateException on a cancelled timer, so a fresh shared timer
            // replaces it and scheduling is retried once.
            timer = Timer(TAG)
            scheduleUpdates()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
