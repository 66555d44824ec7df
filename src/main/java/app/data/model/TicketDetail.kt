/*
 * Read-only ticket detail: active flag, description, expiry, quantity, price and passes.
 */
package app.data.model

import java.util.Date

class TicketDetail (
        val active: Boolean,
        val description: String,
        val expirationDate: Date,
        val quantity: Int,
        val price: Double,
        val passes: Int
)
