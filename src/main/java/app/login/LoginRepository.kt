/*
 * Logs a user in by sending the email and password through the remote login client and wrapping
 * the returned backup timestamp in a BackupLogin. It returns null when there is no response or no
 * client. Server failures arrive as CryptoException and are mapped to app error codes. Any other
 * exception is logged and converted by toError.
 */
package app.login

import android.content.Context
import app.client.LoginClient
import app.client.RemoteClient
import app.core.AppLog
import app.error.ErrorCodeException
import app.login.model.RequestLogin
import app.login.model.ResponseLogin
import app.register.RegisterRepository
import backup.BackupLogin
import crypto.CryptoException
import repository.AbstractRepository
import java.util.Date

class LoginRepository(context: Context) : AbstractRepository(context) {
    private val client: RemoteClient? = LoginClient(context)

    @Throws(ErrorCodeException::class)
    suspend fun login(email: String, password: String): BackupLogin? {
        try {
            val request = RequestLogin(email, password)
            val response: ResponseLogin? = client?.login(request)
            return if (response != null) {
                // The timestamp is read as milliseconds since the epoch, which is what
                // java.util.Date(long) expects; a missing timestamp gives a BackupLogin with a
                // null date.
                val backupTimestamp = response.backUpTimestamp?.let { Date(it.toLong()) }
                BackupLogin(backupTimestamp)
            } else {
                null
            }
        } catch (ex: CryptoException) {
            // A shared server-error mapping takes priority; only codes it leaves unhandled fall
            // through to the login-specific mapping below.
            val error = handleServerError(ex.code)
            error?.let { throw it }
            when (ex.code) {
                400 -> throw ErrorCodeException(303)
                404 -> throw ErrorCodeException(301)
                409 -> throw ErrorCodeException(302)
                else -> throw ErrorCodeException(3000)
            }
        } catch (ex: Exception) {
            // An ErrorCodeException thrown by the branch above is not caught here, because sibling
            // catch clauses do not catch each other's throws.
            AppLog.logException(tag, ex)
            throw toError(ex)
        }
    }

    companion object {
        private val tag = RegisterRepository::class.java.simpleName
    }
}
