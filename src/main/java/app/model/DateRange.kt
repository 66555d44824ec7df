package app.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * El conjunto de métodos asociados a esta clase, nos permite consultar
 * el rango de fechas que resulta útil para monitorizar por parte de la
 * aplicación cliente.
 */
class DateRange : Serializable {
    /**
     * Fecha límite inferior
     *
     * @return `String`
     */
    @Expose
    @SerializedName("desde")
    val from: String? = null

    /**
     * Fecha límite superior.
     *
     * @return `String`
     */
    @Expose
    @SerializedName("hasta")
    val to: String? = null
}
