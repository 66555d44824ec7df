package booking.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Base of every response; result and mssg are mutable and start null.
 */
open class Response2 : Serializable {

    @SerializedName("result")
    @Expose
    var result: Int? = null

    @SerializedName("mssg")
    @Expose
    var mssg: String? = null

    companion object
}
