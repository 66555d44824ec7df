package booking.model

import u0.a_2
import u0.c_2

class PaymentRequest(uid: Long?, uidop: Long?, lang: String) : Request(uid, uidop, lang) {

    @c_2("result")
    @a_2
    var result: Int? = null

    @c_2("info")
    @a_2
    var info: String? = null

    @c_2("amount")
    @a_2
    var amount: Int? = null

    /**
     * The property is requestId but its annotation string is "id"; renaming the property leaves
     * that string as it is.
     */
    @c_2("id")
    @a_2
    var requestId: String? = null

    @c_2("attempt")
    @a_2
    var attempt: Int? = null

    companion object
}
