package es.beldevo.emt.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Almacena el resultado de una petición de parada a demanda.
 */
class RespuestaParadaDemanda : Serializable {
    /**
     * The result code is kept as a String, so compare it as text, not as a number.
     */
    @Expose @SerializedName("codigo")
    var codigo: String? = null
    @Expose @SerializedName("mensaje")
    var mensaje: String? = null

}
