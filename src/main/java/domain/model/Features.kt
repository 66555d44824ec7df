/*
 * Serializable feature that pairs an id with a Geometry and Properties, written under a fixed
 * serial name.
 */
package domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("es.emtmalaga.emt.domain.model.DesDAFeatures")
@Serializable
data class Features(private val id: String, val geometry: Geometry, val properties: Properties) {
    override fun toString() = "DesDAFeatures(id=$id, geometry=$geometry, properties=$properties)"
}
