package app.api

import app.ticket.dto.LoginPasswordInfo
import app.ticket.dto.ResponseAvailableDTO
import app.ticket.dto.ResponseEmissionDTO
import app.ticket.dto.ResponseLoginDTO
import app.ticket.dto.ResponsePaymentQRDTO
import app.ticket.dto.ResponsePreemissionDTO
import app.ticket.dto.ResponseTicketDTO
import app.ticket.dto.ResponseTicketStatusDTO
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.Date

/**
 * Cliente para los servicios REST de billetes QR.
 */
@Suppress("SpellCheckingInspection")
interface TicketClient {

    /**
     * Obtiene el historial de compras de billetes del usuario en sesión.
     * @return Lista con el historial de compras del usuario.
     */
    fun getPurchaseHistory(): List<ResponsePaymentQRDTO>

    /**
     * Inicia sesión del agente en la plataforma.
     *
     * @param agentCode Código de agente.
     * @param pwd Contraseña.
     * @return Información de la sesión.
     */
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class)
    fun agentLogin(agentCode: String, pwd: String): ResponseLoginDTO

    /**
     * Obtiene las credenciales utilizadas para autenticarse contra la API.
     * @return La información del código de usuario y su contraseña.
     */
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class)
    /**
     * The implementation turns any non-2xx response into an exception rather than returning a
     * partial value.
     */
    fun getLoginPassword(): LoginPasswordInfo

    /**
     * Obtiene el estado del ticket QR.
     *
     * @param tokenAgent Token de autentificación de la sesión.
     * @param ticketNumber Número del ticket a consultar.
     * @return Información del estado del ticket solicitado.
     * @throws IOException Si ocurre un error de red.
     */
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class)
    /**
     * This is the only nullable result in the interface. Callers must handle a null status even
     * when the call succeeds, because the response body can be empty.
     */
    fun getQrTicketStatus(tokenAgent: String, ticketNumber: Long): ResponseTicketStatusDTO?

    /**
     * Recupera información detallada de una lista de tickets QR a partir de sus números.
     *
     * @param localTicketNumbers Lista con los números de los tickets QR a consultar.
     * @return Una lista con la información de los tickets solicitados.
     */
    fun getQrTickets(localTicketNumbers: List<Long>): List<ResponseTicketDTO>

    /**
     * Comparte un ticket QR con otro usuario.
     *
     * @param ticketNumber Número del ticket QR que se desea compartir.
     * @param recipientUser Usuario destinatario.
     */
    fun shareQrTicket(ticketNumber: Long, recipientUser: String)

    /**
     * Consulta los tickets QR disponibles para un operador en una fecha determinada.
     *
     * @param operatorId Identificador del operador.
     * @param date Fecha sobre la que se consultan los QR disponibles.
     * @return Una lista con los tickets QR disponibles para la fecha indicada.
     */
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class)
    /**
     * The implementation sends only day, month and year, so the time of day in date is ignored.
     * The day is taken in the device's default time zone.
     */
    fun getAvailableQrs(operatorId: String, date: Date): List<ResponseAvailableDTO>

    /**
     * Elimina un ticket QR asociado al usuario.
     *
     * @param ticketNumber Número del ticket QR que se desea eliminar.
     */
    fun deleteQrTicket(ticketNumber: Long)

    /**
     * Emite un nuevo ticket QR.
     *
     * @param agentCode Código del agente que emite el ticket.
     * @param tokenAgent Token del agente.
     * @param autorizationBank Autorización bancaria asociada a la emisión.
     * @param quantity Cantidad.
     * @param emissionInstant Instante de emisión del ticket.
     * @param allowMultiPurchase Indicador de compra múltiple.
     * @param titleId Identificador del título asociado al ticket.
     * @param price Precio del ticket.
     * @param numTrips Número de viajes.
     * @return La respuesta con la información del ticket emitido.
     */
    fun issueQrTicket(
        agentCode: String, tokenAgent: String, autorizationBank: String, quantity: Int,
        emissionInstant: String, allowMultiPurchase: Boolean, titleId: Long, price: Int,
        numTrips: Int
    ): ResponseEmissionDTO

    /**
     * Recupera información de tickets QR que han sido compartidos con el usuario.
     *
     * @param ticketNumbers Lista con los números de ticket QR a consultar.
     * @return Una lista con los tickets QR compartidos.
     */
    fun getSharedQrTickets(ticketNumbers: List<Long>): List<ResponseTicketDTO>

    /**
     * Realiza una solicitud previa de pago antes de la emisión oficial del ticket QR.
     *
     * @param agentCode Código del agente que realiza la solicitud.
     * @param titleId Identificador del título a emitir.
     * @param price Precio del ticket.
     * @param requestInstant Fecha y hora de la solicitud.
     * @param quantity Cantidad.
     * @param tokenAgent Token del agente.
     * @param numTrips Número de viajes.
     * @return La respuesta con la información de la preemisión del ticket.
     */
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class)
    /**
     * requestInstant is sent unchanged as given and is not checked here.
     */
    fun preissueQrTicket(
        agentCode: String, titleId: Int, price: Int, requestInstant: String, quantity: Int,
        tokenAgent: String, numTrips: Int
    ): ResponsePreemissionDTO

    /**
     * Obtiene información detallada de un ticket QR.
     *
     * @param ticketNumber Número del ticket QR a consultar.
     * @return La información detallada del ticket solicitado.
     */
    fun getQrTicketInfo(ticketNumber: Long): ResponseTicketDTO

    /**
     * Reporta un error en la compra de un ticket QR.
     *
     * @param emtTransactionId Identificador de la transacción.
     * @param errorCode Código de error asociado a la compra.
     * @param errorMessage Mensaje de error opcional para la descripción del fallo.
     */
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class)
    /**
     * The implementation sends errorCode as decimal text and a null errorMessage as an empty
     * string.
     */
    fun reportPurchaseError(emtTransactionId: String, errorCode: Int, errorMessage: String?)

}
