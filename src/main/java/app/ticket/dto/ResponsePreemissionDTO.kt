/*
 * Parses a pre-emission reply: an error code and message that default to 0 and empty, then ticket
 * details that stay null until their capitalised keys arrive. fare and fareName are private
 * without getters. The other fields are public to read, and only the class or Gson's reflection
 * can set them. All three methods below walk the ten fields in declaration order.
 */
package app.ticket.dto

import com.google.gson.annotations.SerializedName
import java.util.Date

class ResponsePreemissionDTO {

    @SerializedName("CodError")
    var codError: Int = 0
        private set

    @SerializedName("ProcessError")
    var processError: String = ""
        private set

    @SerializedName("Fare")
    private var fare: Int? = null

    @SerializedName("FareName")
    private var fareName: String? = null

    @SerializedName("PreemissionInstant")
    var preemissionInstant: Date? = null
        private set

    @SerializedName("Price")
    var price: Double? = null
        private set

    /**
     * A nullable Long, so a reply without TicketNumber can be told apart from ticket number 0.
     */
    @SerializedName("TicketNumber")
    var ticketNumber: Long? = null
        private set

    @SerializedName("Title")
    var title: Int? =null
        private set

    @SerializedName("TitleName")
    var titleName: String? = null
        private set

    @SerializedName("ExpirationDate")
    var expirationDate: Date? = null
        private set

    /**
     * Two replies are equal only when all ten fields match, with null matching only null; codError
     * and processError are compared first.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other ->
                true
            other !is ResponsePreemissionDTO ->
                false
            codError != other.codError ->
                false
            processError != other.processError ->
                false
            fare != other.fare ->
                false
            fareName != other.fareName ->
                false
            preemissionInstant != other.preemissionInstant ->
                false
            price != other.price ->
                false
            ticketNumber != other.ticketNumber ->
                false
            title != other.title ->
                false
            titleName != other.titleName ->
                false
            expirationDate != other.expirationDate ->
                false
            else -> true
        }
    }

    /**
     * Seeds with codError itself and then folds nine fields, each null contributing 0. For
     * example, a reply with codError 3, an empty processError and every other field null hashes to
     * 3 * 31^9 wrapped to Int.
     */
    override fun hashCode(): Int {
        var result = codError
        result = 31 * result + processError.hashCode()
        result = 31 * result + (fare?.hashCode() ?: 0)
        result = 31 * result + (fareName?.hashCode() ?: 0)
        result = 31 * result + (preemissionInstant?.hashCode() ?: 0)
        result = 31 * result + (price?.hashCode() ?: 0)
        result = 31 * result + (ticketNumber?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (titleName?.hashCode() ?: 0)
        result = 31 * result + (expirationDate?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ResponsePreemissionDTO(codError=$codError, processError=$processError, " +
                "fare=$fare, fareName=$fareName, preemissionInstant=$preemissionInstant, " +
                "price=$price, ticketNumber=$ticketNumber, title=$title, titleName=$titleName, " +
                "expirationDate=$expirationDate)"
    }


}
