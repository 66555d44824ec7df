package es.beldevo.emt.model

import java.io.Serializable
import u0.a_2
import u0.c_2

class TiempoLinea : Serializable {
    @c_2("linea")
    @a_2
    var codigoLinea: Long? = null

    @c_2("codpar")
    @a_2
    var codigoParada: Long? = null

    @c_2("codigo_tipo_vhl")
    @a_2
    var codigoTipoVehiculo: Int? = null

    @c_2("codvhl")
    @a_2
    var codigoVehiculo: Long? = null

    /**
     * A new instance holds -1 here, not null.
     */
    @c_2("tiempo")
    @a_2
    var tiempo: Int? = -1

    companion object
}
