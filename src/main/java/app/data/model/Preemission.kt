/*
 * Data class with an error code and message, plus nullable preemission details such as price,
 * ticket and expiry.
 */
package app.data.model

import java.util.Date

data class Preemission(
        val codError: Int,
        val processError: String?,
        val preemissionInstant: Date?,
        val price: Double?,
        val ticketNumber: Long?,
        val title: Int?,
        val titleName: String?,
        val expirationDate: Date?
)
