/*
 * Copies a preemission response DTO's error codes, instant, price, ticket number, title, title
 * name and expiration date into a Preemission model.
 */
package app.mapper

import app.data.model.Preemission
import app.ticket.dto.ResponsePreemissionDTO

object SessionMapper {

    fun toModel(from: ResponsePreemissionDTO): Preemission {
        return Preemission (
            from.codError,
            from.processError,
            from.preemissionInstant,
            from.price,
            from.ticketNumber,
            from.title,
            from.titleName,
            from.expirationDate
        )
    }

}
