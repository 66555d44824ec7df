/*
 * Data class of nullable status fields; only ticketNumber can be reassigned.
 */
package app.data.model

import java.util.Date

data class TicketStatus(
        var ticketNumber: Long?,
        val expirationDate: Date?,
        val trips: Int?,
        val responseDate: Date?)
