package booking.model

import u0.a_2
import u0.c_2

class OptionsResponse : Response2() {

    @c_2("blocks")
    @a_2
    val blocks: List<Int>? = null

    @c_2("mandatory")
    @a_2
    val mandatory: String? = null

    @c_2("optional")
    @a_2
    val optional: String? = null

    /**
     * uidop is public here, whereas Request keeps its uidop private.
     */
    @c_2("uidop")
    @a_2
    val uidop: Long? = null

    companion object
}
