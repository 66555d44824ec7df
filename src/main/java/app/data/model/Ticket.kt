/*
 * Ticket record where barcode, expiry, status, refundability and notes are var and can change
 * after construction, while the other fields stay fixed.
 */
package app.data.model

import java.util.Date

class Ticket(
        val id: Long,
        val seats: Int,
        val titleName: String,
        var barcode: String?,
        val emissionToken: String,
        val emissionDate: Date,
        var expirationDate: Date,
        var status: Int,
        val amount: Double,
        var refundable: Boolean?,
        val channel: String?,
        var notes: String?
)
