/*
 * Holds one defibrillator entry and derives its display text, where type 0 reads the text fields
 * as a fixed site and any other type reads them as a bus. equals, hashCode and toString all cover
 * the same ten fields.
 */
package domain.model

import java.util.Objects

/**
 * Clase del modelo que representa un desfibrilador.
 *
 * <p>Sirve de modelo para la representación en la app
 * de objetos que representan los datos de un Desfibrilador.</p>
 *
 */
class Desfibrilador(id: String, titulo: String, subtitulo: String, secundario: String,
                    type: Int, phone: String?, lon: Float, lat: Float, numBus: String?, distancia: Double?) {
    val id = id
    private val title = titulo
    private val subtitle = subtitulo
    private val secondary = secundario
    val type = type
    val phone = phone
    val longitude = lon
    val latitude = lat
    val busNumber = numBus
    /**
     * distance is the only mutable field, and it takes part in both equals and hashCode.
     */
    var distance = distancia

    /**
     * For any type other than 0, the label shows the title after the words "Actualizado el".
     */
    val secondaryLabel: String
        get() = if (type == 0) secondary else "Actualizado el $title"

    /**
     * For a non-zero type, subtitle "3" and secondary "1234" give "Línea: 3 Matrícula: 1234".
     */
    val descriptionText: String
        get() = if (type == 0) subtitle else "Línea: $subtitle Matrícula: $secondary"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Desfibrilador) return false
        // The floats are compared with compareTo, so NaN equals NaN while 0.0f and -0.0f differ,
        // which matches Float.hashCode at 48. Objects.equals lets two null distances match.
        return id == other.id && title == other.title && subtitle == other.subtitle &&
            secondary == other.secondary && type == other.type && phone == other.phone &&
            longitude.compareTo(other.longitude) == 0 && latitude.compareTo(other.latitude) == 0 &&
            busNumber == other.busNumber && Objects.equals(distance, other.distance)
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + subtitle.hashCode()
        result = 31 * result + secondary.hashCode()
        result = 31 * result + type
        result = 31 * result + (phone?.hashCode() ?: 0)
        result = 31 * result + longitude.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + (busNumber?.hashCode() ?: 0)
        result = 31 * result + (distance?.hashCode() ?: 0)
        return result
    }

    override fun toString() =
        "Desfibrilador(id=$id, titulo=$title, subtitulo=$subtitle, secundario=$secondary, tipo=$type" +
            ", telefono=$phone, lon=$longitude, lat=$latitude, numBus=$busNumber, distancia=$distance)"
}
