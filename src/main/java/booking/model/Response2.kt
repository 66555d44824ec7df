package booking.model

import java.io.Serializable
import u0.a_2
import u0.c_2

/**
 * Base of every response; result and mssg are mutable and start null.
 */
open class Response2 : Serializable {

    @c_2("result")
    @a_2
    var result: Int? = null

    @c_2("mssg")
    @a_2
    var mssg: String? = null

    companion object
}
