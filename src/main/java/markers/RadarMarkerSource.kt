package markers

import android.content.res.Resources
import android.location.Location
import app.database.TransitRepository
import app.radar.ArMarker
import es.beldevo.emt.R
import es.beldevo.emt.model.Parada
import java.util.Locale

/**
 * Builds the radar's markers from the stops in the database: one stop, the stops of a line around
 * the user, or every stop around the user. The radius is the half-width in degrees of the box
 * searched (MarkerRepository.radius). Markers stand at the user's altitude; those around the user
 * come nearest first, so the last one is the farthest.
 */
class RadarMarkerSource(private val resources: Resources, private val repository: TransitRepository) {

    fun findMarkersByParada(codParada: String, altitude: Double, language: String): List<ArMarker> {
        val parada = repository.findParadaByCod(codParada) ?: return emptyList()
        return listOf(toMarker(parada, altitude, language))
    }

    fun findMarkersByLinea(
        latitude: Double, longitude: Double, altitude: Double, radius: Float, language: String, codLinea: String
    ): List<ArMarker> {
        val paradas = repository.queryParadasCercanas(latitude, longitude, radius, radius, codLinea) ?: return emptyList()
        return nearestFirst(paradas, latitude, longitude).map { toMarker(it, altitude, language) }
    }

    fun findMarkers(latitude: Double, longitude: Double, altitude: Double, radius: Float, language: String): List<ArMarker> {
        val paradas = repository.findParadasCercanas(latitude, longitude, radius, radius) ?: return emptyList()
        return nearestFirst(paradas, latitude, longitude).map { toMarker(it, altitude, language) }
    }

    private fun nearestFirst(paradas: List<Parada>, latitude: Double, longitude: Double): List<Parada> {
        val distance = FloatArray(1)
        return paradas.sortedBy {
            Location.distanceBetween(latitude, longitude, it.latitud ?: 0.0, it.longitud ?: 0.0, distance)
            distance[0]
        }
    }

    /**
     * The marker is named by the stop code (RadarActivity opens the stop by it); the label is
     * "code - name".
     */
    private fun toMarker(parada: Parada, altitude: Double, language: String): ArMarker {
        val location = Location("parada")
        location.latitude = parada.latitud ?: 0.0
        location.longitude = parada.longitud ?: 0.0
        location.altitude = altitude
        val title = String.format(Locale(language), "%d - %s", parada.codParada, parada.nombreParada ?: "")
        return ArMarker(parada.codParada?.toString(), title, location, resources.getColor(R.color.azul, null))
    }
}
