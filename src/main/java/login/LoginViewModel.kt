/*
 * Provides the concrete repositories and new LiveData streams that AbstractLoginViewModel needs,
 * all set in init so they exist before any login or restore call.
 */
package login

import android.app.Application

class LoginViewModel(application: Application) : AbstractLoginViewModel(application) {
    init {
        authRepository = app.login.LoginRepository(application)
        keyProvider = repository.CommonRepository(application)
        syncRepository = repository.DataStoreManager(application)

        loginLiveData = androidx.lifecycle.MutableLiveData()
        restoreLiveData = androidx.lifecycle.MutableLiveData()
    }
}
