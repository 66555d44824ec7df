/*
 * Parses a login reply into a Result flag and an optional Token. CodError and ProcessError are
 * kept private and are reachable only through equals, hashCode and toString.
 */
package app.ticket.dto

import com.google.gson.annotations.SerializedName

class ResponseLoginDTO {
    @SerializedName("CodError")
    private var codError: Int =0

    @SerializedName("ProcessError")
    private var processError: String=""

    @SerializedName("Result")
    var result: Boolean= false
        private set
    /**
     * Stays null unless the reply supplies a Token key.
     */
    @SerializedName("Token")
    var token: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        return when {
            this === other ->
                true
            other !is ResponseLoginDTO ->
                false
            codError != other.codError ->
                false
            processError != other.processError ->
                false
            result != other.result ->
                false
            token != other.token ->
                false
            else ->
                true
        }
    }

    /**
     * Uses the local name result1 because result already names the Boolean property read on the
     * third fold step; a null token adds 0.
     */
    override fun hashCode(): Int {
        var result1 = codError
        result1 = 31 * result1 + processError.hashCode()
        result1 = 31 * result1 + (if (result) 1 else 0)
        result1 = 31 * result1 + (token?.hashCode() ?: 0)
        return result1
    }

    override fun toString(): String {
        return "ResponseLoginDTO(codError=$codError, processError=$processError, result=$result, token=$token)"
    }


}
