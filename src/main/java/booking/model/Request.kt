package booking.model

import java.io.Serializable
import u0.a_2
import u0.c_2

/**
 * Base of every request; uidop is private, so subclasses cannot read it.
 */
open class Request(
        @c_2("uid")
        @a_2
        val uid: Long?,

        @c_2("uidop")
        @a_2
        private val uidop: Long?,

        @c_2("lang")
        @a_2
        val lang: String?) : Serializable {

    companion object
}
