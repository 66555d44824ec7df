package es.beldevo.emt.model

import java.io.Serializable
import u0.a_2
import u0.c_2

class RespuestaBonos : Serializable {
    @a_2
    @c_2("tipo")
    var tipo: String? = null
    @a_2
    @c_2("nombre")
    var nombre: String? = null
    @a_2
    @c_2("codError")
    var codError: String? = null
    /**
     * May be null, so check it before iterating.
     */
    @a_2
    @c_2("titulos")
    var titulos: List<Bono>? = null

    companion object

}
