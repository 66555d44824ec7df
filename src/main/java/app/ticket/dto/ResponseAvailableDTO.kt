/*
 * Describes one title entry that Gson fills from JSON keys such as TitleId, Price and NumTrips.
 * Public getters expose the values, and the private setters leave assignment to the class itself
 * and to Gson's reflection. Each property starts with a default, so a key absent from the JSON
 * keeps that default.
 */
package app.ticket.dto

import com.google.gson.annotations.SerializedName
import java.util.Date

class ResponseAvailableDTO {
    @SerializedName("AllowMultiPurchase")
    var allowMultiPurchase: Boolean = false
        private set
    @SerializedName("Description")
    var description: String = ""
        private set
    /**
     * Defaults to the moment the object is constructed, so a response without ExpirationDate reads
     * as a set date rather than null.
     */
    @SerializedName("ExpirationDate")
    var expirationDate: Date = Date()
        private set
    @SerializedName("NumTrips")
    var numTrips: Int = 0
        private set
    @SerializedName("Price")
    var price: Double = 0.0
        private set
    @SerializedName("TitleId")
    var titleId: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        return when {
            this === other ->
                true
            other !is ResponseAvailableDTO ->
                false
            allowMultiPurchase != other.allowMultiPurchase ->
                false
            description != other.description ->
                false
            expirationDate != other.expirationDate ->
                false
            numTrips != other.numTrips ->
                false
            price != other.price ->
                false
            titleId != other.titleId ->
                false
            else ->
                true
        }
    }

    /**
     * Starts at 1 or 0 for allowMultiPurchase, then folds each field with multiplier 31;
     * expirationDate contributes Date's millisecond-based hash.
     */
    override fun hashCode(): Int {
        var result = if (allowMultiPurchase) 1 else 0
        result = 31 * result + description.hashCode()
        result = 31 * result + expirationDate.hashCode()
        result = 31 * result + numTrips
        result = 31 * result + price.hashCode()
        result = 31 * result + titleId
        return result
    }

    override fun toString(): String {
        return "ResponseAvailableDTO(allowMultiPurchase=$allowMultiPurchase, description=$description, expirationDate=$expirationDate, numTrips=$numTrips, price=$price, titleId=$titleId)"
    }


}
