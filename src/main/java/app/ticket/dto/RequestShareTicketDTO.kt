/*
 * Wraps a share request: a ticket number kept as a String, and the recipient, which is written
 * under the key emailCompartir. Equality is based on both values.
 */
package app.ticket.dto

import com.google.gson.annotations.SerializedName

class RequestShareTicketDTO(@SerializedName("ticketNumber") private val ticketNumber: String,
                                     @SerializedName("emailCompartir") private val recipientUser: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RequestShareTicketDTO) return false

        if (ticketNumber != other.ticketNumber) return false
        if (recipientUser != other.recipientUser) return false

        return true
    }

    /**
     * Equals 31 * ticketNumber.hashCode() + recipientUser.hashCode(), so swapping the two strings
     * generally changes the hash.
     */
    override fun hashCode(): Int {
        var result = ticketNumber.hashCode()
        result = 31 * result + recipientUser.hashCode()
        return result
    }

    override fun toString(): String {
        return "RequestShareTicketDTO(ticketNumber=$ticketNumber, recipientUser=$recipientUser)"
    }

}
