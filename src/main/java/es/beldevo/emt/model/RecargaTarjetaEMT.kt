/*
 * A card top-up operation read from or written to JSON; the Kotlin property names differ from the
 * Spanish keys in SerializedName. It is Serializable and has no database mapping.
 */
package es.beldevo.emt.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RecargaTarjetaEMT : Serializable {
    @Expose
    @SerializedName("id")
    var id: Long = 0L
    @Expose
    @SerializedName("titulo")
    var titleCode: Long = 0L
    @Expose
    @SerializedName("nombreTitulo")
    var titleName: String? = null
    @Expose
    @SerializedName("precio")
    var amount: Int = 0
    @Expose
    @SerializedName("estado")
    var status: Int = 0
    /**
     * Both timestamps are raw Long values copied as they are from the solicitud and fin keys.
     */
    @Expose
    @SerializedName("solicitud")
    var creationPaymentDate: Long = 0L
    @Expose
    @SerializedName("fin")
    var confirmationPaymentDate: Long = 0L
    @Expose
    @SerializedName("procedencia")
    var origin: String? = null
    @Expose
    @SerializedName("tarjeta")
    var cardNumber: String? = null
    @Expose
    @SerializedName("reintentos")
    var retries: Int = 0
    @Expose
    @SerializedName("uidopNFC")
    var uidOpNfc: String? = null
    @Expose
    @SerializedName("autorizacion")
    var autorizacion: String? = null

    companion object
}
