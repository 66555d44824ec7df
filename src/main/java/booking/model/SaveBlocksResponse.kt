package booking.model

import u0.a_2
import u0.c_2

/**
 * save lists OrderedBlock, so each entry carries order besides num and bytes.
 */
class SaveBlocksResponse : Response2() {

    @c_2("save")
    @a_2
    val save: List<OrderedBlock>? = null

    companion object
}
