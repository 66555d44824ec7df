/*
 * Base user ViewModel that runs logout and backup toggling on the IO dispatcher. Subclasses must
 * assign the repository and LiveData fields, because every use here goes through a safe call and
 * silently does nothing while a field is null. Logout reports LOADING, then READY or ERROR,
 * through statusLiveData, and clears local user data whether or not the remote logout succeeds.
 */
package app.viewmodel.user

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import repository.CommonRepository
import repository.DataStoreManager
import viewmodel.MainThreadViewModel
import viewmodel.StateHolder
import viewmodel.StateHolder.LoadState
import app.core.AnalyticsTracker
import app.core.PreferencesStore

/**
 * ViewModel base del usuario
 */
open class UserViewModelAbs(application: Application) : MainThreadViewModel(application) {

    protected var userRepository: DataStoreManager? = null
    protected var dataSource: CommonRepository? = null

    var statusLiveData: MutableLiveData<StateHolder<Void>>? = null
    var backupEnabledLiveData: LiveData<Boolean>? = null
    var identifiedLiveData: LiveData<Boolean>? = null
    var usernameLiveData: LiveData<String?>? = null

    fun logout() {
        // El mismo estado se reutiliza y se vuelve a publicar al terminar
        val state = StateHolder<Void>(LoadState.LOADING)
        setValueSafely(statusLiveData, state)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                dataSource?.logout()
                // Reached only if dataSource.logout returns without throwing; a null dataSource
                // also counts as success.
                state.viewModel = LoadState.READY
                setValueSafely(statusLiveData, state)
            } catch (e: Exception) {
                state.message = e.message
                state.viewModel = LoadState.ERROR
                setValueSafely(statusLiveData, state)
            } finally {
                // Runs after both outcomes, so the stored name, secondary flag and cached value
                // are cleared and LOGOUT is tracked even when the remote logout throws.
                userRepository?.saveUserName(null)
                PreferencesStore.getInstance(getApplication()).setSecondaryFlagEnabled(false)
                PreferencesStore.getInstance(getApplication()).setCachedValue("")
                AnalyticsTracker.getInstance()
                    .trackAccount(getApplication(), AnalyticsTracker.AccountEvent.LOGOUT)
            }
        }
    }

    fun enableOrDisableBackup(backup: Boolean) {
        viewModelScope.launch(Dispatchers.IO){
            // Any exception from the stores is swallowed and nothing is posted to statusLiveData,
            // so callers get no failure signal.
            try {
                if (backup) {
                    userRepository?.setUserBackupEnabled(true)
                    PreferencesStore.getInstance(getApplication()).setFlagEnabledByDefault(true)
                    // The branches differ only in values: true, true and 0L here, against false,
                    // false and Long.MAX_VALUE below.
                    PreferencesStore.getInstance(getApplication()).setTimestampOne(0L)
                } else {
                    userRepository?.setUserBackupEnabled(false)
                    PreferencesStore.getInstance(getApplication()).setFlagEnabledByDefault(false)
                    PreferencesStore.getInstance(getApplication()).setTimestampOne(Long.MAX_VALUE)
                }
            } catch (ignored: Exception) {
            }
        }
    }
}
