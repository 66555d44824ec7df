/*
 * Request subclass that sends a nullable result code and a nullable state.
 */
package booking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class StateRequest(uid: Long?, uidop: Long?, lang: String) : Request(uid, uidop, lang) {

    @SerializedName("result")
    @Expose
    var result: Int? = null

    @SerializedName("state")
    @Expose
    var state: Int? = null

    /**
     * Four named integers: 0, 1, 2 and 10. They are plain vals rather than const, so Java callers
     * reach them through Companion getters.
     */
    companion object {
        val STATUS_NONE = 0
        val STATUS_ONE = 1
        val STATUS_TWO = 2
        val STATUS_TEN = 10
    }
}
