/*
 * Copies a payment QR response DTO positionally into a PaymentQR model, changing only one field's
 * type.
 */
package app.mapper

import app.data.model.PaymentQR
import app.ticket.dto.ResponsePaymentQRDTO
import java.util.Date

object ReservationMapper {

    fun toModel(from: ResponsePaymentQRDTO): PaymentQR {
        // The solicitud value goes through Date(long), which reads it as milliseconds since the
        // Unix epoch.
        return PaymentQR (
            from.id,
            from.bankCode,
            from.ticketNumber,
            from.title,
            from.titleName,
            Date(from.solicitud),
            from.price,
            from.status,
            from.codError,
            from.codError2,
            from.msjError2
        )
    }

}
