/*
 * Response whose JSON "save" array Gson reads into OrderedBlock objects; the field stays null when
 * absent.
 */
package booking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SaveResponse : Response() {

    @SerializedName("save")
    @Expose
    val save: List<OrderedBlock>? = null

    companion object
}
