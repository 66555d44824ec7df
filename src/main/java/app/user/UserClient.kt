/*
 * Sends account deletion and password-change requests through UserService, using the retrofit
 * instance and executeCall inherited from BaseService.
 */
package app.user

import android.content.Context
import auth.RequestChangePassword
import app.network.BaseService

class UserClient(context: Context) : BaseService(context) {
    fun deleteAccount() {
        // A new UserService proxy is created from retrofit on each call.
        retrofit.create(UserService::class.java).deleteUser().executeCall()
    }

    fun changePassword(email: String, oldPassword: String, newPassword: String) {
        retrofit.create(UserService::class.java).changeUserData(RequestChangePassword(email, oldPassword, newPassword)).executeCall()
    }
}
