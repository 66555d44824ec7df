/*
 * Polls arrival times for one bus every ten seconds and turns them into per-stop wait times and a
 * next state along its stop list, where index 0 is the destination. A shared Timer drives
 * loadTimes, which fetches the line's times and hands this bus's entries to updateTimes.
 * updateTimes stores each stop's Tiempo, mirrors it into the trajectory controller and broadcasts
 * changes, then picks the next stop from the last codParIni received or from the first fetched
 * time. State changes are broadcast as advance intents rather than applied, and the companion
 * fields are shared by every instance.
 */
package es.beldevo.emt.service.seguimiento

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.AppLog
import app.net.EmtCoreClient
import es.beldevo.emt.EmtApp
import es.beldevo.emt.model.Autobus
import es.beldevo.emt.model.ParadaLinea
import es.beldevo.emt.model.TiempoLinea
import java.io.Serializable
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class BusSegunPlanificadorHandler(
    val lineCode: Long,
    private val bus: Autobus,
    private val stops: List<ParadaLinea>
) {
    /**
     * Last codParIni received; it becomes null when a bus broadcast carries no Autobus.
     */
    var stopCode: Long? = null
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            AppLog.debug(BusSegunLocalizador.tag, "brBusSegunLocalizador")
            when (intent?.action) {
                "broadcast_bussegunemt_location" -> {
                    val currentBus = intent?.extras?.get("bus") as? Autobus
                    stopCode = currentBus?.codParIni
                }
            }
        }
    }

    init {
        // Timer.schedule throws IllegalStateException once the shared timer has been cancelled, so
        // a new Timer replaces it and polling starts again.
        try {
            startPolling()
        } catch (e: IllegalStateException) {
            timer = Timer(tag)
            startPolling()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        LocalBroadcastManager.getInstance(EmtApp.context!!).registerReceiver(receiver, buildFilter())
    }

    fun startPolling() {
        timer.schedule(object : TimerTask() {
            override fun run() {
                loadTimes()
            }
        }, 1, 10000L)
        // Also loads once on the calling thread, so two fetches run almost together at start.
        loadTimes()
    }

    private fun buildFilter() = IntentFilter().apply {
        addAction("broadcast_bussegunemt_location")
    }

    fun getTiempoForStop(paradaLinea: ParadaLinea): Tiempo? {
        return timesByStop[paradaLinea]
    }

    fun loadTimes() {
        val linesByLd = EmtCoreClient(EmtApp.context)
            .getTiempoLineaAmbosSentidos(lineCode)
            ?.filter { it.codigoVehiculo == bus.codBus }
        // An empty or failed fetch leaves earlier times in place; locking on the companion stops
        // the timer thread and the caller from updating the shared map at the same time.
        if (!linesByLd.isNullOrEmpty()) synchronized(BusSegunPlanificadorHandler) { updateTimes(linesByLd) }
    }

    fun updateTimes(linesByLd: List<TiempoLinea>?) {
        AppLog.debug("Servicios", "BusSegunPlanificadorHandler")
        val indexOfLastStopPassed = stops.indexOfFirst {
            it.parada?.codParada == bus.estado?.paradaLinea?.parada?.codParada
        }
        val destinationStop = stops.first()
        //Si el último codParIni es la última parada, el bus ha llegado al destino.
        if (destinationStop.parada?.codParada == stopCode) {
            // Clears the state and sends an advance intent without a nuevoEstado extra, skipping
            // all time updates.
            bus.estado = null
            val intent = Intent("broadcast_bussegunplanificador_avanzar")
            LocalBroadcastManager.getInstance(EmtApp.context!!).sendBroadcast(intent)
            return
        }

        //Actualizar tiempos
        stops.forEachIndexed { idx, parada ->
            val next = linesByLd?.find { it.codigoParada == parada.parada?.codParada }
            val updated = next?.let { Tiempo.Exacto(it.tiempo!!) }
                ?: when {
                    // A stop with no exact time at or below the bus's index gets the last fetched
                    // entry's time as approximate; if that entry says 9, the stop shows "+ 9 min".
                    idx <= indexOfLastStopPassed -> Tiempo.Aproximado(linesByLd!!.last().tiempo!!)
                    else -> Tiempo.SinTiempo
                }
            if (timesByStop[parada] == null) {
                timesByStop[parada] = Tiempo.SinTiempo
            }
            val current = timesByStop[parada]

            val lineIdx = EmtApp.trajectoryController?.listaParadasTrayecto?.indexOf(parada)

            if (lineIdx != -1) {
                EmtApp.trajectoryController?.listaParadasTrayecto?.get(lineIdx!!)?.tiempoEsperaSeguimiento =
                    updated.toString()
                EmtApp.trajectoryController?.listaParadasTrayecto?.get(lineIdx!!)?.espera = updated.minutes
            }

            // Tiempo equality compares only minutes, so Exacto(5) replacing Aproximado(5) neither
            // updates the map nor broadcasts.
            if (current!! != updated) {
                timesByStop[parada] = updated
                val intent = Intent("broadcast_bussegunplanificador_cambio_tiempo")
                intent.putExtra("cambioTiempoParada", parada)
                intent.putExtra("cambioTiempoParadaNuevo", updated)
                LocalBroadcastManager.getInstance(EmtApp.context!!).sendBroadcast(intent)

                val limit = current.minutes
                // This fires only while the bus is at the destination (index 0). For example, the
                // destination going from 3 to 5 min, or to no time, ends tracking.
                if (indexOfLastStopPassed == 0 && parada == stops.first() &&
                    limit != null && updated.minutes?.let { it <= limit } != true
                ) {
                    bus.estado = null
                    val intentG = Intent("broadcast_bussegunplanificador_avanzar")
                    LocalBroadcastManager.getInstance(EmtApp.context!!).sendBroadcast(intentG)
                }
            }
        }

        //Avanzar estado según nuevoCodParIni
        val previousStop = stopCode?.let { code ->
            val i = stops.indexOfLast { it.parada?.codParada == code }
            stops.getOrNull(i - 1)
        }
        // Falls back to the stop of the first fetched time; if none matches, nextStop keeps its
        // earlier value, which may have been set by another instance.
        if (previousStop == null) {
            stops.find { parada ->
                parada.parada?.codParada == linesByLd?.firstOrNull()?.codigoParada
            }?.let {
                nextStop = it
                source = "TiempoLinea"
            }
        } else {
            nextStop = previousStop
            source = "Buses(CodParIni)"
        }

        val indexOfNewStop = stops.indexOfLast { it.parada?.codParada == nextStop?.parada?.codParada }
        val remaining = nextStop?.let { getTiempoForStop(it) }?.minutes

        // A bus whose current index is above the new stop's becomes Llegando to it, for example
        // index 3 against index 2; otherwise it becomes En once one minute or less remains.
        val nuevoEstado = when {
            indexOfLastStopPassed > indexOfNewStop -> nextStop?.let { Autobus.Estado.Llegando(it) }
            remaining != null && remaining <= 1 -> nextStop?.let { Autobus.Estado.En(it) }
            else -> null
        }
        val currentEstado = bus.estado
        // Broadcasts only when the bus already has a state and compareTo returns exactly 1.
        if (currentEstado != null && nuevoEstado?.compareTo(currentEstado) == 1) {
            val intentG = Intent("broadcast_bussegunplanificador_avanzar")
            intentG.putExtra("nuevoEstado", nuevoEstado)
            LocalBroadcastManager.getInstance(EmtApp.context!!).sendBroadcast(intentG)
        }
    }

    sealed class Tiempo : Serializable {
        abstract val minutes: Int?
        object SinTiempo: Tiempo() {
            override val minutes: Int? = null
        }
        class Exacto(override val minutes: Int): Tiempo()
        class Aproximado(override val minutes: Int): Tiempo()
        /**
         * Equality ignores the subclass and compares minutes only, so SinTiempo equals any Tiempo
         * with null minutes.
         */
        override fun equals(other: Any?) = minutes == (other as Tiempo).minutes
        override fun hashCode(): Int {
            return javaClass.hashCode()
        }

        override fun toString(): String {
            return when (this) {
                is SinTiempo -> "null"
                is Aproximado -> "+ $minutes min"
                is Exacto -> "$minutes min"
            }
        }
    }

    companion object {
        private val tag: String = BusSegunPlanificadorHandler::class.java.simpleName
        /**
         * Shared across instances, so getTiempoForStop sees times loaded by any handler.
         */
        private var timesByStop = HashMap<ParadaLinea, Tiempo?>()
        var timer = Timer(tag)
        var nextStop: ParadaLinea? = null
        var source: String? = null
    }
}
