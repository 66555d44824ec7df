package app.client

import android.content.Context
import app.login.model.RequestLogin
import app.login.model.ResponseLogin
import app.network.BaseService
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Logs the user in over HTTP. The session cookie of the answer stays in the shared cookie jar
 * (see BaseService), so the later account and ticket calls run in that session.
 */
class LoginClient(context: Context) : BaseService(context), RemoteClient {

    internal interface LoginApi {
        @POST("/emt-core/services/login")
        fun login(@Body request: RequestLogin): Call<ResponseLogin>
    }

    override fun login(request: RequestLogin): ResponseLogin? =
        retrofit.create(LoginApi::class.java).login(request).executeCall()
}
