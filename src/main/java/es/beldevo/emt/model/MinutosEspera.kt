/*
 * MinutosEspera is a wait-time entry mapped from JSON. It holds the line and stop codes, the wait
 * (espera), the direction, and the display texts. It is Serializable, so it can go through Java
 * serialization. toString shows only textoLinea.
 */
package es.beldevo.emt.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MinutosEspera : Serializable {
    @Expose
    @SerializedName("codLinea")
    var codLinea: Long? = null
    @Expose
    @SerializedName("codParada")
    var codParada: Long? = null
    @Expose
    @SerializedName("espera")
    var espera: Int? = null
    @Expose
    @SerializedName("sentido")
    var sentido: Int? = null
    @Expose
    @SerializedName("textoLinea")
    var textoLinea: String? = null
    @Expose
    @SerializedName("destinationName")
    var destinationName: String? = null

    /**
     * '\''.toString() produces a single quote. The output looks like
     * MinutosEspera{textoLinea='L1'}.
     */
    override fun toString(): String {
        return "MinutosEspera{" +
                "textoLinea='" + textoLinea + '\''.toString() +
                '}'.toString()
    }

    companion object
}
