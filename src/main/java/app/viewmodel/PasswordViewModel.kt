/*
 * Drives password recovery and password reset: each call posts a LOADING StateHolder, runs the
 * work on the IO dispatcher, and re-posts that same holder as READY or ERROR with message and
 * code. The repository, api and both status LiveData start null and are assigned by a subclass
 * such as DefaultPasswordViewModel; a missing repository for recovery or a missing api for reset
 * fails the call with code 2000.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.core.AnalyticsTracker
import app.core.AnalyticsTracker.AccountEvent
import app.core.PreferencesStore
import app.error.ErrorCodeException
import crypto.SymmetricCipher
import password.PasswordRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import repository.CommonRepository
import viewmodel.MainThreadViewModel
import viewmodel.StateHolder
import viewmodel.StateHolder.LoadState

open class PasswordViewModel(application: Application) : MainThreadViewModel(application) {

    /**
     * One StateHolder instance per call is mutated and re-posted here; the clear methods set these
     * back to null.
     */
    var recoverStatus: MutableLiveData<StateHolder<Void?>>? = null
    var newPasswordStatus: MutableLiveData<StateHolder<Void?>>? = null

    protected var repository: PasswordRepository? = null
    protected var api: CommonRepository? = null
    /**
     * Gets the email from recoverPassword before the repository call, so it is set even when
     * recovery fails.
     */
    val message = MutableLiveData<String?>()

    fun clearRecoverStatus() {
        setValueSafely(recoverStatus, null)
    }

    fun clearNewPasswordStatus() {
        setValueSafely(newPasswordStatus, null)
    }

    fun recoverPassword(email: String) {
        val status = StateHolder<Void?>(LoadState.LOADING)
        setValueSafely(recoverStatus, status)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                setValueSafely(message, email)
                if (repository == null) throw ErrorCodeException(2000)
                repository!!.recoverPassword(email)
                status.viewModel = LoadState.READY
                setValueSafely(recoverStatus, status)
                // Tracked only after READY is posted; if tracking throws, the catch re-posts the
                // holder as ERROR unless the code is 501 or 502.
                AnalyticsTracker.getInstance().trackAccount(
                    getApplication(),
                    AccountEvent.RESET_PASSWORD_SENDED
                )
            } catch (ex: Exception) {
                // Exceptions other than ErrorCodeException yield a null code and always take the
                // ERROR branch.
                val code = (ex as? ErrorCodeException)?.code
                // Codes 501 and 502 are not reported as errors
                if (code == 501
                    || code == 502
                ) {
                    status.viewModel = LoadState.READY
                } else {
                    status.message = ex.message
                    status.viewModel = LoadState.ERROR
                    status.code = code
                }
                setValueSafely(recoverStatus, status)
            }
        }
    }

    fun newPassword(email: String, newPassword: String, code: String) {
        val status = StateHolder<Void?>(LoadState.LOADING)
        setValueSafely(newPasswordStatus, status)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A null api or a null key aborts with code 2000 before the password is encrypted
                // or sent.
                val cipherKey = api?.getCipherKey() ?: throw ErrorCodeException(2000)
                // The new password is sent encrypted with the key provided by the server
                val encryptedPassword = SymmetricCipher.Builder(SymmetricCipher.Algorithm.AES_ECB_PKCS5Padding).build().encrypt(newPassword, cipherKey)
                repository?.newPassword(email, encryptedPassword, code)
                status.viewModel = LoadState.READY
                setValueSafely(newPasswordStatus, status)
                AnalyticsTracker.getInstance().trackAccount(getApplication(), AccountEvent.RESET_PASSWORD_OK)
            } catch (ex: Exception) {
                // Any failure, including encryption, overwrites the cached preference with an
                // empty string before ERROR is posted.
                PreferencesStore.getInstance(getApplication()).setCachedValue("")
                status.message = ex.message
                status.viewModel = LoadState.ERROR
                status.code = (ex as? ErrorCodeException)?.code
                setValueSafely(newPasswordStatus, status)
            }
        }
    }

}
