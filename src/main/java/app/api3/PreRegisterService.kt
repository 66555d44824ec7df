package app.api3

import android.content.Context
import app.network.BaseService
import app.request.RequestPreRegisterDTO
import retrofit2.http.Body

class PreRegisterService(context: Context) : BaseService(context) {

    fun preRegister(@Body request: RequestPreRegisterDTO) {
        // Returns nothing to the caller; a non-2xx answer throws CryptoException with its status.
        retrofit.create(PreRegisterApi::class.java).requestPreRegister(request).executeCall()
    }
}
