/*
 * Block with an integer order that defaults to zero when the JSON omits "order".
 */
package booking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class OrderedBlock : Block() {

    @SerializedName("order")
    @Expose
    val order: Int = 0

}
