/*
 * Gson-read reservation record in which code, name and trips are public, while days, error,
 * warning, mssg and mssgCheck are private. The fields are vals initialised to null, but Gson sets
 * them by reflection, so after parsing they hold the values from the JSON.
 */
package booking.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class ReservationInfo : Serializable {

    @SerializedName("code")
    @Expose
    val code: Long? = null

    @SerializedName("days")
    @Expose
    private val days: Int? = null

    @SerializedName("error")
    @Expose
    private val error: Int? = null

    @SerializedName("name")
    @Expose
    val name: String? = null

    @SerializedName("trips")
    @Expose
    val trips: Int? = null

    @SerializedName("warning")
    @Expose
    private val warning: Int? = null

    @SerializedName("mssg")
    @Expose
    private val mssg: String? = null

    @SerializedName("mssgCheck")
    @Expose
    private val mssgCheck: String? = null

    /**
     * These read-only accessors expose the private error, warning and message fields; days has no
     * accessor in this class.
     */
    fun getError(): Int? = error

    fun getWarning(): Int? = warning

    fun getMssg(): String? = mssg

    fun getMssgCheck(): String? = mssgCheck

    companion object
}
