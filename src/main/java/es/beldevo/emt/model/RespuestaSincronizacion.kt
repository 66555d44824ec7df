/*
 * Sync payload: a hash string, the lines under datos, and the points of sale under the JSON key
 * estancos.
 */
package es.beldevo.emt.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RespuestaSincronizacion : Serializable {
    companion object

    @Expose
    @SerializedName("hashCode")
    var hashCode: String? = null
    @Expose
    @SerializedName("datos")
    var datos: List<Linea>? = null
    @Expose
    @SerializedName("estancos")
    var puntosDeVenta: List<PuntoVenta>? = null
}
