package es.beldevo.emt.model

import java.io.Serializable

/**
 * Being Serializable, every field type must also be serializable for the whole object to be
 * written.
 */
class Seguimiento : Serializable {
    var trayecto: Trayecto? = null
    var paradas: List<ParadaLinea>? = null
    var vehiculo: Long? = null
    var startedInside: Boolean = false
    var completedJourney: Boolean = false
    var wasSentStartIntent: Boolean = false
    /**
     * Stays null until a timestamp is recorded.
     */
    var lastTimestampWithoutComunication: Long? = null
    /**
     * -1 means no position yet, since valid list indices start at 0.
     */
    var index: Int = -1
    /**
     * Guarda cuantas notificaciones de subir al autobús hemos lanzado
     */
    var numOfNotificationsToUp: Int = 0
    /**
     * Guarda cuantas notificaciones de bajar del autobús hemos lanzado
     */
    var numOfNotificationsToDown: Int = 0
    /**
     * Indica si ya se ha comprobado si el bus pasa por dentro
     */
    var wasCheckedIfTravelInside: Boolean = false
    var stopBusAtOrigen: Boolean = false

    var inside: Boolean = false
}
