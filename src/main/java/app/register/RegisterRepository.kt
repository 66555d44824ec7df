/*
 * Sends a pre-registration request built from an email and password, and turns any failure into an
 * app error. For a CryptoException, handleServerError supplies the error when it can; otherwise
 * the status code picks an ErrorCodeException. Any other exception is logged and converted by
 * toError.
 */
package app.register

import android.content.Context
import app.core.AppLog
import app.error.ErrorCodeException
import app.request.RequestPreRegisterDTO
import crypto.CryptoException
import app.api3.PreRegisterService
import repository.AbstractRepository

class RegisterRepository (
    context: Context
): AbstractRepository(context) {

    private val apiClient = PreRegisterService(context)


    companion object{
        private val className = RegisterRepository::class.java.simpleName
    }

    suspend fun preRegister(email: String, password: String){

        try {
            apiClient.preRegister(RequestPreRegisterDTO(email, password))
        } catch (e: CryptoException){
            // Prefer the server-provided error, otherwise map the status code
            throw handleServerError(e.code) ?: when(e.code){
                // Example: a 409 with no server-provided error throws ErrorCodeException(101). A
                // 400 gives 102, and any other code gives 3000.
                400 -> ErrorCodeException(102)
                409 -> ErrorCodeException(101)
                else -> ErrorCodeException(3000)
            }
        } catch (e: Exception){
            // Only exceptions other than CryptoException reach this branch, so errors thrown from
            // the CryptoException branch are not logged.
            AppLog.logException(className, e)
            throw toError(e)
        }
    }
}
