package app.user

import android.content.Context
import auth.RequestChangePassword
import network.BaseClient

class UserClient(context: Context) : BaseClient(context) {
    fun deleteAccount() {
        execute(getRetrofit().b(UserService::class.java).deleteUser())
    }

    /**
     * The email and both passwords travel together in one RequestChangePassword body.
     */
    fun changePassword(email: String, oldPassword: String, newPassword: String) {
        execute(getRetrofit().b(UserService::class.java).changeUserData(RequestChangePassword(email, oldPassword, newPassword)))
    }
}
