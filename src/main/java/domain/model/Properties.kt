/*
 * Serializable property set whose Kotlin names map to Spanish keys through SerialName. Decoding
 * reads nombre, descripcion, direccion, tlfcontacto, titularidad and id.
 */
package domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("es.emtmalaga.emt.domain.model.DesDAProperties")
@Serializable
data class Properties(@SerialName("nombre") val name: String,
                      @SerialName("descripcion") val description: String,
                      @SerialName("direccion") val address: String,
                      @SerialName("tlfcontacto") val contactPhone: String?,
                      @SerialName("titularidad") val ownership: String,
                      @SerialName("id") val identifier: String?) {
    override fun toString() =
        "DesDAProperties(nombre=$name, descripcion=$description, direccion=$address, tlfcontacto=$contactPhone" +
            ", titularidad=$ownership, id=$identifier)"
}
