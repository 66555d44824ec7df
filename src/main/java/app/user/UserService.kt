/*
 * Declares Retrofit endpoints: a DELETE that removes the user and a PUT that sends a
 * RequestChangePassword body. Both return Call<Void>, so no response body is parsed.
 */
package app.user

import auth.RequestChangePassword
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.PUT

internal interface UserService {
    @DELETE("/emt-core/services/user/delete")
    fun deleteUser(): Call<Void>

    @PUT("/emt-core/services/user/change/data")
    fun changeUserData(@Body request: RequestChangePassword?): Call<Void>
}
