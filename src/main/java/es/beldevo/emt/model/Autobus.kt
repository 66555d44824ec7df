/*
 * Describes one bus on a line, with Gson-mapped position and code fields and a derived Estado.
 * Each constructor fetches the line's times from EmtCoreClient. From the entries for this bus, it
 * takes the one with the smallest tiempo and matches its stop code against
 * linea.paradasBothDirections. The request runs inside the constructor, and estado stays null when
 * codLinea or the response is null or when no stop matches.
 */
package es.beldevo.emt.model

import app.core.CodedException
import app.net.EmtCoreClient
import es.beldevo.emt.EmtApp
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Autobus : Serializable {

    @Expose
    @SerializedName("codLinea")
    var codLinea: Double? = null

    @Expose
    @SerializedName("sentido")
    var sentido: Int? = null

    @Expose
    @SerializedName("latitud")
    var latitud: Float? = null

    @Expose
    @SerializedName("longitud")
    var longitud: Float? = null

    @Expose
    @SerializedName("codParIni")
    var codParIni: Long? = null

    @Expose
    @SerializedName("tipoBus")
    var tipoBus: Int? = null

    @Expose
    @SerializedName("codBus")
    var codBus: Long? = null

    /**
     * Estado, linea and origen have no Gson annotations and are set only by the constructors.
     */
    var estado: Estado? = null

    var linea: Linea? = null
    var origen: ParadaLinea? = null

    constructor(linea: Linea, origen: ParadaLinea) {
        this.linea = linea
        this.origen = origen
        val checksAtStop = linea.codLinea?.let {
            EmtCoreClient(EmtApp.context).getTiempoLineaAmbosSentidos(it.toLong())
        }
        if (checksAtStop != null) {
            // first throws NoSuchElementException when no entry has the origin stop's code.
            val tiempoEnOrigen: TiempoLinea = checksAtStop.first { it.codigoParada == origen.parada?.codParada }
            this.codBus = tiempoEnOrigen.codigoVehiculo
            val todoEnEllas = checksAtStop.filter { it.codigoVehiculo == tiempoEnOrigen.codigoVehiculo }
            // The entry with the smallest tiempo is taken as the bus's previous stop. With no
            // entries, or a null stop code, CodedException(2000) is thrown.
            val prevParada = todoEnEllas.sortedBy { it.tiempo }.firstOrNull() ?: throw CodedException(2000)
            val codParadaPrevia = prevParada.codigoParada ?: throw CodedException(2000)
            val paradaLinea = linea.paradasBothDirections.find { it.parada!!.codParada == codParadaPrevia }
            this.estado =
                    if (paradaLinea == null) {
                        null
                    } else {
                        Estado.Llegando(paradaLinea)
                    }
        }
    }

    constructor(linea: Linea, codBus: Long) {
        this.linea = linea
        this.codBus = codBus
        val checksAtStop = linea.codLinea?.let {
            EmtCoreClient(EmtApp.context).getTiempoLineaAmbosSentidos(it.toLong())
        }
        if (checksAtStop != null) {
            // The Long codBus is compared against codigoVehiculo converted with toLong().
            val todoEnEllas = checksAtStop.filter { it.codigoVehiculo?.toLong() == codBus }
            val prevParada = todoEnEllas.sortedBy { it.tiempo }.firstOrNull()
            val pl = linea.paradasBothDirections.find { it.parada?.codParada == prevParada?.codigoParada }
            this.estado =
                    if (pl == null) {
                        null
                    } else {
                        Estado.Llegando(pl)
                    }
        }
    }

    /**
     * Orders bus states by the stop's orden, which must be non-null or the comparison throws. At
     * equal orden, Llegando sorts before En.
     */
    sealed class Estado : Comparable<Estado>, Serializable {
        abstract val paradaLinea: ParadaLinea

        class Llegando(override var paradaLinea: ParadaLinea) : Estado() {
            /**
             * For example, Llegando at orden 3 against En at orden 3 gives -1, and En against
             * Llegando at the same orden gives 1.
             */
            override fun compareTo(other: Estado): Int = when (other) {
                is Llegando -> this.paradaLinea.orden!!.compareTo(other.paradaLinea.orden!!)
                is En -> if (this.paradaLinea.orden!! <= other.paradaLinea.orden!!) -1 else 1
            }
        }

        class En(override var paradaLinea: ParadaLinea) : Estado() {
            override fun compareTo(other: Estado): Int = when (other) {
                is Llegando -> if (this.paradaLinea.orden!! < other.paradaLinea.orden!!) -1 else 1
                is En -> this.paradaLinea.orden!!.compareTo(other.paradaLinea.orden!!)
            }
        }
    }

    companion object
}
