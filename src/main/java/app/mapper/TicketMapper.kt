/*
 * Converts between the persisted TicketEntity and the Ticket model in both directions, renaming
 * fields on the way: ticketNumber becomes id, title seats, trips status, price amount, ticketAlias
 * barcode, own refundable, owner channel and recipient notes.
 */
package app.mapper

import app.data.model.Ticket
import es.beldevo.emt.zalvoto.model.entities.TicketEntity

object TicketMapper {

    /**
     * Required fields are asserted with !!, so an entity missing any of them throws
     * NullPointerException; ticketAlias, own, owner and recipient may pass through as null.
     */
    fun toModel(value: TicketEntity): Ticket {
        return Ticket (
            id = value.ticketNumber!!,
            seats = value.title!!,
            amount = value.price!!,
            titleName = value.titleName!!,
            emissionToken = value.emissionToken!!,
            emissionDate = value.emissionDate!!,
            expirationDate = value.expirationDate!!,
            barcode = value.ticketAlias,
            status = value.trips!!,
            refundable = value.own,
            channel = value.owner,
            notes = value.recipient
        )
    }

    // Throws when the list is null, as the result is never initialized
    fun toModelList(list: List<TicketEntity>?): List<Ticket> {
        lateinit var result: List<Ticket>
        list?.let { result = it.map { entity -> toModel(entity) } }
        return result
    }

    /**
     * Builds a new entity field by field; a Ticket whose refundable is null throws
     * NullPointerException when it is assigned to own.
     */
    fun toEntity(value: Ticket): TicketEntity {
        val entity = TicketEntity()
        entity.ticketNumber = value.id
        entity.titleName = value.titleName
        entity.title = value.seats
        entity.ticketAlias = value.barcode
        entity.emissionToken = value.emissionToken
        entity.emissionDate = value.emissionDate
        entity.expirationDate = value.expirationDate
        entity.trips = value.status
        entity.price = value.amount
        entity.own = value.refundable!!
        entity.owner = value.channel
        entity.recipient = value.notes
        return entity
    }

}
