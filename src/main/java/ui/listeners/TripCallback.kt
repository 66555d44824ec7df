/*
 * Notifies an implementer when a Trayecto has been selected.
 */
package ui.listeners

import es.beldevo.emt.model.Trayecto

interface TripCallback {
    fun onTripSelected(trip: Trayecto)
}
