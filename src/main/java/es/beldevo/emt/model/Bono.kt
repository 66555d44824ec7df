package es.beldevo.emt.model

import u0.a_2
import u0.c_2

class Bono : AbstractBasePojo<Long>() {

    @a_2
    @c_2("identificador")
    var identificador: Long? = null

    @a_2
    @c_2("precio")
    var precio: String? = null

    @a_2
    @c_2("descripcion")
    var descripcion: String? = null

    companion object
}
