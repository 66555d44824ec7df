package booking.model

import u0.a_2
import u0.c_2

/**
 * Holds only a read-only status; FullStatusResponse has a mutable one plus more fields.
 */
class StatusOnlyResponse : Response2() {

    @c_2("status")
    @a_2
    val status: Status? = null

    companion object
}
