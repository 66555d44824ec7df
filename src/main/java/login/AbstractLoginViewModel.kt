/*
 * Runs login and backup restore as background coroutines and reports each through its own LiveData
 * of StateHolder. A subclass must assign the repositories and both LiveData fields before login or
 * restoreBackup is called; a missing repository or key makes login fail with code 2000. Each job
 * publishes a LOADING holder first, then changes that same holder and publishes it again as READY
 * or ERROR.
 */
package login

import android.app.Application
import androidx.lifecycle.viewModelScope
import app.error.ErrorCodeException
import kotlinx.coroutines.launch
import viewmodel.MainThreadViewModel

open class AbstractLoginViewModel(application: Application) : MainThreadViewModel(application) {
    protected var authRepository: app.login.LoginRepository? = null
    protected var keyProvider: repository.CommonRepository? = null
    protected var syncRepository: repository.DataStoreManager? = null

    var loginLiveData: androidx.lifecycle.MutableLiveData<viewmodel.StateHolder<backup.BackupLogin>>? = null
    var restoreLiveData: androidx.lifecycle.MutableLiveData<viewmodel.StateHolder<Boolean>>? = null

    /**
     * Sets the stream to null so a new observer does not receive the last restore result again.
     */
    fun clearRestoreState() {
        setValueSafely(restoreLiveData, null)
    }

    fun clearLoginState() {
        setValueSafely(loginLiveData, null)
    }

    fun login(username: String, password: String) {
        val holder = viewmodel.StateHolder<backup.BackupLogin>(viewmodel.StateHolder.LoadState.LOADING)
        setValueSafely(loginLiveData, holder)

        viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                val keyProvider = keyProvider ?: throw ErrorCodeException(2000)
                val cipherKey = keyProvider.getCipherKey() ?: throw ErrorCodeException(2000)

                val cipher = crypto.SymmetricCipher.Builder(crypto.SymmetricCipher.Algorithm.AES_ECB_PKCS5Padding).build()
                // The password is encrypted with AES in ECB mode under the stored key, and only
                // this ciphertext is passed to authRepository.login.
                val hashedPass = cipher.encrypt(password, cipherKey)

                val authRepository = authRepository ?: throw ErrorCodeException(2000)
                val backupLogin = authRepository.login(username, hashedPass) ?: throw ErrorCodeException(2000)

                // This holder is the one already published as LOADING; it is changed in place and
                // posted again below.
                holder.data = backupLogin

                syncRepository?.saveUserName(username)

                val appPrefs = app.core.PreferencesStore.getInstance(getApplication())
                appPrefs.setSecondaryFlagEnabled(java.lang.Boolean.TRUE)
                appPrefs.setTimestampOne(System.currentTimeMillis())
                appPrefs.setTimestampTwo(0L)

                app.core.AnalyticsTracker.getInstance().trackAccount(getApplication(), app.core.AnalyticsTracker.AccountEvent.LOGIN_OK)

                holder.viewModel = viewmodel.StateHolder.LoadState.READY
                setValueSafely(loginLiveData, holder)
            } catch (e: Exception) {
                // Any failure, including the code 2000 checks above, clears the cached value
                // before the error is published.
                app.core.PreferencesStore.getInstance(getApplication()).setCachedValue("")
                holder.message = e.message
                holder.viewModel = viewmodel.StateHolder.LoadState.ERROR
                // Only ErrorCodeException carries a code; other exceptions leave code null, so the
                // finally block sends no LOGIN_FAIL event for them.
                holder.code = if (e is ErrorCodeException) e.code else null
                setValueSafely(loginLiveData, holder)
            } finally {
                // Track failure
                if (holder.viewModel == viewmodel.StateHolder.LoadState.ERROR) {
                    val code = holder.code
                    // Only codes 301, 302 and 303 are tracked as a failed login; a 2000 from a
                    // missing key, for example, is not.
                    if (code == 301 || code == 302 || code == 303) {
                        app.core.AnalyticsTracker.getInstance().trackAccount(getApplication(), app.core.AnalyticsTracker.AccountEvent.LOGIN_FAIL)
                    }
                }
            }
        }
    }

    fun restoreBackup() {
        val holder = viewmodel.StateHolder<Boolean>(viewmodel.StateHolder.LoadState.LOADING)
        setValueSafely(restoreLiveData, holder)

        viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                val restore = app.backup4.GetBackup(getApplication())
                holder.data = restore.fetchBackup()
                holder.viewModel = viewmodel.StateHolder.LoadState.READY
            } catch (ignored: Exception) {
                holder.viewModel = viewmodel.StateHolder.LoadState.ERROR
            }

            setValueSafely(restoreLiveData, holder)
        }
    }
}
