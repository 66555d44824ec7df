/*
 * Gson-serializable block holding an integer num and a nullable string payload; OrderedBlock
 * extends it with an order.
 */
package booking.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class Block : Serializable {

    @SerializedName("num")
    @Expose
    var num: Int = 0

    @SerializedName("bytes")
    @Expose
    var bytes: String? = null
}
