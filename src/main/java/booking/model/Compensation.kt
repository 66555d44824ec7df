/*
 * Request subclass adding nullable title, comp and result values, which Gson writes under JSON
 * keys of the same names, on top of the uid, uidop and lang it passes to Request.
 */
package booking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Compensation(uid: Long?, uidop: Long?, lang: String) : Request(uid, uidop, lang) {

    @SerializedName("title")
    @Expose
    var title: Long? = null

    @SerializedName("comp")
    @Expose
    var comp: Long? = null

    @SerializedName("result")
    @Expose
    var result: Int? = null

    companion object
}
