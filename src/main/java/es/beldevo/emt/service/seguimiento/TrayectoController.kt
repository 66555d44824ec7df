/*
 * Tracks one bus journey for the user and reports its progress as local broadcasts. Each
 * constructor picks the bus, line and stops and passes them to initTrayecto, which builds the
 * ordered stop list, decides whether the user starts outside or inside the bus and registers the
 * receiver. From then on the receiver drives everything. Advance broadcasts step the bus through
 * computeNextState and applyState until the state no longer changes, and then finishTrayecto
 * unregisters and announces the end. Bus, user and beacon updates go through sendTrayectoData,
 * which judges whether the user is on board. consecutiveOutCount lives in the companion, so every
 * instance shares it.
 */
package es.beldevo.emt.service.seguimiento

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import bus.BusLocationTracker
import app.core.AnalyticsTracker
import app.core.AppLog
import app.core.PreferencesStore
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Autobus
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.ParadaLinea
import es.beldevo.emt.service.beacons.BeaconService
import java.io.Serializable

/**
 * Gestiona el trayecto de un viaje en autobús: mantiene el estado del bus sobre las
 * paradas, detecta cambios de parada y la entrada/salida del usuario del bus, y emite
 * los broadcasts correspondientes.
 */
class TrayectoController : Serializable {

    /**
     * Last bus received through the location broadcast. sendTrayectoData does nothing until this
     * is set.
     */
    var busRecibido: Autobus? = null
    private val app = EmtApp.context as EmtApp

    var autobus: Autobus? = null
        private set
    var linea: Linea? = null
        private set
    /**
     * Assigned only by initTrayecto. Reading it earlier throws, so lineaName and getStopStatus
     * depend on initialization having finished.
     */
    lateinit var listaParadasTrayecto: List<ParadaLinea>
    var paradaActual: ParadaLinea? = null
        private set
    var paradaDestino: ParadaLinea? = null
        private set
    var ubicacionUsuario: Location? = null
    /**
     * Whether the user is judged outside or inside the bus. It is first set in initTrayecto,
     * flipped to DENTRO by applyState or sendTrayectoData, and read by the inside/out checks.
     */
    var posicion: BusPosition? = null

    /**
     * One snapshot object reused and overwritten on every sample before it is sent as the debug
     * extra.
     */
    private var datosTrayecto = TrayectoControllerData(null, null, null, null, null, null, null, null, null)

    enum class BusPosition { FUERA, DENTRO }

    enum class StopStatus { RESALTADA, PASADA, NORMAL }

    // ---------------------------------------------------------------------
    // Constructores
    // ---------------------------------------------------------------------

    /** Constructor base: autobús, línea, parada final del recorrido, origen y destino del trayecto. */
    constructor(
        autobus: Autobus,
        linea: Linea,
        destino: ParadaLinea?,
        origen: ParadaLinea?,
        paradaDestino: ParadaLinea?,
    ) {
        // initTrayecto assigns these same four fields again, so the values that count are the ones
        // it receives.
        this.autobus = autobus
        this.linea = linea
        paradaActual = origen
        this.paradaDestino = paradaDestino
        initTrayecto(autobus, linea, destino, origen, paradaDestino)
    }

    /** Crea el autobús en la parada de origen. */
    constructor(linea: Linea, origen: ParadaLinea, destino: ParadaLinea?) {
        // The same stop serves as both the end of the stop list and the destination to highlight.
        autobus = Autobus(linea, origen)
        initTrayecto(autobus!!, linea, destino, origen, destino)
    }

    /** Recorrido hasta la primera parada del sentido de la parada de origen. */
    constructor(origen: ParadaLinea, linea: Linea) {
        // Requires the origin to have a sentido. The list then ends at the first stop of that
        // direction, and no destination is highlighted.
        val sentido = origen.sentido!!
        val destino = linea.getParadasSentido(sentido).first()
        initTrayecto(Autobus(linea, origen), linea, destino, origen, null)
    }

    /** Crea el autobús a partir de su código. */
    constructor(destino: ParadaLinea, codBus: Long) {
        // With no origin, paradaActual stays null. initTrayecto then gets index -1 for the origin
        // and starts in FUERA, and the boarding branch in sendTrayectoData can never fire.
        linea = destino.linea!!
        autobus = Autobus(linea!!, codBus)
        initTrayecto(autobus!!, linea!!, destino, null, destino)
    }

    // ---------------------------------------------------------------------
    // API pública
    // ---------------------------------------------------------------------

    val lineaName: String?
        get() = when {
            // Priority: the line name if the line has stops with code two; otherwise the return
            // header when the list's first stop has sentido 1; otherwise the outbound header.
            linea?.hasStopsWithCodeTwo()!! -> linea?.nombreLinea
            listaParadasTrayecto.firstOrNull()?.sentido == 1 -> linea?.cabeceraVuelta
            else -> linea?.cabeceraIda
        }

    /** Avanza el estado del autobús a la siguiente parada (o finaliza el trayecto). */
    fun advanceState() {
        // Finishes when no next state can be computed or when the next state compares equal to the
        // current one. That happens once the bus is En at the lowest-index stop of the list.
        val estadoActual = autobus?.estado
        val nextState = estadoActual?.let { computeNextState(it) }
        if (nextState == null || nextState.compareTo(estadoActual) == 0) finishTrayecto() else applyState(nextState)
    }

    /** Indica si la parada ya ha quedado atrás, si es el origen/destino del trayecto o una parada normal. */
    fun getStopStatus(paradaLinea: ParadaLinea): StopStatus {
        // Stops are matched by codParada, and each index keeps the last match in the list. An
        // unmatched index stays -1.
        var indexAutobus = -1
        var indexParada = -1
        listaParadasTrayecto.forEachIndexed { index, item ->
            if (item.parada?.codParada == autobus?.estado?.paradaLinea?.parada?.codParada) {
                indexAutobus = index
            }
        }
        listaParadasTrayecto.forEachIndexed { index, item ->
            if (item.parada?.codParada == paradaLinea.parada?.codParada) {
                indexParada = index
            }
        }
        // The bus moves towards lower indices, so a stop with a higher index is behind it.
        // Example: list [D, C, B, A] with the bus at B (index 2) makes A (index 3) PASADA. A stop
        // missing from the list (-1) is never PASADA. If the bus stop is not found (-1), every
        // listed stop is PASADA.
        if (indexAutobus < indexParada) {
            return StopStatus.PASADA
        }
        // Among stops not yet passed, the origin and the destination are highlighted and all
        // others are normal.
        return if (paradaLinea.parada?.codParada == paradaActual?.parada?.codParada ||
            paradaLinea.parada?.codParada == paradaDestino?.parada?.codParada
        ) {
            StopStatus.RESALTADA
        } else {
            StopStatus.NORMAL
        }
    }

    // ---------------------------------------------------------------------
    // Lógica interna
    // ---------------------------------------------------------------------

    /** Inicializa el controlador y registra el receptor de broadcasts. */
    fun initTrayecto(
        autobus: Autobus,
        linea: Linea,
        destino: ParadaLinea?,
        origen: ParadaLinea?,
        paradaDestino: ParadaLinea?,
    ) {
        this.autobus = autobus
        this.linea = linea
        this.paradaActual = origen
        this.paradaDestino = paradaDestino

        // The shared out-of-bus counter and the never-ask-again preference are reset so each
        // journey starts counting from zero.
        consecutiveOutCount = 0
        PreferencesStore.getInstance(EmtApp.context).setInsideOutNeverAskAgain(false)

        // This throws if destino is null or the bus has no estado. The list runs from destino
        // back to the bus's current stop: the bus moves towards lower indices.
        listaParadasTrayecto = destino?.let { paradaFinal ->
            autobus.estado?.paradaLinea?.let { linea.getParadasEntre(it, paradaFinal).reversed() }
        }!!
        // Kept in the companion, so the last journey started overwrites the values of earlier
        // instances.
        currentLinea = linea
        currentLineaName = lineaName

        val posParadaInicial = listaParadasTrayecto.indexOf(origen)
        val posParadaActual = listaParadasTrayecto.indexOf(autobus.estado?.paradaLinea)

        // The bus still has the origin at or ahead of it, so the user has not boarded. Example:
        // origin at index 2 and bus at index 4 gives FUERA. A null origin gives index -1, which
        // always yields FUERA.
        posicion = if (posParadaActual >= posParadaInicial) BusPosition.FUERA else BusPosition.DENTRO

        // These objects are built with the bus and the stop list, but no reference to them is kept
        // here.
        BusSegunLocalizador(autobus, listaParadasTrayecto)
        BusSegunPlanificadorHandler(linea.codLinea!!, autobus, listaParadasTrayecto)
        BusLocationTracker(
            linea.codLinea!!,
            autobus.codBus!!,
            EmtApp.context!! as EmtApp,
        )

        // The receiver is a property initializer, so it exists before any constructor body calls
        // initTrayecto. finishTrayecto is the only place that unregisters it.
        LocalBroadcastManager.getInstance(EmtApp.context!!).registerReceiver(receiver, createIntentFilter())

        EmtApp.secondaryReceiver = receiver

        EmtApp.context?.let {
            AnalyticsTracker.getInstance().trackJourney(
                it,
                AnalyticsTracker.JourneyEvent.JOURNEY_START,
                linea.codLinea,
                autobus.codBus,
            )
        }
    }

    /**
     * Two steps per stop: Llegando(X) becomes En(X), and En(X) becomes Llegando at the next lower
     * index. Example: En(list[3]) gives Llegando(list[2]), then En(list[2]). At index 0, or for a
     * stop not found, the state stays En at the same stop, which advanceState reads as the end.
     */
    fun computeNextState(estadoActual: Autobus.Estado): Autobus.Estado {
        var indexEstadoActual = -1
        for (i in listaParadasTrayecto.indices) {
            if (listaParadasTrayecto[i].parada?.codParada == estadoActual.paradaLinea.parada?.codParada) {
                indexEstadoActual = i
                break
            }
        }

        return if (estadoActual.compareTo(Autobus.Estado.Llegando(estadoActual.paradaLinea)) == 0) {
            Autobus.Estado.En(estadoActual.paradaLinea)
        } else if ((indexEstadoActual - 1) in listaParadasTrayecto.indices) {
            Autobus.Estado.Llegando(listaParadasTrayecto[indexEstadoActual - 1])
        } else {
            // Esto depende de si el autobús va aumentando los índices de las paradas
            // o los va reduciendo. Si es aumentando dejar el siguiente. Si es reduciendo dejar el anterior
            Autobus.Estado.En(estadoActual.paradaLinea)
        }
    }

    /**
     * Message priority: the origin asks the user to get ready to board, the destination to get
     * ready to get off, and any stop in paradasAviso gets its code and name formatted into the
     * text. Other stops send nothing.
     */
    fun showStopAlert(paradaLinea: ParadaLinea) {
        var mensaje: String? = null

        if (paradaLinea.parada?.codParada == paradaActual?.parada?.codParada) {
            mensaje = EmtApp.context!!.getString(R.string.alert_body_preparese_para_subir)
        } else if (paradaLinea.parada?.codParada == paradaDestino?.parada?.codParada) {
            mensaje = EmtApp.context!!.getString(R.string.alert_body_preparese_para_bajar)
        } else if (paradasAviso?.contains(paradaLinea)!!) {
            val msgFormat = EmtApp.context!!
                .getString(R.string.alert_body_proxima_parada)
            mensaje = String.format(msgFormat, paradaLinea.parada?.codParada, paradaLinea.parada?.nombreParada)
        }

        if (mensaje != null) {
            val intent = Intent("NOTIFICATION_TRACING")
            intent.putExtra("msg", String.format(mensaje))
            LocalBroadcastManager.getInstance(EmtApp.context!!).sendBroadcast(intent)
        }
    }

    fun applyState(estadoSiguiente: Autobus.Estado) {
        val estadoAnterior = autobus?.estado?.paradaLinea
        // Checked before the state changes: if the bus was sitting En at the origin and now moves
        // on, the user is taken as on board.
        if (paradaActual?.let { autobus?.estado?.compareTo(Autobus.Estado.En(it)) == 0 } == true) {
            posicion = BusPosition.DENTRO
        }
        autobus?.estado = estadoSiguiente

        // True when the new state is En at the stop the bus was just approaching, so the alert
        // fires on arrival at that stop.
        if (estadoAnterior != null && Autobus.Estado.En(estadoAnterior).compareTo(estadoSiguiente) == 0) {
            showStopAlert(estadoAnterior)
        }

        // Sent on every state change, with the previous and the new stop as extras.
        val intent = Intent("broadcast_trayectocontroller_cambio_parada")
        intent.putExtra("paradaAntigua", estadoAnterior)
        intent.putExtra("paradaNueva", autobus?.estado?.paradaLinea)

        LocalBroadcastManager.getInstance(EmtApp.context!!).sendBroadcast(intent)
    }

    fun finishTrayecto() {
        val context = EmtApp.context
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        }
        // Analytics failures are swallowed so that the end-of-journey broadcast is always sent.
        try {
            EmtApp.context?.let {
                AnalyticsTracker.getInstance().trackJourney(
                    it,
                    AnalyticsTracker.JourneyEvent.JOURNEY_FINISH,
                    linea?.codLinea,
                    autobus?.codBus,
                )
            }
        } catch (ignored: Exception) {
        }
        LocalBroadcastManager.getInstance(EmtApp.context!!)
            .sendBroadcast(Intent("broadcast_trayectocontroller_fin_trayecto"))
    }

    fun sendTrayectoData() {
        val ubicacionMovil = app.location

        val ubicacionAutobus = Location("")
        // Without a bus position there is nothing to compare, so no debug broadcast is sent
        // either.
        if (busRecibido == null) return
        ubicacionAutobus.latitude = busRecibido!!.latitud!!.toDouble()
        ubicacionAutobus.longitude = busRecibido!!.longitud!!.toDouble()

        val busesDetectados = BeaconService.getDetectedBeacons()
        // Dentro del autobús si se detecta su beacon o si la distancia al bus está dentro de la precisión (+50 m)
        val boolIsOnbus = (busesDetectados?.contains(autobus?.codBus.toString()) == true) ||
            (ubicacionMovil != null && app.speed?.let { ubicacionMovil.distanceTo(ubicacionAutobus) < it + 50f } == true)

        val intentDebug = Intent("debugdebugdebug")
        datosTrayecto.latUser = ubicacionMovil?.latitude
        datosTrayecto.lonUser = ubicacionMovil?.longitude
        datosTrayecto.distance = ubicacionMovil?.distanceTo(ubicacionAutobus)
        // app.speed, the accuracy of the last fix, may be null before the first fix.
        datosTrayecto.locationPrecision = app.speed
        datosTrayecto.latBus = ubicacionAutobus.latitude
        datosTrayecto.lonBus = ubicacionAutobus.longitude
        datosTrayecto.onBus = boolIsOnbus
        datosTrayecto.detectedBuses = BeaconService.getDetectedBeacons()?.joinToString(",")

        // The counter only counts consecutive off-bus samples, so any on-bus sample restarts it.
        if (boolIsOnbus) {
            consecutiveOutCount = 0
        }

        run insideOutFlow@{
            val inOutMaxCount = 10

            // Boarding check: the user is still outside, the bus is before En at the origin
            // (compareTo returns -1), and the sample says on board.
            if (posicion == BusPosition.FUERA && paradaActual != null && autobus?.estado?.let {
                    it.compareTo(Autobus.Estado.En(paradaActual!!)) == -1 // El usuario aún no está dentro del autobus
                } == true && boolIsOnbus) { // El usuario está dentro del autobus
                // Ponerlo dentro y cambiar a En
                posicion = BusPosition.DENTRO
                // The state is moved as if the bus had stopped at the origin, which normally gives
                // Llegando at the next stop.
                applyState(computeNextState(Autobus.Estado.En(paradaActual!!)))

                return@insideOutFlow // Para que no haga nada más, porque ya avanza a la siguiente parada
            }

            if (posicion == BusPosition.DENTRO && !boolIsOnbus) {
                // The counter goes 0 to 10 over ten off-bus samples, and the eleventh asks the
                // user. The counter is then reset, so the question repeats every eleven samples
                // for as long as the user stays off the bus.
                if (consecutiveOutCount >= inOutMaxCount) {
                    val outIntent = Intent("broadcast_trayectocontroller_deteccion_fuera")
                    outIntent.putExtra("dentroBus", false) // No está dentro. Preguntar
                    LocalBroadcastManager.getInstance(EmtApp.context!!).sendBroadcast(outIntent)
                    consecutiveOutCount = 0
                } else {
                    consecutiveOutCount++
                }
            } else if (posicion == BusPosition.DENTRO && boolIsOnbus) {
                // While inside and on board, this confirmation is sent on every sample.
                val outIntent = Intent("broadcast_trayectocontroller_deteccion_fuera")
                outIntent.putExtra("dentroBus", true) // Está dentro
                LocalBroadcastManager.getInstance(EmtApp.context!!).sendBroadcast(outIntent)
            }
        }

        // Recorded after the flow, so the snapshot shows the counter as updated by this sample.
        datosTrayecto.insideOutCount = consecutiveOutCount

        intentDebug.putExtra("data", datosTrayecto)
        LocalBroadcastManager.getInstance(EmtApp.context!!).sendBroadcast(intentDebug)
    }

    // ---------------------------------------------------------------------
    // Receiver de broadcasts del trayecto
    // ---------------------------------------------------------------------

    private val receiver = object : BroadcastReceiver() {
        // Both advance actions end up in the same state machine. Every position or beacon event
        // re-evaluates the whole sample.
        override fun onReceive(context: Context, intent: Intent?) {
            AppLog.debug(TAG, "brTrayectoController")
            when (intent?.action) {
                "broadcast_lost_beacon" -> {
                    AppLog.debugDetails(TAG, "onReceive", "Beacon perdido")
                    sendTrayectoData()
                }

                "broadcast_bussegunlocalizador_avanzar" -> {
                    advanceState()
                }

                "broadcast_bussegunemt_location" -> {
                    AppLog.debugDetails(TAG, "onReceive", "Nueva localización bus")
                    // A missing extra or one of another type leaves busRecibido null, and
                    // sendTrayectoData then returns early.
                    busRecibido = intent.extras?.get("bus") as? Autobus
                    sendTrayectoData()
                }

                "broadcast_locationhandler_location" -> {
                    AppLog.debugDetails(TAG, "onReceive", "Nueva localización usuario")
                    // Stored for other readers. sendTrayectoData takes the user position from
                    // app.location.
                    ubicacionUsuario = intent.extras?.get("location") as Location
                    sendTrayectoData()
                }

                "broadcast_bussegunplanificador_avanzar" -> {
                    advanceState()
                }

                "broadcast_new_beacon" -> {
                    AppLog.debugDetails(TAG, "onReceive", "Nuevo beacon")
                    sendTrayectoData()
                }
            }
        }
    }

    /**
     * Must list every action handled in onReceive. Actions not added here never reach the
     * receiver.
     */
    private fun createIntentFilter(): IntentFilter = IntentFilter().apply {
        addAction("broadcast_bussegunlocalizador_avanzar")
        addAction("broadcast_new_beacon")
        addAction("broadcast_lost_beacon")
        addAction("broadcast_locationhandler_location")
        addAction("broadcast_bussegunplanificador_avanzar")
        addAction("broadcast_bussegunemt_location")
    }

    // ---------------------------------------------------------------------
    // Datos de depuración del trayecto
    // ---------------------------------------------------------------------

    data class TrayectoControllerData(
        var latBus: Double?,
        var lonBus: Double?,
        var latUser: Double?,
        var lonUser: Double?,
        var distance: Float?,
        var onBus: Boolean?,
        var detectedBuses: String?,
        var locationPrecision: Float?,
        var insideOutCount: Int?,
    ) : Serializable

    /**
     * Companion state is shared by every instance, so two journeys running at once would share the
     * counter and the line values.
     */
    companion object {
        val TAG: String = TrayectoController::class.java.simpleName

        /** Nº de muestras consecutivas "fuera del autobús" antes de preguntar al usuario. */
        var consecutiveOutCount: Int = 0

        /** Línea y nombre de línea del último trayecto iniciado. */
        private var currentLinea: Linea? = null
        private var currentLineaName: String? = null

        /** Paradas sobre las que se avisa al llegar a ellas. */
        private var paradasAviso: List<ParadaLinea>? = arrayListOf()
    }
}
