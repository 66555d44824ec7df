/*
 * Response carrying only a nullable Status object under the JSON key "status".
 */
package booking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class StatusOnlyResponse : Response() {

    @SerializedName("status")
    @Expose
    val status: Status? = null

    companion object
}
