/*
 * Supplies the register and key repositories and a new result LiveData when constructed, all of
 * which preRegister needs.
 */
package register

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.register.RegisterRepository
import repository.CommonRepository

class RegisterViewModel(application: Application): ViewModelAbs(application) {
    init {
        registerRepository = RegisterRepository(application)
        keyRepository = CommonRepository(application)
        resultLiveData = MutableLiveData()
    }
}
