package booking.model

import u0.a_2
import u0.c_2

/**
 * Inherits ReservationInfo fields and adds comp and fare, both null by default.
 */
class FareInfo : ReservationInfo() {

    @c_2("comp")
    @a_2
    val comp: Long? = null

    @c_2("fare")
    @a_2
    val fare: Int? = null

    companion object
}
