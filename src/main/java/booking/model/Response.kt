/*
 * Base class for server replies: every response carries a private result code and message, read
 * through getResult and getMssg and null if absent.
 */
package booking.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class Response : Serializable {

    @SerializedName("result")
    @Expose
    private var result: Int? = null

    @SerializedName("mssg")
    @Expose
    private var mssg: String? = null

    fun getResult(): Int? = result

    fun getMssg(): String? = mssg

    companion object
}
