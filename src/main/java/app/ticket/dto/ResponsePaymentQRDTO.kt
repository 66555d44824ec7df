/*
 * Maps one QR payment reply, mostly from lowercase keys such as autorizacion, precio, solicitud
 * and estado, into eleven read-only properties. Non-null fields start at 0 or empty. bankCode and
 * the three error fields start null, so only for those four can callers tell an absent key from a
 * zero.
 */
package app.ticket.dto

import com.google.gson.annotations.SerializedName

class ResponsePaymentQRDTO {
    @SerializedName("id")
    var id: Long = 0
        private set

    /**
     * Filled from the key autorizacion; null when that key is missing.
     */
    @SerializedName("autorizacion")
    var bankCode: Long? = null
        private set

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
     * Filled from the key precio, which toString also uses as the label for this value.
     */
    @SerializedName("precio")
    var price: Double = 0.0
        private set

    @SerializedName("solicitud")
    var solicitud: Long = 0
        private set

    @SerializedName("estado")
    var status: Int = 0
        private set

    @SerializedName("codError")
    var codError: Int? = null
        private set

    @SerializedName("codError2")
    var codError2: Int? = null
        private set

    @SerializedName("msjError2")
    var msjError2: String? = null
        private set

    /**
     * Returns false at the first of the eleven fields that differs, in declaration order; nullable
     * fields match when both are null.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other ->
                true
            other !is ResponsePaymentQRDTO ->
                false
            id != other.id ->
                false
            bankCode != other.bankCode ->
                false
            ticketNumber != other.ticketNumber ->
                false
            title != other.title ->
                false
            titleName != other.titleName ->
                false
            price != other.price ->
                false
            solicitud != other.solicitud ->
                false
            status != other.status ->
                false
            codError != other.codError ->
                false
            codError2 != other.codError2 ->
                false
            msjError2 != other.msjError2 ->
                false
            else ->
                true
        }
    }

    /**
     * Long and Double fields add their hashCode, Int fields add their value, and each null adds 0.
     * For example, with id = 5 and every other field at its default, all later terms are 0 and the
     * result is 5 * 31^10 wrapped to Int.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (bankCode?.hashCode() ?: 0)
        result = 31 * result + ticketNumber.hashCode()
        result = 31 * result + title
        result = 31 * result + titleName.hashCode()
        result = 31 * result + price.hashCode()
        result = 31 * result + solicitud.hashCode()
        result = 31 * result + status
        result = 31 * result + (codError?.hashCode() ?: 0)
        result = 31 * result + (codError2?.hashCode() ?: 0)
        result = 31 * result + (msjError2?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ResponsePaymentQRDTO(id=$id, bankCode=$bankCode, ticketNumber=$ticketNumber, title=$title, " +
                "titleName=$titleName, precio=$price, solicitud=$solicitud, status=$status, " +
                "codError=$codError, codError2=$codError2, msjError2=$msjError2)"
    }


}
