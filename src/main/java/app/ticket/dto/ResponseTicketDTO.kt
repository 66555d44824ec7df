/*
 * Represents one ticket from a reply, read from keys such as ticketNumber, tokenQR, fechaEmision
 * and numViajes into read-only properties. The emission and expiration dates arrive as plain Long
 * numbers rather than Date, and only owner and recipient are nullable. equals, hashCode and
 * toString cover the same ten fields.
 */
package app.ticket.dto

import com.google.gson.annotations.SerializedName

class ResponseTicketDTO {

    @SerializedName("ticketNumber")
    var ticketNumber: Long = 0
        private set

    @SerializedName("title")
    var title: Int = 0
        private set

    @SerializedName("titleName")
    var titleName: String = ""
        private set

    /**
     * The key tokenQR fills emissionToken, so the property and JSON names differ.
     */
    @SerializedName("tokenQR")
    var emissionToken: String = ""
        private set

    /**
     * Kept as a raw Long and not converted to a Date here; a missing key leaves 0.
     */
    @SerializedName("fechaEmision")
    var emissionDate: Long = 0
        private set

    @SerializedName("fechaExpiracion")
    var expirationDate: Long = 0
        private set

    @SerializedName("numViajes")
    var trips: Int = 0
        private set

    @SerializedName("precio")
    var price: Double = 0.0
        private set

    @SerializedName("propietario")
    var owner: String? = null
        private set

    /**
     * Null when the reply has no compartido key.
     */
    @SerializedName("compartido")
    var recipient: String? = null
        private set

    /**
     * Stops at the first mismatching field; the nullable owner and recipient match when both are
     * null.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other ->
                true
            other !is ResponseTicketDTO ->
                false
            ticketNumber != other.ticketNumber ->
                false
            title != other.title ->
                false
            titleName != other.titleName ->
                false
            emissionToken != other.emissionToken ->
                false
            emissionDate != other.emissionDate ->
                false
            expirationDate != other.expirationDate ->
                false
            trips != other.trips ->
                false
            price != other.price ->
                false
            owner != other.owner ->
                false
            recipient != other.recipient ->
                false
            else ->
                true
        }
    }

    /**
     * Long and Double fields add their hashCode, Int fields their value, and owner and recipient
     * add 0 when null. Each step first multiplies the running total by 31.
     */
    override fun hashCode(): Int {
        var result = ticketNumber.hashCode()
        result = 31 * result + title
        result = 31 * result + titleName.hashCode()
        result = 31 * result + emissionToken.hashCode()
        result = 31 * result + emissionDate.hashCode()
        result = 31 * result + expirationDate.hashCode()
        result = 31 * result + trips
        result = 31 * result + price.hashCode()
        result = 31 * result + (owner?.hashCode() ?: 0)
        result = 31 * result + (recipient?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ResponseTicketDTO(ticketNumber=$ticketNumber, title=$title, titleName=$titleName, " +
                "emissionToken=$emissionToken, emissionDate=$emissionDate, expirationDate=$expirationDate, " +
                "trips=$trips, price=$price, owner=$owner, recipient=$recipient)"
    }


}
