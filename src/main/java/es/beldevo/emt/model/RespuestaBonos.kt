/*
 * Response of a ticket or card query: type, name, an error code held as text, and the list of Bono
 * titles, all filled by Gson.
 */
package es.beldevo.emt.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RespuestaBonos : Serializable {
    @Expose
    @SerializedName("tipo")
    var tipo: String? = null
    @Expose
    @SerializedName("nombre")
    var nombre: String? = null
    @Expose
    @SerializedName("codError")
    var codError: String? = null
    @Expose
    @SerializedName("titulos")
    var titulos: List<Bono>? = null

    companion object

}
