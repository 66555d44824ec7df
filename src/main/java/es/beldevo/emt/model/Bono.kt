/*
 * Gson-mapped model built on AbstractBasePojo with a Long id type, carrying an identifier, a price
 * kept as a string, and a description.
 */
package es.beldevo.emt.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Bono : AbstractBasePojo<Long>() {

    @Expose
    @SerializedName("identificador")
    var identificador: Long? = null

    @Expose
    @SerializedName("precio")
    var precio: String? = null

    @Expose
    @SerializedName("descripcion")
    var descripcion: String? = null

    companion object
}
