/*
 * Holds a pre-emission request whose seven private properties Gson writes under capitalised keys
 * such as AgentCode and TokenAgent. equals, hashCode and toString compare, fold and print those
 * same seven fields.
 */
package app.ticket.dto

import com.google.gson.annotations.SerializedName

/**
 * The property token goes out under the key TokenAgent, so the Kotlin name and the JSON key
 * differ.
 */
class RequestPreemissionDTO(
    @SerializedName("AgentCode") private val agentCode:String,
    @SerializedName("Application") private val application: Int,
    @SerializedName("PaymentMethod") private val paymentMethod: Int,
    @SerializedName("RequestInstant") private val requestInstant: String,
    @SerializedName("Title") private val title: Int,
    @SerializedName("TokenAgent") private val token: String,
    @SerializedName("UsageNumber") private val usageNumber: Int) {

    /**
     * Equal only when every field matches; the first mismatch in declaration order returns false.
     */
    override fun equals(other: Any?): Boolean {
        return when{
            this === other ->
                true
            other !is RequestPreemissionDTO ->
                false
            agentCode != other.agentCode ->
                false
            application != other.application ->
                false
            paymentMethod != other.paymentMethod ->
                false
            requestInstant != other.requestInstant ->
                false
            title != other.title ->
                false
            token != other.token ->
                false
            usageNumber != other.usageNumber ->
                false
            else -> true
        }
    }

    /**
     * Starts from agentCode's hash and folds each later field with multiplier 31; the Int fields
     * application, paymentMethod, title and usageNumber are added as raw values.
     */
    override fun hashCode(): Int {
        var result = agentCode.hashCode()
        result = 31 * result + application
        result = 31 * result + paymentMethod
        result = 31 * result + requestInstant.hashCode()
        result = 31 * result + title
        result = 31 * result + token.hashCode()
        result = 31 * result + usageNumber
        return result
    }

    override fun toString(): String {
        return "RequestPreemissionDTO(agentCode=$agentCode, application=$application, " +
                "paymentMethod=$paymentMethod, requestInstant=$requestInstant, title=$title," +
                " token=$token, usageNumber=$usageNumber)"
    }


}
