/*
 * Gson maps this point of a line's path (line code, sentido, orden, latitude and longitude),
 * reading each field from the JSON key named in @SerializedName.
 */
package es.beldevo.emt.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Trazado : Serializable {
    /**
     * The line code is a Float here, while TiempoLinea reads its line code as a Long.
     */
    @Expose
    @SerializedName("codLinea")
    var codLinea: Float? = null

    @Expose
    @SerializedName("sentido")
    var sentido: Int? = null

    @Expose
    @SerializedName("orden")
    var orden: Int? = null

    @Expose
    @SerializedName("latitud")
    var latitud: Float? = null

    @Expose
    @SerializedName("longitud")
    var longitud: Float? = null

    companion object
}
