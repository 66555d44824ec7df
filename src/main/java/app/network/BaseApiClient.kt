package app.network

import retrofit2.converter.gson.GsonConverterFactory
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

abstract class BaseApiClient {

    private var retrofitInstance: Retrofit? = null
    abstract val baseUrl: String
    abstract fun handleError(response: Response<*>, path: String)
    abstract fun configureClient(clientBuilder: OkHttpClient.Builder): OkHttpClient.Builder

    open fun configureGson(gsonBuilder: GsonBuilder) = gsonBuilder

    open fun configureRetrofit(retrofitBuilder: Retrofit.Builder) = retrofitBuilder

    /**
     * Built once on first use and cached, so the configure hooks and baseUrl are read only
     * then; later changes have no effect.
     */
    protected val retrofit: Retrofit get() {
        if (retrofitInstance == null) {
            val clientBuilder = configureClient(OkHttpClient.Builder())
            val gson = configureGson(GsonBuilder().setLenient()).create()
            val builder = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(clientBuilder.build())
            retrofitInstance = configureRetrofit(builder)
                .build()
        }

        return retrofitInstance!!
    }

    /**
     * Returns the body of a 2xx response (null when it has none, as for Call<Void>); other
     * responses reach handleError with the request's encoded path first.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun<T> Call<T>.executeCall(): T {
        val response = execute()

        return if (response != null && response.isSuccessful) {
            response.body() as T
        } else {
            response?.let {
                handleError(it, request().url.encodedPath)
            }

            null as T
        }
    }
}
