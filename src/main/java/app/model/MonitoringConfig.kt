package app.model

import es.beldevo.emt.model.tronos.Cofradia
import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Representa la configuración de monitorización de las cofradías.
 */
class MonitoringConfig : Serializable {
    /**
     * Rango horario de activación.
     *
     * @return `DateRange`
     */
    @Expose
    @SerializedName("periodoActivacion")
    val activationPeriod: DateRange? = null

    /**
     * Rango horario de monitorización.
     *
     * @return `DateRange`
     */
    @Expose
    @SerializedName("periodoMonitorizacion")
    val monitoringPeriod: DateRange? = null

    /**
     * Enlace del sitio WEB de referencia, donde se pueden consultar más detalles
     * sobre la monitorización.
     *
     * @return `String`
     */
    @Expose
    @SerializedName("urlInformacion")
    val infoUrl: String? = null

    /**
     * Diferencia de potencia.
     *
     * @return `int`
     */
    @Expose
    @SerializedName("diferenciaPotencia")
    val powerDifference: Int = 0

    /**
     * Información complementaria de las cofradías.
     */
    @Expose
    @SerializedName("cofradias")
    val cofradias: List<Cofradia>? = null
}
