/*
 * Response carrying a list of block numbers, mandatory and optional strings and a uidop. Unlike
 * the private uidop in Request, this uidop is public and can be read by callers after parsing.
 */
package booking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class OptionsResponse : Response() {

    @SerializedName("blocks")
    @Expose
    val blocks: List<Int>? = null

    @SerializedName("mandatory")
    @Expose
    val mandatory: String? = null

    @SerializedName("optional")
    @Expose
    val optional: String? = null

    @SerializedName("uidop")
    @Expose
    val uidop: Long? = null

    companion object
}
