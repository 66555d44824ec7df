/*
 * Turns HTTP status codes and caught exceptions into ErrorCodeException values with numeric codes,
 * which subclasses then throw. handleServerError returns null for any status it does not map, so
 * callers must supply their own fallback. Its 403 branch also clears the stored user name and
 * preference values before returning. toError passes an existing ErrorCodeException through
 * unchanged and wraps any other exception by its type.
 */
package repository

import android.content.Context
import app.core.PreferencesStore
import app.error.ErrorCodeException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException

abstract class AbstractRepository(private val context: Context) {

    suspend fun handleServerError(code: Int): ErrorCodeException? {
        when (code) {
            HttpURLConnection.HTTP_FORBIDDEN -> {
                // Access denied: clear the session and the stored values before reporting
                DataStoreManager(this.context).saveUserName(null)
                PreferencesStore.getInstance(this.context).setCachedValue("")
                PreferencesStore.getInstance(this.context).setSecondaryFlagEnabled(false)

                return ErrorCodeException(3403)
            }
            503 -> {
                return ErrorCodeException(3503)
            }
            500 -> {
                return ErrorCodeException(3500)
            }
        }
        // Statuses other than 403, 500 and 503 fall through to here, so a 404 yields null.
        return null
    }

    fun toError(exception: Exception): ErrorCodeException {
        // Branch order matters: SocketTimeoutException is a subclass of IOException, so moving the
        // IOException check first would report timeouts as 2100 instead of 2200.
        return when (exception) {
            is ErrorCodeException -> exception
            is SocketTimeoutException -> ErrorCodeException(2200, exception.message ?: "")
            is IOException -> ErrorCodeException(2100, exception.message ?: "")
            else -> ErrorCodeException(2000, exception.message ?: "")
        }
    }

}
