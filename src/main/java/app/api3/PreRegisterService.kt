package app.api3

import android.content.Context
import app.network.BaseService
import app.request.PreRegisterRequest
import retrofit2.http.Body

class PreRegisterService(context: Context) : BaseService(context) {

    fun preRegister(@Body request: PreRegisterRequest) {
        // Returns nothing to the caller; what happens with the response is left to enqueue.
        enqueue(getRetrofit().create(PreRegisterApi::class.java).requestPreRegister(request))
    }
}
