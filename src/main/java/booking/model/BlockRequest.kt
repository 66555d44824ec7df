/*
 * Request subclass that sends a nullable list of Block objects under the JSON key "blocks".
 */
package booking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BlockRequest(uid: Long?, uidop: Long?, lang: String) : Request(uid, uidop, lang) {

    @SerializedName("blocks")
    @Expose
    var blocks: List<Block>? = null

    companion object
}
