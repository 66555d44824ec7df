/*
 * Gson maps this record of a line, a stop, a vehicle type, a vehicle code and a time, reading each
 * field from the JSON key named in @SerializedName.
 */
package es.beldevo.emt.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TiempoLinea : Serializable {
    @SerializedName("linea")
    @Expose
    var codigoLinea: Long? = null

    @SerializedName("codpar")
    @Expose
    var codigoParada: Long? = null

    @SerializedName("codigo_tipo_vhl")
    @Expose
    var codigoTipoVehiculo: Int? = null

    @SerializedName("codvhl")
    @Expose
    var codigoVehiculo: Long? = null

    /**
     * Starts at -1 rather than null, so JSON that omits tiempo leaves -1.
     */
    @SerializedName("tiempo")
    @Expose
    var tiempo: Int? = -1

    companion object
}
