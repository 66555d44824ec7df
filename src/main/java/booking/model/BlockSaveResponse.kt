package booking.model

import u0.a_2
import u0.c_2

/**
 * Same single save field as SaveResponse and SaveBlocksResponse, null by default.
 */
class BlockSaveResponse : Response2() {

    @c_2("save")
    @a_2
    val save: List<OrderedBlock>? = null

    companion object
}
