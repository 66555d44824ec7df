package app.viewmodel2

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.core.PreferencesStore
import app.error.ErrorCodeException
import app.user.UserClient
import crypto.CryptoException
import crypto.SymmetricCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import repository.CommonRepository
import repository.DataStoreManager
import viewmodel.MainThreadViewModel
import viewmodel.StateHolder
import viewmodel.StateHolder.LoadState

/**
 * ViewModel of the personal area (PersonalAreaActivity): changes the password and deletes the
 * account of the logged-in user through UserClient. Passwords travel encrypted with the server's
 * cipher key, as at login. An HTTP 403 (session gone) becomes code 3403 and clears the session.
 */
class SessionViewModel(application: Application) : MainThreadViewModel(application) {

    private val repository = CommonRepository(application)
    private val userRepository = DataStoreManager(application)
    private val client = UserClient(application)

    val changePasswordState = MutableLiveData<StateHolder<Void?>?>()
    val deleteAccountState = MutableLiveData<StateHolder<Void?>?>()

    /** The logged-in user's e-mail, shown by the delete-account screen. */
    fun getSessionData(): LiveData<String?> = userRepository.userName.asLiveData()

    fun resetChangePasswordState() {
        setValueSafely(changePasswordState, null)
    }

    fun resetDeleteAccountState() {
        setValueSafely(deleteAccountState, null)
    }

    fun changePassword(actualPassword: String, newPassword: String) {
        val state = StateHolder<Void?>(LoadState.LOADING)
        setValueSafely(changePasswordState, state)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val email = userRepository.userName.first() ?: throw ErrorCodeException(3403)
                val cipherKey = repository.getCipherKey() ?: throw ErrorCodeException(2000)
                val cipher = SymmetricCipher.Builder(SymmetricCipher.Algorithm.AES_ECB_PKCS5Padding).build()
                call { client.changePassword(email, cipher.encrypt(actualPassword, cipherKey), cipher.encrypt(newPassword, cipherKey)) }
                state.viewModel = LoadState.READY
            } catch (e: Exception) {
                state.message = e.message
                state.code = (e as? ErrorCodeException)?.code
                state.viewModel = LoadState.ERROR
            }
            setValueSafely(changePasswordState, state)
        }
    }

    fun deleteAccount() {
        val state = StateHolder<Void?>(LoadState.LOADING)
        setValueSafely(deleteAccountState, state)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                call { client.deleteAccount() }
                // The account is gone: the user is no longer identified
                userRepository.saveUserName(null)
                PreferencesStore.getInstance(getApplication()).setSecondaryFlagEnabled(false)
                PreferencesStore.getInstance(getApplication()).setCachedValue("")
                state.viewModel = LoadState.READY
            } catch (e: Exception) {
                state.message = e.message
                state.code = (e as? ErrorCodeException)?.code
                state.viewModel = LoadState.ERROR
            }
            setValueSafely(deleteAccountState, state)
        }
    }

    /** Runs a user service call, turning its failures into the app's error codes. */
    private suspend fun call(block: () -> Unit) {
        try {
            block()
        } catch (ex: CryptoException) {
            throw repository.handleServerError(ex.code) ?: ErrorCodeException(3000)
        } catch (ex: Exception) {
            throw repository.toError(ex)
        }
    }
}
