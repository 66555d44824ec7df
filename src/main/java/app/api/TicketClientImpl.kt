package app.api

import android.content.Context
import app.cookie.PersistentCookieJar
import app.network.BaseApiClient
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
import com.google.gson.GsonBuilder
import crypto.CryptoException
import okhttp3.OkHttpClient
import retrofit2.Response
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Implementación de la interfaz TicketClient para interactuar con la API REST de billetes QR.
 * Esta clase provee métodos para consultar, emitir, compartir, eliminar y obtener información
 * sobre los tickets QR, así como realizar operaciones relacionadas con el login del agente.
 *
 * @see TicketClient
 */
@Suppress("SpellCheckingInspection")
class TicketClientImpl(private val context: Context): BaseApiClient(), TicketClient {

    /**
     * Both formats are shared by every call on this client. SimpleDateFormat is not thread-safe,
     * so calls that use these formats must not run at the same time on one instance. Both use the
     * device's default time zone.
     */
    private val shortDateFormat = SimpleDateFormat("dd/MM/yyyy")
    /**
     * This parses the Date response header after its first four characters, the weekday name and
     * comma, are dropped. HTTP dates carry English month names, so MMM is read in Locale.US
     * whatever the device's locale.
     */
    private val longDateFormat = SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.US)

    /**
     * Obtiene el historial de compras del servidor.
     *
     * Realiza una solicitud HTTP para obtener una lista de todas las compras realizadas,
     * representadas por objetos [ResponsePaymentQRDTO].
     *
     * @return Una lista de objetos [ResponsePaymentQRDTO] que contiene el historial de compras.
     */
    @Throws(CryptoException::class)
    override fun getPurchaseHistory(): List<ResponsePaymentQRDTO> =
        retrofit.create(TicketApi::class.java).getPurchaseHistory().executeCall()

    /**
     * Realiza el inicio de sesión utilizando el código de agente y la contraseña.
     *
     * @param agentCode El código del agente que requiere autenticarse.
     * @param pwd La contraseña del agente.
     * @return Un objeto [ResponseLoginDTO] con los datos de la sesión iniciada.
     */
    @Throws(CryptoException::class, InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class)
    /**
     * This sends agentCode and pwd as query parameters of a GET. Any non-2xx status makes
     * executeCall fail instead of returning a value.
     */
    override fun agentLogin(agentCode: String, pwd: String): ResponseLoginDTO =
        retrofit.create(TicketApi::class.java).agentLogin(agentCode, pwd).executeCall()

    /**
     * Obtiene las credenciales de acceso (login y contraseña).
     *
     * Realiza una solicitud HTTP para obtener las credenciales necesarias para la autenticación
     * y las devuelve en un objeto [LoginPasswordInfo].
     *
     * @return Un objeto [LoginPasswordInfo] con las credenciales de acceso.
     */
    @Throws(CryptoException::class, InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class)
    override fun getLoginPassword(): LoginPasswordInfo =
        retrofit.create(TicketApi::class.java).getLoginPassword().executeCall()

    /**
     * Obtiene el estado de un ticket QR utilizando un token de agente y un número de ticket.
     * Si la respuesta trae la cabecera `Date`, se guarda como fecha de la respuesta.
     *
     * @param tokenAgent El token de autenticación del agente.
     * @param ticketNumber El número del ticket QR del cual se desea obtener el estado.
     * @return Un objeto [ResponseTicketStatusDTO] con el estado actual del ticket.
     * @throws IOException Si ocurre un error al ejecutar la llamada.
     * @throws CryptoException Si la respuesta no es satisfactoria.
     */
    @Throws(CryptoException::class, IOException::class, InvalidAlgorithmParameterException::class,
        NoSuchAlgorithmException::class, NoSuchProviderException::class)
    override fun getQrTicketStatus(tokenAgent: String, ticketNumber: Long): ResponseTicketStatusDTO? {
        // This uses execute() instead of executeCall() because the response headers are needed,
        // not only the body.
        retrofit.create(TicketApi::class.java).getQrTicketStatus(tokenAgent, ticketNumber).execute().let { response ->
            return if (response.isSuccessful) {
                // body() may be null on a 2xx response with no content. In that case nothing is
                // stored and the method returns null.
                response.body().also { ticketStatus ->
                    try {
                        // The server's Date header is copied into responseDate. Without the
                        // header, responseDate is left untouched.
                        response.headers()["Date"]?.let { date ->
                            ticketStatus?.responseDate = longDateFormat.parse(date.substring(4))
                        }
                    } catch(e: Exception) {  // Ocurre si la fecha de la cabecera no tiene el formato esperado.
                        // Any parse failure, including a header shorter than four characters,
                        // falls back to the device's current time.
                        ticketStatus?.responseDate = Date()
                    }
                }
            } else {
                // handleError in this class always throws CryptoException, so the trailing null is
                // never returned from this branch. The path string is ignored by that handler.
                handleError(response, "/Venta.svc/getStatusQRTicket"); null
            }
        }
    }

    /**
     * Recupera información detallada de una lista de tickets QR a partir de sus números.
     *
     * @param localTicketNumbers Lista con los números de los tickets QR a consultar.
     * @return Una lista con la información de los tickets solicitados.
     */
    @Throws(CryptoException::class)
    override fun getQrTickets(localTicketNumbers: List<Long>): List<ResponseTicketDTO> =
        retrofit.create(TicketApi::class.java)
            .getQrTickets(localTicketNumbers.joinToString(",")).executeCall()

    /**
     * Comparte un ticket QR con otro usuario.
     *
     * @param ticketNumber Número del ticket QR que se desea compartir.
     * @param recipientUser Usuario destinatario.
     */
    @Throws(CryptoException::class)
    override fun shareQrTicket(ticketNumber: Long, recipientUser: String) {
        // The ticket number is sent as text inside the body. The response has no content, so only
        // failures are visible, as exceptions.
        retrofit.create(TicketApi::class.java)
            .shareQrTicket(RequestShareTicketDTO(ticketNumber.toString(), recipientUser)).executeCall()
    }

    /**
     * Consulta los tickets QR disponibles para un operador en una fecha determinada.
     *
     * @param operatorId Identificador del operador.
     * @param date Fecha sobre la que se consultan los QR disponibles (se envía en formato `dd/MM/yyyy`).
     * @return Una lista con los tickets QR disponibles para la fecha indicada.
     */
    @Throws(CryptoException::class, InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class)
    /**
     * The date is formatted as dd/MM/yyyy in the default time zone. Near midnight, the day sent
     * depends on the device's zone.
     */
    override fun getAvailableQrs(operatorId: String, date: Date): List<ResponseAvailableDTO> =
        retrofit.create(TicketApi::class.java)
            .getAvailableQrs(operatorId, shortDateFormat.format(date)).executeCall()

    /**
     * Elimina un ticket QR asociado al usuario.
     *
     * @param ticketNumber Número del ticket QR que se desea eliminar.
     */
    @Throws(CryptoException::class)
    override fun deleteQrTicket(ticketNumber: Long) {
        // There is no body to return, so executeCall is used only for its failure handling.
        retrofit.create(TicketApi::class.java).deleteQrTicket(ticketNumber).executeCall()
    }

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
    @Throws(CryptoException::class)
    override fun issueQrTicket(
        agentCode: String, tokenAgent: String, autorizationBank: String, quantity: Int,
        emissionInstant: String, allowMultiPurchase: Boolean, titleId: Long, price: Int,
        numTrips: Int
    ) : ResponseEmissionDTO {
        // Arguments go to RequestEmissionDTO by position, so their order must match that
        // constructor exactly.
        retrofit.create(TicketApi::class.java).issueQrTicket(RequestEmissionDTO(
            agentCode, tokenAgent, autorizationBank, quantity, emissionInstant,
            allowMultiPurchase, titleId, price, numTrips)
        ).also {
            // The return inside also exits the function with executeCall's result.
            return it.executeCall()
        }
    }

    /**
     * Recupera información de tickets QR que han sido compartidos con el usuario.
     *
     * @param ticketNumbers Lista con los números de ticket QR a consultar.
     * @return Una lista con los tickets QR compartidos.
     */
    @Throws(CryptoException::class)
    override fun getSharedQrTickets(ticketNumbers: List<Long>): List<ResponseTicketDTO> =
        retrofit.create(TicketApi::class.java)
            .getSharedQrTickets(ticketNumbers.joinToString(",")).executeCall()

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
    @Throws(CryptoException::class, InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class)
    /**
     * The arguments map to RequestPreemissionDTO by position, in a different order from this
     * method's parameters and from issueQrTicket's. Reordering either side silently swaps fields.
     */
    override fun preissueQrTicket(
        agentCode: String, titleId: Int, price: Int, requestInstant: String, quantity: Int,
        tokenAgent: String, numTrips: Int
    ): ResponsePreemissionDTO =
        retrofit.create(TicketApi::class.java).preissueQrTicket(
            RequestPreemissionDTO(agentCode, titleId, price, requestInstant, quantity, tokenAgent, numTrips)
        ).executeCall()

    /**
     * Obtiene información detallada de un ticket QR.
     *
     * @param ticketNumber Número del ticket QR a consultar.
     * @return La información detallada del ticket solicitado.
     */
    @Throws(CryptoException::class)
    override fun getQrTicketInfo(ticketNumber: Long): ResponseTicketDTO =
        retrofit.create(TicketApi::class.java)
            .getQrTicketInfo(ticketNumber.toString()).executeCall()

    /**
     * Reporta un error en la compra de un ticket QR.
     *
     * @param emtTransactionId Identificador de la transacción.
     * @param errorCode Código de error asociado a la compra.
     * @param errorMessage Mensaje de error opcional para la descripción del fallo.
     */
    @Throws(CryptoException::class, InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class)
    override fun reportPurchaseError(
        emtTransactionId: String, errorCode: Int, errorMessage: String?
    ) {
        // errorCode is sent as its decimal text, so 402 becomes "402". A null errorMessage is sent
        // as an empty string.
        retrofit.create(TicketApi::class.java).reportPurchaseError(
            RequestRegisterErrorDTO(emtTransactionId, errorCode.toString(), errorMessage ?: "")
        ).executeCall()
    }

    /**
     * Configura Gson con el formato de fecha requerido por la API.
     *
     * @param gsonBuilder Constructor de instancia de Gson.
     * @return Instancia de [GsonBuilder] con el formato de fecha configurado.
     */
    override fun configureGson(gsonBuilder: GsonBuilder): GsonBuilder = gsonBuilder
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")

    /**
     * Configura el cliente HTTP con un CookieJar persistente y los tiempos de espera.
     *
     * @param okHttpClient Constructor de cliente [OkHttpClient].
     * @return Instancia de [OkHttpClient.Builder] con la configuración aplicada.
     */
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class)
    /**
     * Changes here affect every call made through the retrofit instance of this client.
     */
    override fun configureClient(okHttpClient: OkHttpClient.Builder): OkHttpClient.Builder = okHttpClient.apply {
        // All calls of this client share one cookie jar built from context.
        cookieJar(PersistentCookieJar(context))
        // Connecting must finish within 3 seconds, while a response may take up to 30 seconds to
        // read. An unreachable host fails fast, but slow server operations such as issuing still
        // get time to answer.
        connectTimeout(3, TimeUnit.SECONDS)
        readTimeout(30, TimeUnit.SECONDS)
    }

    /**
     * Maneja errores de respuesta HTTP lanzando una [CryptoException] con el código de error correspondiente.
     *
     * @param response El [Response] de Retrofit que contiene el código de error.
     * @param path La ruta del endpoint que se intentó invocar.
     * @throws CryptoException Excepción que encapsula el código de error HTTP.
     */
    @Throws(CryptoException::class)
    override fun handleError(response: Response<*>, path: String) {
        // Every non-2xx status becomes a CryptoException carrying only the HTTP code, such as 401.
        // The path and the error body are discarded.
        throw CryptoException(response.code())
    }

    /**
     * URL base del servicio backend.
     */
    override val baseUrl: String get() = System.getProperty("emt.server") ?: "https://www.transit-operator.example"
}
