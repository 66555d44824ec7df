/*
 * Holds the reply to an emission request. It has an error code and message that start as 0 and
 * empty, plus nullable emission details that stay null when their keys are absent. Outside code
 * can read every field except price.
 */
package app.ticket.dto

import com.google.gson.annotations.SerializedName
import java.util.Date

class ResponseEmissionDTO  {
    @SerializedName("codError")
    var codError : Int = 0
        private set

    @SerializedName("processError")
    var processError: String = ""
        private set

    @SerializedName("emissionInstant")
    var emissionInstant: Date? = null
        private set

    @SerializedName("emissionToken")
    var emissionToken: String? = null
        private set

    @SerializedName("expirationDate")
    var expirationDate: Date? = null
        private set

    /**
     * Private with no getter, so the parsed price is seen only by toString and the equality and
     * hashing methods.
     */
    @SerializedName("price")
    private var price: Double? = null

    /**
     * Nullable fields compare with ==, so two nulls count as equal and null never equals a set
     * value.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other ->
                true
            other !is ResponseEmissionDTO ->
                false
            codError != other.codError ->
                false
            processError != other.processError ->
                false
            emissionInstant != other.emissionInstant ->
                false
            emissionToken != other.emissionToken ->
                false
            expirationDate != other.expirationDate ->
                false
            price != other.price ->
                false
            else ->
                true
        }
    }

    /**
     * A null field adds 0 to the fold, so with every nullable field null the hash depends only on
     * codError and processError.
     */
    override fun hashCode(): Int {
        var result = codError
        result = 31 * result + processError.hashCode()
        result = 31 * result + (emissionInstant?.hashCode() ?: 0)
        result = 31 * result + (emissionToken?.hashCode() ?: 0)
        result = 31 * result + (expirationDate?.hashCode() ?: 0)
        result = 31 * result + (price?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ResponseEmissionDTO(codError=$codError, processError=$processError, emissionInstant=$emissionInstant, emissionToken=$emissionToken, expirationDate=$expirationDate, price=$price)"
    }


}
