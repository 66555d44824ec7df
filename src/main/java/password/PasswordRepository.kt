/*
 * Turns the password client's two calls into ErrorCodeException failures the callers can show. An
 * HTTP failure arrives as CryptoException carrying its status and goes to handleServerError first;
 * codes are chosen here only when that returns null. Any other exception is logged and mapped by
 * toError.
 */
package password

import android.content.Context
import app.core.AppLog
import app.error.ErrorCodeException
import crypto.CryptoException
import repository.AbstractRepository

class PasswordRepository(context: Context) : AbstractRepository(context) {

    private val client = PasswordClient(context)

    /**
     * An unknown email (404) gives 501 and a recovery already under way (409) gives 502; the view
     * model takes both as sent, so the screen never tells whether an account exists.
     */
    @Throws(ErrorCodeException::class)
    suspend fun recoverPassword(email: String) {
        try {
            client.recoverPassword(email)
        } catch (ex: CryptoException) {
            // For example, a 404 that handleServerError returns null for becomes 501, and an
            // unhandled 500 becomes 3000.
            throw handleServerError(ex.code) ?: when (ex.code) {
                404 -> ErrorCodeException(501)
                409 -> ErrorCodeException(502)
                else -> ErrorCodeException(3000)
            }
        } catch (ex: Exception) {
            AppLog.logException(TAG, ex)
            throw toError(ex)
        }
    }

    @Throws(ErrorCodeException::class)
    suspend fun newPassword(email: String, password: String, code: String) {
        try {
            client.newPassword(email, password, code)
        } catch (ex: CryptoException) {
            // No status gets its own code here: anything handleServerError leaves becomes 3000.
            throw handleServerError(ex.code) ?: ErrorCodeException(3000)
        } catch (ex: Exception) {
            AppLog.logException(TAG, ex)
            throw toError(ex)
        }
    }

    companion object {
        private val TAG = PasswordRepository::class.java.simpleName
    }
}
