/*
 * Declares the Retrofit calls that read and write the user's backup as a single string, both at
 * the same path.
 */
package app.backup3

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface BackupApi {
    @GET("/emt-core/services/user/backup")
    fun fetchBackup(): Call<String>

    @POST("/emt-core/services/user/backup")
    fun uploadBackup(@Body backup: String): Call<Void>
}
