package es.beldevo.emt.model

import java.io.Serializable
import u0.a_2
import u0.c_2

/**
 * Almacena el resultado de una petición de parada a demanda.
 */
class RespuestaParadaDemanda : Serializable {
    /**
     * The result code is kept as a String, so compare it as text, not as a number.
     */
    @a_2 @c_2("codigo")
    var codigoResultado: String? = null
    @a_2 @c_2("mensaje")
    var mensajeResultado: String? = null

}
