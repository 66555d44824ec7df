package es.beldevo.emt.model

import java.io.Serializable
import u0.a_2
import u0.c_2

class Trazado : Serializable {
    /**
     * codLinea is a Float here, unlike the Long line code in TiempoLinea.
     */
    @a_2
    @c_2("codLinea")
    var codLinea: Float? = null

    @a_2
    @c_2("sentido")
    var sentido: Int? = null

    @a_2
    @c_2("orden")
    var orden: Int? = null

    @a_2
    @c_2("latitud")
    var latitud: Float? = null

    @a_2
    @c_2("longitud")
    var longitud: Float? = null

    companion object
}
