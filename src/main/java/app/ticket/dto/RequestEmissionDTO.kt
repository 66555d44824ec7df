/*
 * Carries the parameters of an emission request as an immutable value that Gson writes to JSON,
 * each constructor property under the key in its SerializedName annotation. All nine properties
 * are private, so outside code can only build, compare, hash or print the object. equals, hashCode
 * and toString each walk the same nine fields in the same order.
 */
package app.ticket.dto

import com.google.gson.annotations.SerializedName

/**
 * The JSON key for titleId is identifierTitle, so renaming the property leaves the wire format
 * unchanged, while editing the annotation changes it.
 */
class RequestEmissionDTO(@SerializedName("agentCode") private val agentCode: String,
                                  @SerializedName("tokenAgent") private val tokenAgent: String,
                                  @SerializedName("autorizationBank") private val autorizationBank: String,
                                  @SerializedName("bankError") private val bankError: Int,
                                  @SerializedName("emissionInstant") private val emissionInstant: String,
                                  @SerializedName("securePay") private val securePay: Boolean,
                                  @SerializedName("ticketNumber") private val ticketNumber: Long,
                                  @SerializedName("identifierTitle") private val titleId: Int,
                                  @SerializedName("numTrips") private val numTrips: Int) {

    /**
     * Checks reference identity and type first, then returns false at the first differing field,
     * so two requests are equal only when all nine values match.
     */
    override fun equals(other: Any?): Boolean {
        return when{
            this === other ->
                true
            other !is RequestEmissionDTO ->
                false
            agentCode != other.agentCode ->
                false
            tokenAgent != other.tokenAgent ->
                false
            autorizationBank != other.autorizationBank ->
                false
            bankError !=other.bankError ->
                false
            emissionInstant != other.emissionInstant ->
                false
            securePay != other.securePay ->
                false
            ticketNumber != other.ticketNumber ->
                false
            titleId != other.titleId ->
                false
            numTrips != other.numTrips ->
                false
            else ->
                true
        }
    }

    /**
     * Folds the fields left to right as result = 31 * result + fieldHash, with Int overflow
     * wrapping silently. securePay true adds 1 and false adds 0, and the Long ticketNumber adds
     * its own hashCode; a field added to equals must be added here too.
     */
    override fun hashCode(): Int {
        var result = agentCode.hashCode()
        result = 31 * result + tokenAgent.hashCode()
        result = 31 * result + autorizationBank.hashCode()
        result = 31 * result + bankError
        result = 31 * result + emissionInstant.hashCode()
        result = 31 * result + (if (securePay) 1 else 0)
        result = 31 * result + ticketNumber.hashCode()
        result = 31 * result + titleId
        result = 31 * result + numTrips
        return result
    }

    override fun toString(): String {
        return "RequestEmissionDTO(agentCode=$agentCode, tokenAgent=$tokenAgent, autorizationBank=$autorizationBank, bankError=$bankError, emissionInstant=$emissionInstant, securePay=$securePay, ticketNumber=$ticketNumber, titleId=$titleId, numTrips=$numTrips)"
    }


}
