package app.network

import af.GsonConverterFactory
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import ze.Call
import ze.Response
import ze.Retrofit

abstract class BaseApiClient {

    private var retrofit: Retrofit? = null
    abstract fun getBaseUrl(): String
    abstract fun handleError(response: Response<*>, path: String)
    abstract fun configureClient(clientBuilder: OkHttpClient.Builder): OkHttpClient.Builder

    open fun configureGson(gsonBuilder: GsonBuilder) = gsonBuilder

    open fun configureRetrofit(retrofitBuilder: Retrofit.Builder) = retrofitBuilder

    /**
     * Built once on first call and cached, so the configure hooks and getBaseUrl are read only
     * then; later changes have no effect.
     */
    fun getRetrofit(): Retrofit {
        if (retrofit == null) {
            val clientBuilder = configureClient(OkHttpClient.Builder())
            val gson = configureGson(GsonBuilder().setLenient()).create()
            val builder = Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(clientBuilder.build())
            retrofit = configureRetrofit(builder)
                .build()
        }

        return retrofit!!
    }

    /**
     * Returns null when call is null or the response is not 2xx; failures reach handleError with
     * the request's encoded path first.
     */
    protected fun<T> executeCall(call: Call<T>?): T? {
        val response = call?.execute()

        return if (response != null && response.isSuccessful) {
            response.body()
        } else {
            response?.let {
                handleError(it, call!!.request().url().encodedPath())
            }

            null
        }
    }
}
