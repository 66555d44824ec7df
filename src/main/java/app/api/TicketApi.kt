package app.api

import app.ticket.dto.LoginPasswordInfo
import app.ticket.dto.RequestEmissionDTO
import app.ticket.dto.RequestPreemissionDTO
import app.ticket.dto.RequestRegisterErrorDTO
import app.ticket.dto.RequestShareTicketDTO
import app.ticket.dto.ResponseAvailableDTO
import app.ticket.dto.ResponseEmissionDTO
import app.ticket.dto.ResponseLoginDTO
import app.ticket.dto.ResponsePaymentQRDTO
import app.ticket.dto.ResponsePreemissionDTO
import app.ticket.dto.ResponseTicketDTO
import app.ticket.dto.ResponseTicketStatusDTO
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Interfaz Retrofit de comunicación con el servicio de billetes QR.
 */
@Suppress("SpellCheckingInspection")
interface TicketApi {

    /**
     * Obtiene el historial de compras de billetes del usuario en sesión.
     * @return Lista con el historial de compras del usuario.
     */
    @GET(value = "/emt-core/services/historicoCompraBilletes/")
    fun getPurchaseHistory():Call<List<ResponsePaymentQRDTO>>

    /**
     * Se autentifica el agente en la plataforma.
     *
     * @param agentCode Código de agente.
     * @param pwd Contraseña.
     * @return Información de la sesión.
     */
    @GET(value = "/emt-core/services/etra/login")
    fun agentLogin(
        @Query("agentCode") agentCode: String,
        @Query("pwd") pwd: String
    ): Call<ResponseLoginDTO>

    /**
     * Obtiene las credenciales de autentificación a usar con la API.
     * @return La información del código de usuario y su contraseña.
     */
    @GET(value = "/emt-core/services/loginPassword")
    fun getLoginPassword(): Call<LoginPasswordInfo>

    /**
     * Obtiene el estado del ticket solicitado.
     *
     * @param tokenAgent Token de autentificación de la sesión.
     * @param ticketNumber Número del ticket a consultar.
     * @return Información del estado del ticket solicitado.
     */
    @GET(value = "/emt-core/services/etra/getStatusQRTicket")
    fun getQrTicketStatus(
        @Query("tokenAgent") tokenAgent: String,
        @Query("ticketNumber") ticketNumber: Long
    ): Call<ResponseTicketStatusDTO>

    /**
     * Realiza una solicitud previa de pago antes de la emisión oficial del ticket QR.
     *
     * @param requestBody El cuerpo de la solicitud para la preemisión del ticket QR.
     * @return La respuesta que contiene el resultado de la preemisión del ticket QR.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST(value = "/emt-core/services/etra/preemisionQR")
    fun preissueQrTicket(@Body requestBody: RequestPreemissionDTO): Call<ResponsePreemissionDTO>

    /**
     * Realiza el signal para eliminar un ticket QR.
     *
     * @param ticketNumber El número del ticket QR que se quiere eliminar.
     * @return La respuesta sin contenido (Void) indicando el éxito o fallo de la eliminación.
     */
    @DELETE(value = "/emt-core/services/qrTickets/delete")
    fun deleteQrTicket(@Query("idBillete") ticketNumber: Long): Call<Void>

    /**
     * Realiza el signal para compartir un ticket QR con otro usuario.
     *
     * @param requestBody El cuerpo de la solicitud que incluye el número de ticket a compartir
     * y el nombre de usuario al que se quiere compartir.
     * @return La respuesta sin contenido (Void) indicando el éxito o fallo de la operación.
     */
    @POST(value = "/emt-core/services/qrTickets/compartir")
    fun shareQrTicket(@Body requestBody: RequestShareTicketDTO): Call<Void>

    /**
     * Realiza el signal para obtener los tickets QR compartidos.
     *
     * @param ticketList Una lista de números de ticket separados por comas.
     * @return La respuesta que contiene la lista de tickets QR compartidos.
     */
    @GET(value = "/emt-core/services/qrTicketsCompartidos/")
    fun getSharedQrTickets(@Query("listaBilletes") ticketList: String): Call<List<ResponseTicketDTO>>

    /**
     * Realiza el signal para registrar un error en la compra de un ticket QR.
     *
     * @param requestBody El cuerpo de la solicitud que incluye el ID de transacción, código de error
     * y mensaje de error.
     * @return La respuesta que contiene el resultado del registro del error.
     */
    @POST(value = "/emt-core/services/errorCompraBillete/")
    fun reportPurchaseError(@Body requestBody: RequestRegisterErrorDTO): Call<ResponseBody>

    /**
     * Realiza el signal para obtener información de los tickets QR.
     *
     * @param ticketList Una lista de números de ticket separados por comas.
     * @return La respuesta que contiene la información de los tickets QR.
     */
    @GET(value = "/emt-core/services/qrTickets/")
    fun getQrTickets(@Query("listaBilletes") ticketList: String): Call<List<ResponseTicketDTO>>

    /**
     * Realiza el signal para emitir un ticket QR.
     *
     * @param requestBody El cuerpo de la solicitud que incluye los detalles de la emisión.
     * @return La respuesta que contiene el resultado de la emisión del ticket QR.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST(value = "/emt-core/services/issue/qr")
    fun issueQrTicket(@Body requestBody: RequestEmissionDTO): Call<ResponseEmissionDTO>

    /**
     * Realiza el signal para obtener los QR disponibles para un operador específico en una fecha dada.
     *
     * @param operatorId El identificador del operador.
     * @param date La fecha para la cual se desean obtener los QR disponibles, en formato de cadena.
     * @return La respuesta que contiene la lista de QR disponibles.
     */
    @GET(value = "/emt-core/services/etra/getAvailableQR")
    fun getAvailableQrs(
        @Query("operatorId") operatorId: String,
        @Query("date") date: String
    ): Call<List<ResponseAvailableDTO>>

    /**
     * Obtiene información de un ticket QR.
     *
     * @param ticketNumber El número del ticket QR a consultar.
     * @return La respuesta que contiene la información del ticket solicitado.
     */
    @GET(value = "/emt-core/services/qrTickets/info")
    fun getQrTicketInfo(@Query("ticketNumber") ticketNumber: String): Call<ResponseTicketDTO>
}
