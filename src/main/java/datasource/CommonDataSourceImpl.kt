/*
 * Each account call creates the CommonApi service from BaseService's retrofit instance. It then
 * passes the Call to executeCall, which returns the parsed body.
 */
package datasource

import android.content.Context
import app.network.BaseService
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Non-2xx answers throw CryptoException with the HTTP status (see BaseService).
 */
class CommonDataSourceImpl(context: Context) : BaseService(context), CommonDataSource {

    internal interface CommonApi {
        @GET("/emt-core/services/cipherKey")
        fun getCipherKey(): Call<ResponseCipherKey>

        @POST("/emt-core/services/logout")
        fun logout(): Call<Void>
    }

    override fun getCipherKey(): ResponseCipherKey? =
        retrofit.create(CommonApi::class.java).getCipherKey().executeCall()

    override fun logout() {
        // The body is Void, so executeCall's result is dropped.
        retrofit.create(CommonApi::class.java).logout().executeCall()
    }
}
