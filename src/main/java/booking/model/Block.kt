package booking.model

import java.io.Serializable
import u0.a_2
import u0.c_2

/**
 * Base for OrderedBlock; num defaults to 0 and bytes to null, both mutable.
 */
open class Block : Serializable {

    @c_2("num")
    @a_2
    var num: Int = 0

    @c_2("bytes")
    @a_2
    var bytes: String? = null
}
