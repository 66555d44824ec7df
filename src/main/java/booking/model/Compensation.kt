package booking.model

import u0.a_2
import u0.c_2

/**
 * Unlike Request, lang must be non-null; title, comp and result start null.
 */
class Compensation(uid: Long?, uidop: Long?, lang: String) : Request(uid, uidop, lang) {

    @c_2("title")
    @a_2
    var title: Long? = null

    @c_2("comp")
    @a_2
    var comp: Long? = null

    @c_2("result")
    @a_2
    var result: Int? = null

    companion object
}
