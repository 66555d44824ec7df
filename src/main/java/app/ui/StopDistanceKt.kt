package app.ui

import app.core.TransitUtils
import es.beldevo.emt.model.Parada

/**
 * Actualiza la distancia de la parada a la posición del usuario si se conocen ambas posiciones.
 */
fun Parada.updateDistanceToUser(userLatitude: Double?, userLongitude: Double?) {
    // If any of the four coordinates is null, distanceToUser keeps its previous value.
    if (latitud != null && longitud != null && userLatitude != null && userLongitude != null)
        distanceToUser = TransitUtils.distanceKm(latitud!!, longitud!!, userLatitude, userLongitude)
}
