/*
 * Request subclass adding a single nullable result code under the JSON key "result".
 */
package booking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResultRequest(uid: Long?, uidop: Long?, lang: String) : Request(uid, uidop, lang) {

    @SerializedName("result")
    @Expose
    var result: Int? = null
}
