/*
 * Copies six fields of an available-ticket response DTO, in constructor order and without
 * conversion, into a TicketDetail model.
 */
package app.mapper

import app.data.model.TicketDetail
import app.ticket.dto.ResponseAvailableDTO

object AccountMapper {

    fun toModel(from: ResponseAvailableDTO): TicketDetail {
        return TicketDetail (
            from.allowMultiPurchase,
            from.description,
            from.expirationDate,
            from.numTrips,
            from.price,
            from.titleId
        )
    }

}
