/*
 * ReservationInfo extended with a nullable comp code and fare; FullStatusResponse reads a list of
 * these from "titles".
 */
package booking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FareInfo : ReservationInfo() {

    @SerializedName("comp")
    @Expose
    val comp: Long? = null

    @SerializedName("fare")
    @Expose
    val fare: Int? = null

    companion object
}
