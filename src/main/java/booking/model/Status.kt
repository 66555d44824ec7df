/*
 * Gson-read status record with a number, a control code, type, control type and subtype, expiry,
 * title, trip count, and init and end strings, several of them paired with an integer message
 * code. Public vals are read directly, while the private trips, mssgTr, mssgEx and mssgEnd fields
 * are exposed only through getters. init and mssgIn have no accessor in this class.
 */
package booking.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Status : Serializable {

    @SerializedName("num")
    @Expose
    val num: Int? = null

    @SerializedName("control")
    @Expose
    val control: Int? = null

    @SerializedName("type")
    @Expose
    val type: String? = null

    /**
     * This Int is non-nullable with a default of 0, as is subtypeCtl, so a missing key leaves 0
     * rather than null.
     */
    @SerializedName("typeCtl")
    @Expose
    val typeCtl: Int = 0

    @SerializedName("subtypeCtl")
    @Expose
    val subtypeCtl: Int = 0

    @SerializedName("expiry")
    @Expose
    val expiry: String? = null

    @SerializedName("mssgEx")
    @Expose
    private val mssgEx: Int? = null

    @SerializedName("title")
    @Expose
    val title: String? = null

    @SerializedName("trips")
    @Expose
    private val trips: Int? = null

    @SerializedName("mssgTr")
    @Expose
    private val mssgTr: Int? = null

    @SerializedName("init")
    @Expose
    private val init: String? = null

    @SerializedName("mssgIn")
    @Expose
    private val mssgIn: Int? = null

    @SerializedName("end")
    @Expose
    val end: String? = null

    @SerializedName("mssgEnd")
    @Expose
    private val mssgEnd: Int? = null

    fun getTrips(): Int? = trips

    fun getMssgTr(): Int? = mssgTr

    fun getMssgEx(): Int? = mssgEx

    fun getMssgEnd(): Int? = mssgEnd

    companion object
}
