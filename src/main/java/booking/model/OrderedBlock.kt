package booking.model

import u0.a_2
import u0.c_2

/**
 * Adds a read-only order, defaulting to 0, to the inherited num and bytes.
 */
class OrderedBlock : Block() {

    @c_2("order")
    @a_2
    val order: Int = 0

}
