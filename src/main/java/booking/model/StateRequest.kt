package booking.model

import u0.a_2
import u0.c_2

class StateRequest(uid: Long?, uidop: Long?, lang: String) : Request(uid, uidop, lang) {

    @c_2("result")
    @a_2
    var result: Int? = null

    @c_2("state")
    @a_2
    var state: Int? = null

    /**
     * These are plain vals, not const; the values jump from 2 to 10.
     */
    companion object {
        val STATUS_NONE = 0
        val STATUS_ONE = 1
        val STATUS_TWO = 2
        val STATUS_TEN = 10
    }
}
