package es.beldevo.emt.model

import java.io.Serializable
import u0.a_2
import u0.c_2

/**
 * Numeric fields start at 0, so an unset id, amount, status or date cannot be told apart from a
 * real 0.
 */
class RecargaTarjetaEMT : Serializable {
    @a_2
    @c_2("id")
    var id: Long = 0L
    @a_2
    @c_2("titulo")
    var titleCode: Long = 0L
    @a_2
    @c_2("nombreTitulo")
    var titleName: String? = null
    @a_2
    @c_2("precio")
    var amount: Int = 0
    @a_2
    @c_2("estado")
    var status: Int = 0
    @a_2
    @c_2("solicitud")
    var creationPaymentDate: Long = 0L
    @a_2
    @c_2("fin")
    var confirmationPaymentDate: Long = 0L
    @a_2
    @c_2("procedencia")
    var origin: String? = null
    @a_2
    @c_2("tarjeta")
    var cardNumber: String? = null
    @a_2
    @c_2("reintentos")
    var retries: Int = 0
    @a_2
    @c_2("uidopNFC")
    var uidOpNfc: String? = null
    @a_2
    @c_2("autorizacion")
    var autorizacion: String? = null

    companion object
}
