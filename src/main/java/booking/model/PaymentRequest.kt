/*
 * Request subclass for a payment outcome: a result code, info text, amount, request id and attempt
 * count, all nullable and set by the caller before sending.
 */
package booking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PaymentRequest(uid: Long?, uidop: Long?, lang: String) : Request(uid, uidop, lang) {

    @SerializedName("result")
    @Expose
    var result: Int? = null

    @SerializedName("info")
    @Expose
    var info: String? = null

    @SerializedName("amount")
    @Expose
    var amount: Int? = null

    /**
     * The Kotlin name differs from the wire name: Gson writes and reads this field under "id".
     */
    @SerializedName("id")
    @Expose
    var requestId: String? = null

    @SerializedName("attempt")
    @Expose
    var attempt: Int? = null

    companion object
}
