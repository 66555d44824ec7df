package password

import android.content.Context
import app.network.BaseService
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Password recovery: the server mails a code to the user, who sends it back with the new
 * password. Non-2xx answers throw CryptoException with the HTTP status (see BaseService).
 */
class PasswordClient(context: Context) : BaseService(context) {

    internal interface PasswordApi {
        @POST("/emt-core/services/user/password/recover")
        fun recoverPassword(@Body request: Map<String, String>): Call<Void>

        @POST("/emt-core/services/user/password/new")
        fun newPassword(@Body request: Map<String, String>): Call<Void>
    }

    fun recoverPassword(email: String) {
        retrofit.create(PasswordApi::class.java).recoverPassword(mapOf("email" to email)).executeCall()
    }

    /**
     * password is already encrypted with the server's cipher key.
     */
    fun newPassword(email: String, password: String, code: String) {
        retrofit.create(PasswordApi::class.java)
            .newPassword(mapOf("email" to email, "pwd" to password, "code" to code)).executeCall()
    }
}
