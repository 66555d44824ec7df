package app.backup

import android.content.Context
import app.backup3.BackupService
import app.backup3.BackupServiceImpl
import app.core.AppLog
import app.error.ErrorCodeException
import crypto.CryptoException
import repository.AbstractRepository

/**
 * The user's backup on the server (SendBackup uploads it, GetBackup downloads it), through the
 * backup service of the logged-in session. Failures become ErrorCodeException like in the other
 * repositories.
 */
class BackupRepository(context: Context) : AbstractRepository(context) {

    private val service: BackupService = BackupServiceImpl(context)

    companion object {
        private val TAG = BackupRepository::class.java.simpleName
    }

    /**
     * The stored backup as JSON, or null when the server holds none.
     */
    @Throws(ErrorCodeException::class)
    suspend fun getBackup(): String? {
        try {
            return service.fetchBackup()
        } catch (ex: CryptoException) {
            throw handleServerError(ex.code) ?: ErrorCodeException(3000)
        } catch (ex: Exception) {
            AppLog.logException(TAG, ex)
            throw toError(ex)
        }
    }

    @Throws(ErrorCodeException::class)
    suspend fun sendBackup(backup: String) {
        try {
            service.uploadBackup(backup)
        } catch (ex: CryptoException) {
            throw handleServerError(ex.code) ?: ErrorCodeException(3000)
        } catch (ex: Exception) {
            AppLog.logException(TAG, ex)
            throw toError(ex)
        }
    }
}
