package es.beldevo.emt.model

import java.io.Serializable
import u0.a_2
import u0.c_2

class RespuestaSincronizacion : Serializable {
    companion object

    /**
     * This is a String property. It does not override Any.hashCode(), and its getter is
     * getHashCode().
     */
    @a_2
    @c_2("hashCode")
    var hashCode: String? = null
    @a_2
    @c_2("datos")
    var datos: List<Linea>? = null
    @a_2
    @c_2("estancos")
    var puntosDeVenta: List<PuntoVenta>? = null
}
