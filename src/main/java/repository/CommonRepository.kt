/*
 * Wraps a CommonDataSourceImpl built at construction and exposes its cipher-key lookup and logout
 * as suspend calls. Every failure leaves these methods as an ErrorCodeException. A
 * CryptoException's code goes to handleServerError, with 3000 as the fallback when that returns
 * null. Any other exception is logged, then converted by toError.
 */
package repository

import android.content.Context
import app.core.AppLog
import app.error.ErrorCodeException
import crypto.CryptoException
import datasource.CommonDataSource
import datasource.CommonDataSourceImpl

class CommonRepository(context: Context) : AbstractRepository(context) {

    private var storage: CommonDataSource? = null

    companion object {
        private val TAG = repository.CommonRepository::class.java.simpleName
    }

    init {
        this.storage = CommonDataSourceImpl(context)
    }

    @Throws(ErrorCodeException::class)
    suspend fun getCipherKey(): String? {
        try {
            // Returns null, without throwing, when the data source yields no key object.
            return this.storage?.getCipherKey()?.key
        } catch (ex: CryptoException) {
            // A 403 code here also wipes the stored session values before the exception is thrown.
            throw handleServerError(ex.code) ?: ErrorCodeException(3000)
        } catch (ex: Exception) {
            AppLog.logException(TAG, ex)
            throw toError(ex)
        }
    }

    @Throws(ErrorCodeException::class)
    suspend fun logout() {
        try {
            this.storage?.logout()
        } catch (ex: CryptoException) {
            throw handleServerError(ex.code) ?: ErrorCodeException(3000)
        } catch (ex: Exception) {
            AppLog.logException(TAG, ex)
            throw toError(ex)
        }
    }

}
