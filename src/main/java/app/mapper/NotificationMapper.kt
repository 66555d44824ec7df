/*
 * Converts a ticket response DTO into a Ticket model, renaming fields and turning
 * epoch-millisecond longs into Date values.
 */
package app.mapper

import app.data.model.Ticket
import app.ticket.dto.ResponseTicketDTO
import java.time.Instant
import java.util.Date

object NotificationMapper {

    fun toModel(value: ResponseTicketDTO): Ticket {
        // Barcode and refundable are always null here; emission and expiration are read as
        // milliseconds since the Unix epoch, so 1000 gives one second after it.
        return Ticket (
            id = value.ticketNumber,
            seats = value.title,
            amount = value.price,
            titleName = value.titleName,
            emissionToken = value.emissionToken,
            emissionDate = Date.from(Instant.ofEpochMilli(value.emissionDate)),
            expirationDate = Date.from(Instant.ofEpochMilli(value.expirationDate)),
            barcode = null,
            status = value.trips,
            refundable = null,
            channel = value.owner,
            notes = value.recipient
        )
    }

}
