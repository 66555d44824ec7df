package booking.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Open because FareInfo extends it.
 */
open class ReservationInfo : Serializable {

    @SerializedName("code")
    @Expose
    val code: Long? = null

    /**
     * days is private and nothing in this class reads it.
     */
    @SerializedName("days")
    @Expose
    private val days: Int? = null

    @SerializedName("error")
    @Expose
    val error: Int? = null

    @SerializedName("name")
    @Expose
    val name: String? = null

    @SerializedName("trips")
    @Expose
    val trips: Int? = null

    @SerializedName("warning")
    @Expose
    val warning: Int? = null

    @SerializedName("mssg")
    @Expose
    val mssg: String? = null

    @SerializedName("mssgCheck")
    @Expose
    val mssgCheck: String? = null

    companion object
}
