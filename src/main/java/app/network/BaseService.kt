package app.network

import android.content.Context
import app.cookie.PersistentCookieJar
import crypto.CryptoException
import okhttp3.OkHttpClient
import retrofit2.Response

/**
 * Base of the clients of the user's account services (login, cipher key, pre-register, password,
 * user data and backup). They talk to the ticket service's host through the same persistent
 * cookie jar as TicketClientImpl, so every call travels in the session that the login opened.
 * A non-2xx answer throws CryptoException with the HTTP status, which the repositories turn into
 * error codes.
 */
open class BaseService(private val context: Context) : BaseApiClient() {

    override val baseUrl: String get() = System.getProperty("emt.server") ?: "https://www.transit-operator.example"

    override fun configureClient(clientBuilder: OkHttpClient.Builder): OkHttpClient.Builder =
        clientBuilder.cookieJar(PersistentCookieJar(context))

    @Throws(CryptoException::class)
    override fun handleError(response: Response<*>, path: String) {
        throw CryptoException(response.code())
    }
}
