package booking.model

import u0.a_2
import u0.c_2

/**
 * Adds only result and, unlike its siblings, declares no companion object.
 */
class ResultRequest(uid: Long?, uidop: Long?, lang: String) : Request(uid, uidop, lang) {

    @c_2("result")
    @a_2
    var result: Int? = null
}
