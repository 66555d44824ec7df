/*
 * Describes a travel pass whose identity, dates, trip description and refund flag are fixed by the
 * constructor, while the trip counts and the active flag are set afterwards through setters.
 * Nothing here derives the counts from trips, so they stay null until a caller sets them.
 */
package app.ticket

import app.databinding.ObservableModel
import java.util.Date

class TravelPass(
    private val id: Long,
    private val titleName: String,
    private val code: String?,
    private val emissionDate: Date,
    private val expirationDate: Date,
    private val trips: String,
    private val refundable: Boolean?,
    private val note: String?
): ObservableModel() {
    // Trips total, left and used
    private var tripsLeft: Int? = null
    /**
     * Each count is nullable and independent; the class keeps no rule that ties the total to left
     * plus used.
     */
    private var tripsUsed: Int? = null
    private var tripsTotal: Int? = null

    // Whether the ticket is active
    private var active = false

    // Self-explanatory getters
    fun getId(): Long = id

    fun getTitle(): String = titleName

    fun getCode(): String? = code

    fun getNote(): String? = note

    fun isRefundable(): Boolean? = refundable

    fun getTrips(): String = trips

    fun getTripsTotal(): Int? = tripsTotal

    fun getTripsLeft(): Int? = tripsLeft

    fun getTripsUsed(): Int? = tripsUsed

    fun getEmission(): Date = emissionDate

    fun getExpiration(): Date = expirationDate

    fun isActive(): Boolean = active

    // Self-explanatory setters
    fun setTripsTotal(trips: Int?) {
        tripsTotal = trips
    }

    fun setTripsLeft(trips: Int?) {
        tripsLeft = trips
    }

    fun setTripsUsed(trips: Int?) {
        tripsUsed = trips
    }

    fun setActive(isActive: Boolean) {
        active = isActive
    }
}
