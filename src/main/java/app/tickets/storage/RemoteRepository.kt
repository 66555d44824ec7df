/*
 * Wraps a ticket client so that each remote call hands back app models instead of DTOs and fails
 * only with ErrorCodeException. Each public method calls one client method and maps the response
 * through a mapper object. On failure it logs the error and converts it with toAppException. The
 * suspend methods first catch CryptoException and pass its code to manageServerErrors, which for
 * 403 clears stored user data. getCredentials also decrypts three credential fields with DESede in
 * CBC mode, using the key and iv properties. The one context feeds both the client and the stores
 * that manageServerErrors clears.
 */
package app.tickets.storage

import android.content.Context
import android.util.Base64
import app.api.TicketClient
import app.api.TicketClientImpl
import app.core.AppLog
import app.core.PreferencesStore
import app.ticket.dto.ResponseAvailableDTO
import app.ticket.dto.ResponsePaymentQRDTO
import app.ticket.dto.ResponseTicketDTO
import app.data.model.AgentCredentials
import app.data.model.Emission
import app.data.model.OperationResult
import app.data.model.PaymentQR
import app.data.model.Preemission
import app.data.model.Ticket
import app.data.model.TicketDetail
import app.data.model.TicketStatus
import app.error.ErrorCodeException
import app.mapper.AccountMapper
import app.mapper.ContactMapper
import app.mapper.NotificationMapper
import app.mapper.PaymentMapper
import app.mapper.ReservationMapper
import app.mapper.SessionMapper
import app.mapper.TokenMapper
import app.ui.hasNoNulls
import crypto.CryptoException
import repository.DataStoreManager
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.DESedeKeySpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class RemoteRepository(private var context: Context) {

    /**
     * Created once per repository from the same context and reused by every call below.
     */
    private var dataSource: TicketClient = TicketClientImpl(context)


    /**
     * Obtiene la lista de QRs disponibles
     *
     * @param operatorId El codigo del operador
     * @param date Fecha de la solicitud
     */
    @Throws(ErrorCodeException::class)
    fun getAvailableTickets(operatorId: String, date: Date): List<TicketDetail> {

        try {
            val models : ArrayList<TicketDetail> = ArrayList()
            // The response is cast to List<*> and each element to ResponseAvailableDTO. A mismatch
            // throws ClassCastException, which the catch below turns into code 1000. This method
            // has no CryptoException branch, so a CryptoException here becomes code 3000 through
            // toAppException without the 403 cleanup.
            for (apiResponse in dataSource.getAvailableQrs(operatorId, date) as List<*>) {
                models.add(AccountMapper.toModel(apiResponse as ResponseAvailableDTO))
            }
            return models
        } catch (e: Exception) {
            AppLog.logException(TAG, e)

            throw toAppException(e)
        }
    }

    @Throws(ErrorCodeException::class)
    fun updateTransaction(emtTransactionId: String, errorCode: Int, errorMessage: String?) {

        try {
            // Any result from the client is discarded; only failures reach the caller, already
            // converted to ErrorCodeException.
            dataSource.reportPurchaseError(emtTransactionId, errorCode, errorMessage)
        } catch (exception: Exception) {
            AppLog.logException(TAG, exception)

            throw toAppException(exception)
        }
    }


    @Throws(ErrorCodeException::class)
    fun getRequestInfo(
        agentCode: String,
        originId: Int,
        destinationId: Int,
        requestInstant: String,
        serviceId: Int,
        tokenAgent: String,
        seats: Int
    ): Preemission? {
        try {
            val response = dataSource.preissueQrTicket(
                agentCode,
                originId,
                destinationId,
                requestInstant,
                serviceId,
                tokenAgent,
                seats
            )
            // A null response yields null rather than an error, so callers must treat null as "no
            // preissue data".
            if (response != null) {
                return SessionMapper.toModel(response)
            }
            return null
        } catch (exception: Exception) {
            AppLog.logException(TAG, exception)

            throw toAppException(exception)
        }
    }

    @Throws(ErrorCodeException::class)
    fun authenticate(agentCode: String, pwd: String): OperationResult? {
        try {
            val response = dataSource.agentLogin(agentCode, pwd)
            // Same contract as getRequestInfo: null from the client means null from here, not an
            // exception.
            if (response != null) {
                return TokenMapper.toModel(response)
            }
            return null
        } catch (exception: Exception) {
            AppLog.logException(TAG, exception)

            throw toAppException(exception)
        }
    }

    @Throws(ErrorCodeException::class)
    fun getCredentials(): AgentCredentials? {
        // Stays null when the client returns no credentials, so the final return then yields null.
        var outCred: AgentCredentials? = null
        try {
            val result = dataSource.getLoginPassword()
            if (result != null) {
                // Each field is decrypted on its own. Invalid Base64 or a ciphertext length the
                // cipher rejects throws, and the outer catch maps that to code 1000.
                val strUser = decrypt(result.agentCode)
                val strPassword = decrypt(result.password)
                val strOficina = decrypt(result.branch)
                // The cipher removes no padding, so trim strips surrounding whitespace or control
                // characters left in the decrypted blocks before the values are used.
                val credentials = listOf(
                    strUser.trim(), strPassword.trim(),
                    strOficina.trim()
                )
                if (credentials.hasNoNulls()) {
                    // The branch field must parse as an Int. A value such as "A1" throws
                    // NumberFormatException, which becomes code 1000 carrying that exception's
                    // message.
                    outCred = AgentCredentials(credentials[0], credentials[1], (credentials[2].toInt()))
                } else {
                    // The outer catch rethrows this unchanged, because toAppException returns an
                    // ErrorCodeException as is.
                    throw ErrorCodeException(1000, "Error desencriptado credenciales")
                }
                return outCred
            }
        } catch (exception: Exception) {
            AppLog.logException(TAG, exception)

            throw toAppException(exception)
        }
        return outCred
    }

    @Throws(ErrorCodeException::class)
    fun getAgentToken(tokenAgent: String, travelSessionId: Long): TicketStatus? {
        try {
            val response = dataSource.getQrTicketStatus(tokenAgent, travelSessionId)
            var status: TicketStatus? = null
            if (response != null) {
                status = PaymentMapper.toModel(response)
                // Whatever ticket number the mapper set is overwritten with the travelSessionId
                // the caller passed in.
                status!!.ticketNumber = travelSessionId
            }
            return status
        } catch (e: Exception) {
            AppLog.logException(TAG, e)

            throw toAppException(e)
        }
    }

    /**
     * Descifra un valor codificado en Base64 con DESede
     */
    @Throws(Exception::class)
    private fun decrypt(value: String): String {
        // A new Cipher and key are built on every call, so no cipher state is shared between the
        // three field decryptions.
        var dc: Cipher
        dc = Cipher.getInstance(cipherTransformation)
        val key = buildDesKey()

        val iv = iv
        dc.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        // The Base64 text is decoded with Base64.DEFAULT, then decrypted. The plaintext bytes are
        // read as ISO-8859-1, so each byte becomes exactly one char.
        return String(dc.doFinal(Base64.decode(value.toByteArray(), Base64.DEFAULT)), Charsets.ISO_8859_1)
    }

    @Throws(Exception::class)
    private fun buildDesKey(): SecretKey {
        // The string is encoded with the platform default charset. DESedeKeySpec reads the first
        // 24 bytes and throws InvalidKeyException if there are fewer.
        val key = key.toByteArray()
        val dks = DESedeKeySpec(key)
        return SecretKeySpec(dks.key, "DESede")
    }

    private fun toAppException(exception: Exception): ErrorCodeException {

        // Maps failures to app codes. An ErrorCodeException passes through unchanged; a
        // CryptoException becomes 3000 with an empty message; an IOException("timeout") becomes
        // 2000 "timeout"; anything else becomes 1000 with its message, or "" when that message is
        // null.
        return if (exception is ErrorCodeException) {
            exception
        } else if (exception is CryptoException) {
            ErrorCodeException(3000, "")
        } else if (exception is IOException) {
            ErrorCodeException(2000, exception.message ?: "")
        } else {
            ErrorCodeException(1000, exception.message ?: "")
        }
    }

    /**
     * Realiza una venta de QR
     *
     * @param user_code  El código del agente
     * @param tokenAgent El token del agente
     * @param titleId El título
     * @param seats El número de asientos
     * @param channel El id del canal
     * @param refundable Si el supuesto recibo será reembolsable
     */
    @Throws(ErrorCodeException::class)
    suspend fun getEmission(
        user_code: String?,
        tokenAgent: String?,
        titleId: String?,
        seats: Int,
        channel: String?,
        refundable: Boolean,
        pnrFather: Long,
        numDate: Int,
        callbackIdentifier : Int
    ): Emission? {

        var result: Emission? = null

        try {
            // The !! operators throw NullPointerException before any request when user_code,
            // tokenAgent, titleId or channel is null. That exception reaches the generic catch and
            // becomes code 1000.
            val response = dataSource.issueQrTicket(
                user_code!!, tokenAgent!!, titleId!!, seats, channel!!, refundable,
                pnrFather, numDate, callbackIdentifier
            )
            if (response != null) {
                result = ContactMapper.toModel(response)
            }
            return result
        }  catch (exception: CryptoException) {
            // CryptoException is not logged here. A 403 code clears user data and gives 7000; any
            // other code gives 3000.
            throw manageServerErrors(exception.code) ?: ErrorCodeException(3000, "")
        } catch (exception: Exception) {
            AppLog.logException(TAG, exception)
            throw toAppException(exception)
        }
    }

    /**
     * Obtiene la lista de QRs asociada a un conjunto de folios
     *
     * @param folios Folios PNR de los QR
     */
    @Throws(ErrorCodeException::class)
    suspend fun getSharedTickets(folios: List<Long>?): List<Ticket>? {

        var result: ArrayList<Ticket>? = null
        try {
            // A null folios list fails the same way as in getEmission. A null response returns
            // null, while an empty response returns an empty list.
            val response = dataSource.getSharedQrTickets(folios!!)
            if (response != null) {
                result = ArrayList()
                for (emsr in response) {
                    result.add(NotificationMapper.toModel(emsr as ResponseTicketDTO))
                }
            }
            return result
           }  catch (exception: CryptoException) {
            throw manageServerErrors(exception.code) ?: ErrorCodeException(3000, "")
        } catch (exception: Exception) {
            AppLog.logException(TAG, exception)
            throw toAppException(exception)
        }
    }

    @Throws(ErrorCodeException::class)
    suspend fun getTicket(folio: Long): Ticket? {

        var result: Ticket? = null

        try {
            val response = dataSource.getQrTicketInfo(folio)
            if (response != null) {
                // Uses the same mapper as the list methods, so a single ticket and the tickets in
                // a list are built the same way.
                result = NotificationMapper.toModel(response)
            }
            return result
        }  catch (exception: CryptoException) {
            throw manageServerErrors(exception.code) ?: ErrorCodeException(3000, "")
        } catch (exception: Exception) {
            AppLog.logException(TAG, exception)
            throw toAppException(exception)
        }
    }

    @Throws(ErrorCodeException::class)
    suspend fun getTickets(tickets: List<Long>?): List<Ticket>? {

        var result: ArrayList<Ticket>? = null
        try {
            // Same flow as getSharedTickets, but against a different client endpoint.
            val response = dataSource.getQrTickets(tickets!!)
            if (response != null) {
                result = ArrayList()
                for (emsr in response) {
                    result.add(NotificationMapper.toModel(emsr as ResponseTicketDTO))
                }
            }
            return result
        }  catch (exception: CryptoException) {
            throw manageServerErrors(exception.code) ?: ErrorCodeException(3000, "")
        } catch (exception: Exception) {
            AppLog.logException(TAG, exception)
            throw toAppException(exception)
        }
    }

    /**
     * Elimina un Qr de la lista de Qr del usuario
     *
     * @param folio El folio del QR
     */
    @Throws(ErrorCodeException::class)
    suspend fun deleteTicket(folio: Long) {

        try {
            // Nothing is returned; success is simply the absence of an exception.
            dataSource.deleteQrTicket(folio)
        }  catch (exception: CryptoException) {
            throw manageServerErrors(exception.code) ?: ErrorCodeException(3000, "")
        } catch (exception: Exception) {
            AppLog.logException(TAG, exception)
            throw toAppException(exception)
        }
    }

    /**
     * Comparte un recibo con un usuario en particular
     *
     * @param folio El folio del QR
     * @param emailTo El correo del destinatario
     */
    @Throws(ErrorCodeException::class)
    suspend fun shareTicket(folio: Long, emailTo: String?) {

        try {
            dataSource.shareQrTicket(folio, emailTo!!)
        } catch (exception: CryptoException) {
            // 403 is handled first, through manageServerErrors. Otherwise the status code picks
            // the app error: for example 404 gives 8000 and 409 gives 10000, while an unlisted
            // code such as 500 gives 3000.
            throw manageServerErrors(exception.code) ?: when (exception.code) {
                                                            400 -> ErrorCodeException(9000, "")
                                                            404 -> ErrorCodeException(8000, "")
                                                            409 -> ErrorCodeException(10000, "")
                                                            423 -> ErrorCodeException(11000, "")
                                                            else -> {
                                                                ErrorCodeException(3000, "")
                                                            }
                                                          }
        } catch (exception: Exception) {
            AppLog.logException(TAG, exception)
            throw toAppException(exception)
        }
    }

    /**
     * Obtiene un listado de los Qrs comprados
     */
    @Throws(ErrorCodeException::class)
    suspend fun getPayments(): List<PaymentQR> {

        try {
            val models : ArrayList<PaymentQR> = ArrayList()
            // Always returns a list, empty when the server sends no purchases; each element must
            // be a ResponsePaymentQRDTO.
            for (apiResponse in dataSource?.getPurchaseHistory() as List<*>) {
                models.add(ReservationMapper.toModel(apiResponse as ResponsePaymentQRDTO))
            }
            return models
        }  catch (exception: CryptoException) {
            throw manageServerErrors(exception.code) ?: ErrorCodeException(3000, "")
        }
        catch (exception: Exception) {
            AppLog.logException(TAG, exception)

            throw toAppException(exception)
        }
    }

    /**
     * Con 403 se borran los datos guardados del usuario y se devuelve el error;
     * con otros códigos devuelve null
     */
    suspend fun manageServerErrors(code: Int): ErrorCodeException? {
        // It is public and suspend, so any caller holding a code can reuse it. It returns null for
        // every code except 403, which lets each caller choose its own fallback.
        when(code){
            403 -> {
                // Steps run in order: the user name is cleared, then the cached value is set to
                // "", then the secondary flag is turned off. Only after all three is the 7000
                // error returned for the caller to throw.
                DataStoreManager(context).saveUserName(null)
                PreferencesStore.getInstance(context).setCachedValue("")
                PreferencesStore.getInstance(context).setSecondaryFlagEnabled(false)
                return ErrorCodeException(7000,"")
            }

            else -> {
                return null
            }
        }
    }

    /**
     * Re-evaluated on every access by buildDesKey; it must encode to at least 24 bytes for
     * DESedeKeySpec.
     */
    private val key: String
        get() = "<DESEDE_KEY_PLACEHOLDER>"

    /**
     * A fresh 8-byte array on every access, matching the 8-byte DESede block size that CBC
     * requires for its IvParameterSpec.
     */
    private val iv: ByteArray
        get() = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0)


    companion object {
        // The simple class name, passed to every AppLog.logException call in this class.
        private val TAG: String = RemoteRepository::class.java.getSimpleName()
        // CBC with no padding means decrypt accepts only ciphertext whose length is a multiple of
        // 8 bytes. This mutable companion value is shared by all instances.
        private var cipherTransformation = "DESede/CBC/NoPadding"
    }
}
