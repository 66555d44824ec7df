/*
 * Serializable holder for the single Gson-mapped codigo string.
 */
package es.beldevo.emt.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CodigoTarjeta : Serializable {

    @Expose
    @SerializedName("codigo")
    var codigo: String? = null

}
