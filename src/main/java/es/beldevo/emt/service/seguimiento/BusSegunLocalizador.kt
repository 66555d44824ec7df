/*
 * Checks device positions against a bus's route to tell when the bus reaches its next stop.
 * Construction registers a receiver for two local broadcasts: location fixes go to checkArrival,
 * while bus updates are stored in receivedBus. checkArrival looks at the stop one index below the
 * bus's current one, since index 0 is the destination, and broadcasts an advance request when the
 * device is close to it.
 */
package es.beldevo.emt.service.seguimiento

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.AppLog
import es.beldevo.emt.EmtApp
import es.beldevo.emt.model.Autobus
import es.beldevo.emt.model.ParadaLinea

class BusSegunLocalizador(
    private var autobus: Autobus,
    private var stops: List<ParadaLinea>
) {
    private var receivedBus: Autobus? = null
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            AppLog.debug(tag, "brBusSegunLocalizador")
            when (intent?.action) {
                "broadcast_locationhandler_location" -> checkArrival(intent?.extras?.get("location") as Location)
                "broadcast_bussegunemt_location" -> receivedBus = intent?.extras?.get("bus") as? Autobus
            }
        }
    }

    init {
        // Each instance starts listening as soon as it is created, and EmtApp.primaryReceiver
        // holds the receiver of the latest one.
        LocalBroadcastManager.getInstance(EmtApp.context!!).registerReceiver(receiver, buildFilter())
        EmtApp.primaryReceiver = receiver
    }

    private fun buildFilter() = IntentFilter().apply {
        addAction("broadcast_locationhandler_location")
        addAction("broadcast_bussegunemt_location")
    }

    fun checkArrival(location: Location) {
        AppLog.debug("Servicios", "BusSegunLocalizador")
        // indexOf gives -1 when the bus has no state or its stop is not listed, and 0 at the
        // destination; for example, a bus at index 3 is checked against the stop at index 2.
        val currentStopIndex = stops.indexOf(autobus.estado?.paradaLinea)
        if (currentStopIndex > 0) {
            val nextStop = currentStopIndex - 1
            val nextParada = stops[nextStop]
            val nextParadaLocation = Location("").apply {
                latitude = nextParada.parada?.latitud!!
                longitude = nextParada.parada?.longitud!!
            }
            val nextEstado = Autobus.Estado.En(nextParada)

            // Avanza el estado si la ubicación está cerca de la parada
            if (nextParadaLocation.distanceTo(location) < distanceThreshold &&
                nextEstado > autobus.estado!!
            ) {
                val intent = Intent("broadcast_bussegunlocalizador_avanzar")
                LocalBroadcastManager.getInstance(EmtApp.context!!).sendBroadcast(intent)
            }
        }
    }

    companion object {
        val tag = BusSegunLocalizador::class.java.simpleName
        /**
         * Metres, the unit Location.distanceTo returns.
         */
        private var distanceThreshold = 100.0
    }
}
