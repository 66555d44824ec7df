/*
 * Builds a TicketStatus from a ticket status DTO, passing null first, then expiration, remaining
 * trips and response date.
 */
package app.mapper

import app.data.model.TicketStatus
import app.ticket.dto.ResponseTicketStatusDTO

object PaymentMapper {

    fun toModel(value: ResponseTicketStatusDTO): TicketStatus {
        return TicketStatus (
            null,
            value.expirationDate,
            value.remainingTrips,
            value.responseDate
        )
    }

}
