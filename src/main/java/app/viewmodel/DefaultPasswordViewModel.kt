/*
 * Concrete password view model that supplies the inherited flows with a password repository, a
 * common repository and fresh status LiveData in its initializer.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import password.PasswordRepository
import repository.CommonRepository

class DefaultPasswordViewModel(application: Application) : PasswordViewModel(application) {

    init {
        repository = PasswordRepository(application)
        api = CommonRepository(application)
        recoverStatus = MutableLiveData()
        newPasswordStatus = MutableLiveData()
    }

}
