package booking.model

import u0.a_2
import u0.c_2

/**
 * lang must be non-null here, unlike Request; blocks starts null.
 */
class BlockRequest(uid: Long?, uidop: Long?, lang: String) : Request(uid, uidop, lang) {

    @c_2("blocks")
    @a_2
    var blocks: List<Block>? = null

    companion object
}
