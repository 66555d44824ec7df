/*
 * Base class for all request bodies, sending uid, uidop and lang under their own JSON keys; each
 * subclass passes these three values through its constructor.
 */
package booking.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * uidop is private, so outside code cannot read it back, while Gson still writes it.
 */
open class Request(
        @SerializedName("uid")
        @Expose
        val uid: Long?,

        @SerializedName("uidop")
        @Expose
        private val uidop: Long?,

        @SerializedName("lang")
        @Expose
        val lang: String?) : Serializable {

    companion object
}
