package es.beldevo.emt.model

import u0.a_2
import u0.c_2

import java.io.Serializable

class CodigoTarjeta : Serializable {

    /**
     * The only field; it is null until it is set.
     */
    @a_2
    @c_2("codigo")
    var codigo: String? = null

}
