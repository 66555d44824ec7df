package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Representa una localización geográfica relacionada con una cofradía.
 */
class CofradiaLocation {
    /**
     * Identificador de la cofradía.
     *
     * @return `String`
     */
    @Expose
    @SerializedName("cofradia")
    val cofradia: String? = null

    /**
     * Nombre referencial de la ubicación.
     *
     * @return `String`
     */
    @Expose
    @SerializedName("localizacion")
    val location: String? = null

    /**
     * Latitud en grados decimales.
     *
     * @return `double`
     */
    @Expose
    @SerializedName("latitud")
    val latitude:Double = 0.toDouble()

    /**
     * Longitud en grados decimales.
     *
     * @return `double`
     */
    @Expose
    @SerializedName("longitud")
    val longitude:Double = 0.toDouble()
}
