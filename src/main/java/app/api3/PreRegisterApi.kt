/*
 * Retrofit declaration of a POST that sends a pre-register request and expects no body.
 */
package app.api3

import app.request.RequestPreRegisterDTO
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface PreRegisterApi {

    @POST("/emt-core/services/pre-register")
    fun requestPreRegister(@Body request: RequestPreRegisterDTO): Call<Void>
}
