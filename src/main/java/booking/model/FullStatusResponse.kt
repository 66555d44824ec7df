/*
 * Response that Gson fills in one pass with a Status, a renew string, a list of ReservationInfo
 * under "comp", a list of FareInfo under "titles" and the saved OrderedBlock list under "save".
 * Each field stays null when its key is missing from the JSON.
 */
package booking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FullStatusResponse : Response() {

    @SerializedName("status")
    @Expose
    var status: Status? = null

    @SerializedName("renew")
    @Expose
    val renew: String? = null

    @SerializedName("comp")
    @Expose
    val comp: List<ReservationInfo>? = null

    // Titles information
    @SerializedName("titles")
    @Expose
    val titles: List<FareInfo>? = null

    // Blocks saved
    @SerializedName("save")
    @Expose
    val save: List<OrderedBlock>? = null

    companion object
}
