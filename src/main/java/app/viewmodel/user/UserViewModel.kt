/*
 * Wires the base user ViewModel to concrete stores: CommonRepository for logout, DataStoreManager
 * flows exposed as LiveData, and an empty status LiveData that logout publishes to.
 */
package app.viewmodel.user

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import repository.CommonRepository
import repository.DataStoreManager

/**
 * ViewModel del usuario
 */
class UserViewModel(application: Application): UserViewModelAbs(application) {
    init {
        dataSource = CommonRepository(application)
        userRepository = DataStoreManager(application)
        identifiedLiveData = userRepository?.userIdentified?.asLiveData()
        usernameLiveData = userRepository?.userName?.asLiveData()
        backupEnabledLiveData = userRepository?.userBackupEnabled?.asLiveData()
        statusLiveData = MutableLiveData()
    }
}
