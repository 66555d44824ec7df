/*
 * Packages an error report as three private strings written under the keys idCompraBillete,
 * codError and msjError, with value-based equality.
 */
package app.ticket.dto

import com.google.gson.annotations.SerializedName

class RequestRegisterErrorDTO(@SerializedName("idCompraBillete") private val id: String,
                                       @SerializedName("codError") private val errorCode: String,
                                       @SerializedName("msjError") private val errorMessage: String) {

    /**
     * Any differing field makes two reports unequal; identical references short-circuit to true.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RequestRegisterErrorDTO) return false

        if (id != other.id) return false
        if (errorCode != other.errorCode) return false
        if (errorMessage != other.errorMessage) return false

        return true
    }

    /**
     * The result has the shape 31 * (31 * h(id) + h(errorCode)) + h(errorMessage).
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + errorCode.hashCode()
        result = 31 * result + errorMessage.hashCode()
        return result
    }

    override fun toString(): String {
        return "RequestRegisterErrorDTO(id=$id, errorCode=$errorCode, errorMessage=$errorMessage)"
    }


}
