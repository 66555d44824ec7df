/*
 * Serializable holder for a list of float coordinates, under a fixed serial name.
 */
package domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("es.emtmalaga.emt.domain.model.DesDAGeometry")
@Serializable
data class Geometry(val coordinates: List<Float>) {
    override fun toString() = "DesDAGeometry(coordinates=$coordinates)"
}
