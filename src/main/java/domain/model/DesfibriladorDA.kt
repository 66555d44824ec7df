/*
 * Serializable container for a list of Features, written under an explicit serial name.
 */
package domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("es.emtmalaga.emt.domain.model.DesfibriladorDA")
data class DesfibriladorDA(
    val features: List<Features>
)
