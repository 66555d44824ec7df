/*
 * Data class for a QR payment record with ticket, title, date, price and status; bank code and
 * error fields may be null.
 */
package app.data.model

import java.util.Date

data class PaymentQR(
        val id: Long,
        val bankCode: Long?,
        val ticketNumber: Long,
        val title: Int,
        val titleName: String,
        val date: Date,
        val price: Double,
        val status: Int,
        val tpvCodError: Int?,
        val codError: Int?,
        val processError: String?)
