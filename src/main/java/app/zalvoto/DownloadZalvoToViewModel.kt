/*
 * Runs a background download through DownloadZalvoTo at most once per eight-hour window, and only
 * when the preferences' secondary flag is set and a user name is stored. A process-wide executing
 * flag, shared by every instance, keeps a second call from starting a download while one is still
 * running.
 */
package app.zalvoto

import android.app.Application
import androidx.lifecycle.viewModelScope
import app.core.PreferencesStore
import zalvoto.DownloadZalvoTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import repository.DataStoreManager
import viewmodel.MainThreadViewModel
import java.util.Date

class DownloadZalvoToViewModel(application: Application):MainThreadViewModel(application) {
    companion object {
        @Volatile
        private var executing: Boolean = false
    }

    fun executeIfNecessary() {
        // The check and the set happen under the companion's lock, so two callers cannot both pass
        // the guard; the flag is cleared in finally whatever the outcome.
        synchronized(DownloadZalvoToViewModel) {
            if (executing) return
            executing = true
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val application = getApplication<Application>()
                val preferences = PreferencesStore.getInstance(application)
                val dataStoreManager = DataStoreManager(application)
                if (preferences.isSecondaryFlagEnabled) {
                    val timestamp = preferences.timestampTwo;
                    val now = Date().time
                    // Download again at most every 8 hours
                    if (timestamp == null || (timestamp!! + 28800000L) < now) {
                        val login = dataStoreManager.userName.firstOrNull()
                        login?.let {
                            val downloader = DownloadZalvoTo(application, it);
                            downloader.invoke()
                        }
                        // The timestamp is updated even when no user name is stored, so a missing
                        // login also waits out the interval; an exception skips this line, so the
                        // next call tries again.
                        preferences.setTimestampTwo(Date().time);
                    }
                }
            } catch (e: Exception) {
                // Download errors are ignored
            } finally {
                executing = false
            }
        }
    }
}
