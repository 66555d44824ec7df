package repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.userDataStore by preferencesDataStore(name = "emt-user")

/**
 * The signed-in user, kept in a Jetpack DataStore: the user name (null when nobody is signed in)
 * and whether the user's backup is on.
 */
class DataStoreManager(context: Context) {

    private val dataStore = context.applicationContext.userDataStore

    val userName: Flow<String?> = dataStore.data.map { it[USER_NAME] }

    val userIdentified: Flow<Boolean> = userName.map { it != null }

    /**
     * On until the user turns it off, like PreferencesStore.isFlagEnabledByDefault.
     */
    val userBackupEnabled: Flow<Boolean> = dataStore.data.map { it[BACKUP_ENABLED] ?: true }

    /**
     * A null name signs the user out.
     */
    suspend fun saveUserName(name: String?) {
        dataStore.edit { if (name != null) it[USER_NAME] = name else it.remove(USER_NAME) }
    }

    suspend fun setUserBackupEnabled(enabled: Boolean) {
        dataStore.edit { it[BACKUP_ENABLED] = enabled }
    }

    companion object {
        private val USER_NAME = stringPreferencesKey("user_name")
        private val BACKUP_ENABLED = booleanPreferencesKey("user_backup_enabled")
    }
}
