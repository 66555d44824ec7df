/*
 * Sends a backup at most once per 24 hours, and only while two preference flags are both enabled.
 * The companion-level sending flag stops a second call from starting another run while one is in
 * progress. The stored timestamp is updated only after SendBackup returns, so a failed send leaves
 * it unchanged.
 */
package backup2

import android.app.Application
import androidx.lifecycle.viewModelScope
import app.backup4.SendBackup
import app.core.PreferencesStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Date
import viewmodel.MainThreadViewModel

class BackupViewModel(application: Application): MainThreadViewModel(application) {
    fun sendBackupIfNecessary() {
        if (!sending) {
            viewModelScope.launch(Dispatchers.IO) {
                sending = true
                try {
                    val preferencesStore = PreferencesStore.getInstance(getApplication())
                    if (preferencesStore.isSecondaryFlagEnabled && preferencesStore.isFlagEnabledByDefault) {
                        val timestampOne = preferencesStore.timestampOne
                        val currentTimestamp = Date().time
                        // 24 * 60 * 60 * 1000 is 86,400,000 ms; a send happens when no timestamp
                        // is stored or the last one is more than one day old.
                        if (timestampOne == null || timestampOne + (24 * 60 * 60 * 1000) < currentTimestamp) {
                            SendBackup(getApplication()).sendBackup()
                            preferencesStore.setTimestampOne(Date().time)
                        }
                    }
                } catch (ex : Exception) {
                    // the timestamp is left unchanged, so a later call tries again
                } finally {
                    // Cleared in finally so an exception does not block every later call.
                    sending = false
                }
            }
        }
    }
    companion object {
        /**
         * Kept in the companion object, so it is shared by all BackupViewModel instances rather
         * than held per instance.
         */
        private var sending = false
    }
}
