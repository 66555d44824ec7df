/*
 * Runs pre-registration on the IO dispatcher and reports it through resultLiveData as a
 * StateHolder that moves from LOADING to READY or ERROR. A subclass must assign resultLiveData and
 * both repositories before preRegister or clearResult is called. If the key repository is missing,
 * the cipher key is null and the call ends in ERROR with code 2000.
 */
package register

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.core.AnalyticsTracker
import app.core.PreferencesStore
import app.error.ErrorCodeException
import app.register.RegisterRepository
import crypto.SymmetricCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import repository.CommonRepository
import viewmodel.MainThreadViewModel
import viewmodel.StateHolder

open class ViewModelAbs(application: Application) : MainThreadViewModel(application) {
    protected var registerRepository: RegisterRepository?=null
    protected var keyRepository: CommonRepository? = null
    /**
     * lateinit, so reading it before a subclass assigns it throws.
     */
    lateinit var resultLiveData: MutableLiveData<StateHolder<Void>>

    fun clearResult() {
        setValueSafely(resultLiveData, null)
    }

    fun preRegister(user: String, password: String) {
        // The same StateHolder instance is changed and posted again for each later state.
        val state = StateHolder<Void>(StateHolder.LoadState.LOADING)
        setValueSafely(resultLiveData, state)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                AnalyticsTracker.getInstance().trackAccount(getApplication(), AnalyticsTracker.AccountEvent.REGISTER_STARTED)

                val cipherKey = keyRepository?.getCipherKey()
                if (cipherKey != null) {
                    val passwordEncrypted = SymmetricCipher.Builder(SymmetricCipher.Algorithm.AES_ECB_PKCS5Padding)
                            .build()
                            .encrypt(password, cipherKey)
                    // The repository receives the encrypted password rather than the plain text.
                    registerRepository?.preRegister(user, passwordEncrypted)
                } else {
                    throw ErrorCodeException(2000)
                }
                state.viewModel = StateHolder.LoadState.READY
                setValueSafely(resultLiveData, state)
            } catch (ex: Exception) {
                PreferencesStore.getInstance(getApplication()).setCachedValue("")
                // Codes 101 and 102 are reported as READY, with no message or code set.
                if ((ex is ErrorCodeException) && (ex.code == 102 || ex.code == 101)) {
                    state.viewModel = StateHolder.LoadState.READY
                } else {
                    state.message = ex.message
                    state.viewModel = StateHolder.LoadState.ERROR
                    // The code is set only for ErrorCodeException; for any other exception it
                    // stays null.
                    state.code = if (ex is ErrorCodeException) ex.code else null
                }
                setValueSafely(resultLiveData, state)
            }
        }
    }
}
