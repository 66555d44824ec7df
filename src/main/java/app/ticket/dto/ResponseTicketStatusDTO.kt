/*
 * Parses a ticket status reply whose fields all start null. Only remainingTrips and expirationDate
 * are readable from outside; operatorId, titleId and title feed just equals, hashCode and
 * toString.
 */
package app.ticket.dto

import com.google.gson.annotations.SerializedName
import java.util.Date

class ResponseTicketStatusDTO {
    @SerializedName("OperatorId")
    private var operatorId: Int? = null

    @SerializedName("TitleId")
    private var titleId: Int? = null

    @SerializedName("Title")
    private var title: String? =null

    @SerializedName("RemainingTrips")
    var remainingTrips: Int? = null
        private set

    @SerializedName("ExpirationDate")
    var expirationDate: Date? = null
        private set

    /**
     * Has no SerializedName, so under Gson's default naming its key is responseDate. It is also a
     * public var that callers may set after parsing, and it takes part in equality.
     */
    var responseDate: Date? = null

    override fun equals(other: Any?): Boolean {
        return when {
            this === other ->
                true
            other !is ResponseTicketStatusDTO ->
                false
            operatorId != other.operatorId ->
                false
            titleId != other.titleId ->
                false
            title != other.title ->
                false
            remainingTrips != other.remainingTrips ->
                false
            expirationDate != other.expirationDate ->
                false
            responseDate != other.responseDate ->
                false
            else ->
                true
        }
    }

    override fun hashCode(): Int {
        var result = operatorId?.hashCode() ?: 0
        result = 31 * result + (titleId?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        // An Int's hashCode is its own value, so the count is added directly, with 0 for null.
        result = 31 * result + (remainingTrips ?: 0)
        result = 31 * result + (expirationDate?.hashCode() ?: 0)
        result = 31 * result + (responseDate?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints remainingTrips under the label numTrips.
     */
    override fun toString(): String {
        return "ResponseTicketStatusDTO(operatorId=$operatorId, titleId=$titleId, title=$title, numTrips=$remainingTrips, expirationDate=$expirationDate, responseDate=$responseDate)"
    }


}
