package es.beldevo.emt.model

import u0.a_2
import u0.c_2

class ServicioLinea {
    @a_2
    @c_2("codLinea")
    var codLinea: Int? = null
    /**
     * Departures for each direction are kept in separate lists, and either may be null.
     */
    @a_2
    @c_2("horasSalidaIda")
    var horasSalidaIda: List<Hora>? = null
    @a_2
    @c_2("horasSalidaVuelta")
    var horasSalidaVuelta: List<Hora>? = null
}
