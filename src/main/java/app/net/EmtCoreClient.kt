/*
 * Builds one Retrofit client per instance and wraps each endpoint of ApiService in a method that
 * logs the request and then either enqueues the call or runs it on the calling thread. The client
 * gets a 3 second connect and 30 second read timeout, Gson that only reads @Expose fields, and,
 * depending on two stored preferences, a restricted TLS spec and a trust store holding one
 * certificate from a raw resource. Async wrappers hand results to the caller's Callback on the
 * main thread. Sync wrappers block the caller and turn HTTP errors into null or exceptions.
 * getTiempoLineaAmbosSentidos fetches both directions of a line through getTiempoLineaSync and
 * keeps the last complete pair in cachedTiempos and cachedCodLinea. getEstacionesBicicletasAsync
 * builds its own separate client that returns the raw response text.
 */
package app.net

import android.content.Context
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.converter.gson.GsonConverterFactory
import com.google.android.gms.security.ProviderInstaller
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import es.beldevo.emt.R
import es.beldevo.emt.model.Autobus
import es.beldevo.emt.model.Aviso
import es.beldevo.emt.model.FirebaseMobileId
import es.beldevo.emt.model.FormularioSeguimiento
import es.beldevo.emt.model.MinutosEspera
import es.beldevo.emt.model.RecargaTarjetaEMT
import es.beldevo.emt.model.RespuestaParadaDemanda
import es.beldevo.emt.model.ServicioLinea
import es.beldevo.emt.model.TiempoLinea
import es.beldevo.emt.model.Trazado
import es.beldevo.emt.util.JsonDateDeserializer
import app.core.AppLog
import app.core.PreferencesStore
import java.io.BufferedInputStream
import java.io.IOException
import java.net.ConnectException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * A null context skips all TLS customisation and the handshake interceptor, leaving a plain OkHttp
 * client with only the timeouts.
 */
class EmtCoreClient(context: Context?) {

    /**
     * Detail text passed to every debug log line written by the wrappers.
     */
    private val logStatus = "comunicando con el servidor."
    /**
     * Base URL used only by getEstacionesBicicletasAsync. It is read from the emt.server system
     * property when set, otherwise the literal fallback is used.
     */
    private val baseUrl = System.getProperty("emt.server") ?: "https://bikes.example"
    /**
     * Built once at construction, so the TLS preferences are read only then. A change to them
     * takes effect only in a new EmtCoreClient.
     */
    private var retrofit: Retrofit? = ClientFactory.createClient(context)

    /**
     * Holds the combined list from the last getTiempoLineaAmbosSentidos call in which both
     * directions succeeded. The line it belongs to is kept in cachedCodLinea.
     */
    private var cachedTiempos: List<TiempoLinea>? = null
    /**
     * Both cache fields stay null until a call to getTiempoLineaAmbosSentidos gets a list for both
     * directions. Until then that method returns null for every line.
     */
    private var cachedCodLinea: Long? = null

    /**
     * Inner class, so an instance can only be created through an EmtCoreClient. The wrappers build
     * it from the caught exception's message and that exception's own cause.
     */
    inner class ClientException(message: String?, cause: Throwable?) : Exception(message, cause)

    /**
     * Companion object named ClientFactory; the retrofit initializer calls its createClient.
     */
    companion object ClientFactory {

        /**
         * Shared as the log tag by the companion and by every instance method.
         */
        private val TAG = EmtCoreClient::class.java.simpleName

        /**
         * Chooses configureTls only when there is a context and at least one TLS preference is
         * true. Then it adds the interceptor, sets the timeouts and assembles Retrofit with Gson
         * and a main-thread callback executor.
         */
        private fun createClient(context: Context?): Retrofit {
            // configuración TLS
            val useEmtCertForCustomSslSocketFactory =
                PreferencesStore.getInstance(context).isUseAppCertForCustomSslSocketFactory
            val forceTlsV12 =
                PreferencesStore.getInstance(context).isForceTlsV12

            // configuramos qué TLS se usan
            val builder: OkHttpClient.Builder =
                if (context != null
                    && (useEmtCertForCustomSslSocketFactory || forceTlsV12)
                )
                    // configureTls always returns a builder, even after an internal failure, so
                    // client creation goes on with whatever TLS settings it managed to apply.
                    configureTls(
                        context,
                        useEmtCertForCustomSslSocketFactory,
                        forceTlsV12
                    )
                else
                    OkHttpClient.Builder()

            // The interceptor's constructor needs a Context, so it is attached only when one
            // exists.
            if (context != null)
                builder.addInterceptor(SslHandshakeInterceptor(context))

            // Both timeouts apply to every call made through this client, including the blocking
            // Sync wrappers.
            builder.connectTimeout(3, TimeUnit.SECONDS)
            builder.readTimeout(30, TimeUnit.SECONDS)


            // Model fields without @Expose are neither read from responses nor written into @Body
            // requests such as postEncuesta. Date fields go through JsonDateDeserializer.
            val gson =
                GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(Date::class.java, JsonDateDeserializer())
                    .create()
            // Endpoint paths that start with "/" resolve from the host root of this base. Paths
            // without the slash resolve against the base URL's own path.
            return Retrofit.Builder()
                .baseUrl(System.getProperty("emt.server") ?: "https://transit.example")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(builder.build())
                // Callbacks on the main thread, as Retrofit does by itself on a phone (its platform check fails off Dalvik).
                .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
                .build()
        }

        private
        /**
         * Starts from a fresh builder. The provider/TLS step runs first and the certificate step
         * second, both inside one try, so a failure in the first also skips the second.
         */
        fun configureTls(
            context: Context?,
            useEmtCertForCustomSslSocketFactory: Boolean,
            forceTlsV12: Boolean
        ): OkHttpClient.Builder
        {
            val builder = OkHttpClient.Builder()
            try {
                if (context != null) {

                    // actualiza el proveedor de seguridad y limita las conexiones a TLS restringido
                    if (forceTlsV12) {
                        // installIfNeeded blocks and throws when Google Play services cannot
                        // supply the provider. In that case connectionSpecs is never set, because
                        // the throw jumps to the catch below.
                        ProviderInstaller.installIfNeeded(context)
                        // RESTRICTED_TLS lets OkHttp negotiate only modern TLS versions with a
                        // reduced cipher list. Servers offering nothing in that set fail the
                        // handshake.
                        builder.connectionSpecs(
                            listOf(
                                ConnectionSpec.RESTRICTED_TLS
                            )
                        )
                    }

                    if (useEmtCertForCustomSslSocketFactory) {
                        // Load CAs from a raw resource
                        val cf = CertificateFactory.getInstance("X.509")

                        // use closes the resource stream even when certificate parsing throws.
                        BufferedInputStream(context.resources.openRawResource(R.raw.emtmalaga)).use {
                            val ca = cf.generateCertificate(it)

                            // Create a KeyStore containing our trusted CAs
                            val keyStoreType = KeyStore.getDefaultType()
                            // load(null, null) creates an empty store; setCertificateEntry fails
                            // on a store that was never loaded.
                            val keyStore = KeyStore.getInstance(keyStoreType).apply {
                                load(null, null)
                                setCertificateEntry("ca", ca)
                            }

                            // Create a TrustManager that trusts the CAs in our KeyStore
                            val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
                            // The factory is seeded only with that one certificate, so the
                            // resulting trust managers accept only chains that lead to it, not the
                            // system CAs.
                            val tmf = TrustManagerFactory.getInstance(tmfAlgorithm).apply {
                                init(keyStore)
                            }

                            // Create an SSLContext that uses our TrustManager
                            val sslContext = SSLContext.getInstance("TLS").apply {
                                // No key managers means no client certificate is offered. A null
                                // SecureRandom lets the platform choose its default.
                                init(null, tmf.trustManagers, null)
                            }

                            // Tell the OkHttp client to use a SocketFactory from our SSLContext
                            if (tmf.trustManagers.size != 1 || tmf.trustManagers[0] !is X509TrustManager) {
                            } else {
                                // OkHttp's sslSocketFactory overload needs the matching
                                // X509TrustManager. When the check above fails, the builder keeps
                                // the platform's default trust.
                                val trustManager = tmf.trustManagers[0] as X509TrustManager
                                builder.sslSocketFactory(
                                    sslContext.socketFactory,
                                    trustManager
                                )
                            }
                        }
                    }
                }
            }
            catch (e: Exception) {
                AppLog.logErrorWithException(TAG, "configureTls", e)
            }
            // Any exception during setup is logged, and the builder is returned with whatever
            // was configured before the failure.
            return builder
        }
    }

    // region interface EmtCoreClient.ApiService
    interface ApiService {

        /**
         * Retrofit repeats a list query parameter, so [12, 34] is sent as
         * codParada=12&codParada=34.
         */
        @GET("/emt-core/services/esperas/")
        fun getEsperas(@Query("codParada") codParada: List<Long>): Call<List<MinutosEspera>>

        /**
         * Same repetition of codParada, but with string codes, answered with TiempoLinea rows.
         */
        @GET("/emt-core/services/esperasConCodigo/")
        fun getEsperasConCodigo(@Query("codParada") codParada: List<String>): Call<List<TiempoLinea>>

        /**
         * Coordinates are sent as plain decimal query values lat and lon.
         */
        @GET("/emt-core/services/busesProximos/")
        fun getBusesProximos(@Query("lat") lat: Double,
                             @Query("lon") lon: Double): Call<List<TiempoLinea>>

        /**
         * Same path as getTiempoLineaSentido, but sends codLinea only, as a string, with no
         * sentido.
         */
        @GET("/emt-core/services/tiempoLinea/")
        fun getTiempoLinea(@Query("codLinea") codLinea: String): Call<List<TiempoLinea>>

        /**
         * Adds sentido, which getTiempoLineaSync uses to ask for one direction at a time.
         */
        @GET("/emt-core/services/tiempoLinea/")
        fun getTiempoLineaSentido(@Query("codLinea") codLinea: Long,
                                  @Query("sentido")  sentido:  Int): Call<List<TiempoLinea>>

        /**
         * Card number is sent in the query string.
         */
        @GET("/emt-core/services/historicoRecarga/")
        fun getHistoricoRecarga(@Query("numTarjetaEMT") tarjeta: String): Call<List<RecargaTarjetaEMT>>

        /**
         * Single and list variants share this path; the list form repeats codBus once per element.
         */
        @GET("/emt-core/services/infoBus/")
        fun getInfoBuses(@Query("codBus") codBus: List<String>): Call<List<TiempoLinea>>

        @GET("/emt-core/services/infoBus/")
        fun getInfoBus(@Query("codBus") codBus: String): Call<List<TiempoLinea>>

        /**
         * Same path as getBusesPorLinea, which sends codLinea as a String instead of a Long.
         */
        @GET("/emt-core/services/buses/")
        fun getBuses(@Query("codLinea") codLinea: Long): Call<List<Autobus>>

        @GET("/emt-core/services/buses/")
        fun getBusesPorLinea(@Query("codLinea") codLinea: String): Call<List<Autobus>>

        /**
         * The request is fully fixed inside the path. The answer is text that only a scalars
         * converter turns into String, so this is called only through the separate client in
         * getEstacionesBicicletasAsync.
         */
        @Headers("Accept: application/xml")
        @GET("/CCSoap/CCSoap.asmx/OperacionXML?pStrXml=%3COperacion%3E%3CIdOperacion%3EESTACIONES_LISTADO_EMT%3C/IdOperacion%3E%3CPeticiones%3E%3CPeticion/%3E%3C/Peticiones%3E%3C/Operacion%3E")
        fun getEstacionesBicicletas(): Call<String>

        /**
         * fecha is sent as the caller's string unchanged; no format is imposed here.
         */
        @GET("/emt-core/services/horario/")
        @Headers("Accept: application/json")
        fun getHorario(@Query("codLinea") codLinea: Long, @Query("fecha") fecha: String): Call<ServicioLinea>

        /**
         * Same path as getHorario, without the fecha query parameter.
         */
        @GET("/emt-core/services/horario/") // Sólo con codLinea, sin fecha
        @Headers("Accept: application/json")
        fun getHorarioSinFecha(@Query("codLinea") codLinea: Long): Call<ServicioLinea>

        @POST("emt-core/services/encuestaSeguimiento")
        @Headers("Content-type: application/json")
        fun postEncuesta(@Body formularioSeguimiento: FormularioSeguimiento): Call<JsonObject>

        /**
         * Takes no parameters; returns the full list of Aviso items.
         */
        @GET("/emt-core/services/notifs/")
        fun getAvisos(): Call<List<Aviso>>

        /**
         * The fixed token stays in the path and Retrofit appends hashCode after it. A ResponseBody
         * result is unconverted, so the callback reads it raw and is responsible for closing it.
         */
        @GET("/emt-core/services/datosEstaticos/?token=comodin")
        fun getDatosEstaticos(@Query("hashCode") hashCode: String): Call<ResponseBody>

        // Raltaza
        @FormUrlEncoded
        @POST("/emt-core/services/activacionRaltaza/")
        fun registrarInvidente(@Field("codActivacion") tokenFirebase: String,
                               @Field("deviceID")      deviceId: String,
                               @Field("language")      language: String): Call<RespuestaParadaDemanda>

        // Parada a demanda: linea, parada, deviceId and, when sent, latitud, longitud, language
        @FormUrlEncoded
        @POST("/emt-core/services/paradaDemanda/")
        fun solicitarParadaDemanda(@FieldMap parametros: Map<String, String>): Call<RespuestaParadaDemanda>

        /**
         * Line and direction select one Trazado list.
         */
        @GET("/emt-core/services/trazados/")
        fun getTrazados(@Query("codLinea") codLinea: Long,
                        @Query("sentido")  sentido:  Int): Call<List<Trazado>>

        //Métodos para los identificadores móviles
        @Headers("Content-type: application/json")
        @POST("emt-core/services/addOrUpdateIdentificadorMovil/")
        fun addOrUpdateIdentificadorMovil(@Body body: RequestBody): Call<FirebaseMobileId>

    }
    // endregion

    // region getBusesProximosAsync, getBusesByLineaAsync, getBusesAsync, getBusesSync
    fun getBusesProximosAsync(lat: Double, lon: Double, callback: Callback<List<TiempoLinea>>) {
        // The log text names busesProximos while the request itself is only built below.
        AppLog.debugDetails(TAG, "getAutobusesProximosAsync => /emt-core/services/busesProximos/?lat=...&long=...", logStatus)
        try {
            // create() builds a fresh ApiService proxy on each call. enqueue() returns at once,
            // runs the request on OkHttp's threads and posts onResponse or onFailure to the main
            // looper.
            retrofit?.create(ApiService::class.java)?.getBusesProximos(lat, lon)?.enqueue(callback)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getAutobusesProximosAsync", e)
            // Only failures while building or enqueuing the call land here. Network and HTTP
            // errors after enqueue reach the callback instead of this catch.
            throw ClientException(e.message, e.cause)
        }
    }

    fun getBusesByLineaAsync(codLinea: String, callback: Callback<List<Autobus>>) {
        AppLog.debugDetails(TAG, "getBusesByLineaAsync => /emt-core/services/buses/?codLinea=...", logStatus)
        try {
            // Sends codLinea as a string to the buses endpoint and receives Autobus objects.
            retrofit?.create(ApiService::class.java)?.getBusesPorLinea(codLinea)?.enqueue(callback)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getTiempoLineaAsync", e)
            throw ClientException(e.message, e.cause)
        }
    }

    fun getBusesAsync(codLinea: String, callback: Callback<List<TiempoLinea>>) {
        AppLog.debugDetails(TAG, "getBusesAsync", logStatus)
        try {
            // Uses tiempoLinea with codLinea only, so no direction filter is sent.
            retrofit?.create(ApiService::class.java)?.getTiempoLinea(codLinea)?.enqueue(callback)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getBusesAsync", e)
            throw ClientException(e.message, e.cause)
        }
    }
    /**
     * Blocking call that never throws. A null codLinea fails at the !! below, and that exception,
     * any HTTP error and any other failure all end in null.
     */
    fun getBusesSync(codLinea: Long?): List<Autobus>? {
        AppLog.debugDetails(TAG, "getBusesSync", logStatus)
        return try {
            try {
                // execute() runs on the caller's thread. On Android's main thread it fails, and
                // the catch below then yields null.
                val resp = retrofit?.create(ApiService::class.java)?.getBuses(codLinea!!)?.execute()

                if (resp!!.isSuccessful()) {
                    resp.body()
                } else {
                    AppLog.logWarningDetails(TAG, "getBusesSync", "not successful ${resp.code()}")
                    null
                }
            } catch (e: Exception) {
                // The ClientException is only logged, not thrown.
                AppLog.logErrorWithException(TAG, "getBusesSync: Exception ", ClientException(e.message, e.cause))
                null
            }
        } catch (e: Throwable) {
            // Also absorbs Errors and anything thrown by the logging above, keeping the
            // never-throws behaviour.
            null
        }
    }
    // endregion

    // region getDatosEstaticosAsync
    fun getDatosEstaticosAsync(hasCode: String, callback: Callback<ResponseBody>) {
        AppLog.debugDetails(TAG, "getDatosEstaticosAsync => /emt-core/services/datosEstaticos/?token=comodin&hashcode=...", logStatus)
        try {
            // The parameter goes out as the hashCode query field next to the fixed token.
            retrofit?.create(ApiService::class.java)?.getDatosEstaticos(hasCode)?.enqueue(callback)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getNoticiasAsync", e)
            throw ClientException(e.message, e.cause)
        }
    }
    // endregion

    // region sendRegistrationToServerAsync
    fun sendRegistrationToServerAsync(identificador: String, plataforma: String,
                                      nuevoIdentificador: String?, esNuevo: Boolean, callback: Callback<FirebaseMobileId>?) {
        // The body is built with org.json, not Gson, so the @Expose filter does not apply here.
        AppLog.debugDetails(TAG, "sendRegistrationToServerAsync => /emt-core/services/addOrUpdateIdentificadorMovil/", logStatus)
        try {
            val json = JSONObject()
            json.put("identificador", identificador)
            json.put("plataforma", plataforma)
            // org.json drops a key whose value is null, so a null nuevoIdentificador produces a
            // body with only identificador, plataforma and esNuevo.
            json.put("nuevoIdentificador", nuevoIdentificador)
            json.put("esNuevo", esNuevo)
            // The UTF-8 charset in the media type decides how the JSON text is encoded into bytes.
            val body: RequestBody = RequestBody.create("application/json; charset=utf-8".toMediaType(),json.toString())
            // With no callback, an empty one is passed so the request is still sent and its result
            // discarded.
            retrofit?.create(ApiService::class.java)?.addOrUpdateIdentificadorMovil(body)?.enqueue(callback ?: object : Callback<FirebaseMobileId> {
                override fun onResponse(call: Call<FirebaseMobileId>, response: Response<FirebaseMobileId>) {}
                override fun onFailure(call: Call<FirebaseMobileId>, t: Throwable) {}
            })
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "sendRegistrationToServerAsync", e)
            throw ClientException(e.message, e.cause)
        }
    }
    // endregion

    // region getEsperasAsync, getInfobusAsync, getInfobusesAsync, getHistoricoRecargaSync, registrarInvidenteAsync
    fun getEsperasAsync(codParada: List<Long>, callback: Callback<List<MinutosEspera>>) {
        AppLog.debugDetails(TAG, "getEsperasAsync => /emt-core/services/esperas/?codParada=...", logStatus)
        try {
            // Stop codes are sent as repeated codParada values.
            retrofit?.create(ApiService::class.java)?.getEsperas(codParada)?.enqueue(callback)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getEsperasAsync", e)
            throw ClientException(e.message, e.cause)
        }
    }

    fun getInfobusAsync(codBus: String, callback: Callback<List<TiempoLinea>>) {
        AppLog.debugDetails(TAG, "getInfobusAsync", logStatus)
        try {
            // One bus code, sent as codBus.
            retrofit?.create(ApiService::class.java)?.getInfoBus(codBus)?.enqueue(callback)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getInfobusAsync", e)
            throw ClientException(e.message, e.cause)
        }
    }

    fun getInfobusesAsync(codBus: List<String>, callback: Callback<List<TiempoLinea>>) {
        AppLog.debugDetails(TAG, "getInfobusAsync", logStatus)
        try {
            // Each code is sent as its own codBus value.
            retrofit?.create(ApiService::class.java)?.getInfoBuses(codBus)?.enqueue(callback)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getInfobusAsync", e)
            throw ClientException(e.message, e.cause)
        }
    }

    /**
     * A null tarjeta returns null with no request. A 2xx with an empty body also returns null.
     */
    fun getHistoricoRecargaSync(tarjeta: String?): List<RecargaTarjetaEMT>? {
        AppLog.debugDetails(TAG, "getHistoricoRecargaSync => /emt-core/services/historicoRecarga/?numTarjetaEMT=...", logStatus)
        var ret: List<RecargaTarjetaEMT>? = null
        if (tarjeta != null) {
            try {
                val resp = retrofit?.create(ApiService::class.java)?.getHistoricoRecarga(tarjeta)?.execute()
                // resp is null only when retrofit is null, and the !! on the next branch then
                // throws into the generic catch.
                if (resp != null && !resp.isSuccessful()) {
                    AppLog.logWarningDetails(TAG, "getHistoricoRecargaSync", "error http, se devuelve excepcion")
                    // A 404, for example, becomes Exception("Error http 404"), which the last
                    // catch rewraps as ClientException with that message.
                    throw Exception("Error http " + resp.code())
                } else
                    ret = resp!!.body()
            } catch (e: ConnectException) {
                // Network failures, including refused connections, are rethrown unchanged, so
                // callers can tell them apart from the ClientException used for HTTP errors.
                AppLog.logErrorWithException(TAG, "getHistoricoRecargaSync", e)
                throw e
            } catch (e: IOException) {
                AppLog.logErrorWithException(TAG, "getHistoricoRecargaSync", e)
                throw e
            } catch (e: Exception) {
                AppLog.logErrorWithException(TAG, "getHistoricoRecargaSync", e)
                throw ClientException(e.message, e.cause)
            }
        }
        return ret
    }

    fun registrarInvidenteAsync(activacion: String, deviceId: String, language: String, callback: Callback<RespuestaParadaDemanda>) {
        AppLog.debugDetails(TAG, "registrarInvidenteAsync => /emt-core/services/activacionRaltaza/?codActivacion=...&deviceId=...&language=...", logStatus)
        try {
            // The three values are sent as form fields, with activacion under the name
            // codActivacion.
            retrofit?.create(ApiService::class.java)?.registrarInvidente(activacion, deviceId, language)?.enqueue(callback)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "registrarInvidenteAsync", e)
            throw ClientException(e.message, e.cause)
        }
    }

    /**
     * Sends an on-demand stop request and waits for the answer; null when the server answers with
     * an HTTP error.
     */
    fun solicitarParadaDemandaSync(parametros: Map<String, String>): RespuestaParadaDemanda? {
        AppLog.debugDetails(TAG, "solicitarParadaDemandaSync => /emt-core/services/paradaDemanda/", logStatus)
        try {
            // Each map entry becomes one form field, with its key used as the field name.
            val resp = retrofit?.create(ApiService::class.java)?.solicitarParadaDemanda(parametros)?.execute()
            // resp is null only when retrofit is null; that case is treated like an HTTP error.
            if (resp == null || !resp.isSuccessful) {
                AppLog.logWarningDetails(TAG, "solicitarParadaDemandaSync", "not successful ${resp?.code()}")
                return null
            }
            return resp.body()
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "solicitarParadaDemandaSync", e)
            // Network failures during execute() also end here, so every failure other than an HTTP
            // error reaches the caller as ClientException.
            throw ClientException(e.message, e.cause)
        }
    }
    // endregion

    // region getAvisosAsync, getRespuestaFormularioSeguimiento
    fun getAvisosAsync(callback: Callback<List<Aviso>>) {
        AppLog.debugDetails(TAG, "getNoticiasAsync => /emt-core/services/notifs/", logStatus)
        try {
            // No parameters; the callback receives the whole Aviso list.
            retrofit?.create(ApiService::class.java)?.getAvisos()?.enqueue(callback)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getNoticiasAsync", e)
            throw ClientException(e.message, e.cause)
        }
    }

    /**
     * Blocking call that never throws. A 2xx gives the parsed JSON object; an HTTP error or any
     * failure ends in null.
     */
    fun getRespuestaFormularioSeguimiento(formularioSeguimiento: FormularioSeguimiento): JsonObject? {
        AppLog.debugDetails(TAG, "getRespuestaFormularioSeguimiento => emt-core/services/encuestaSeguimiento", logStatus)
        var respuesta: JsonObject? = null
        try {
            // Gson serializes the form with the @Expose filter before the request is sent.
            val call: Call<JsonObject>? = retrofit?.create(ApiService::class.java)?.postEncuesta(formularioSeguimiento)
            val resp = call?.execute()
            if (resp!!.isSuccessful()) {
                respuesta = resp.body()
            } else {
                AppLog.logWarningDetails(TAG, "getRespuestaFormularioSeguimiento", "not successful ${resp.code()}")
            }
            AppLog.infoDetails(TAG, "getRespuestaFormularioSeguimiento", "JSON: ${respuesta!!}")
            return respuesta
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getRespuestaFormularioSeguimiento", e)
        } catch (e: Throwable) {
            // otros errores se ignoran y se devuelve lo obtenido
        }
        return respuesta
    }
    // endregion

    // region getTrazadosAsync
    fun getTrazadosAsync(codLinea: Long, sentido: Int, callback: Callback<List<Trazado>>) {
        // Two query values select the shape of one line in one direction.
        AppLog.debugDetails(TAG, "getTrazadosAsync => /emt-core/services/trazados/?codLinea=...&sentido=...", logStatus)
        try {
            retrofit?.create(ApiService::class.java)?.getTrazados(codLinea, sentido)?.enqueue(callback)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getTrazadosAsync", e)
            throw ClientException(e.message, e.cause)
        }
    }
    // endregion

    // region getTiempoLineaAmbosSentidos, getTiempoLineaSync, getTiemposLineaAsync
    fun getTiempoLineaAmbosSentidos(codLinea: Long): List<TiempoLinea>? {
        var sentido1 : List<TiempoLinea>? = null
        var sentido2 : List<TiempoLinea>? = null

        // runBlocking holds the calling thread until both requests finish, each bounded by the
        // client's timeouts.
        runBlocking {
            // The two withContext blocks run one after the other, so direction 2 is requested only
            // after direction 1 has returned.
            GlobalScope.async(Dispatchers.IO) {
                sentido1 = withContext(Dispatchers.IO) {
                    getTiempoLineaSync(codLinea, 1)
                }
                sentido2 = withContext(Dispatchers.IO) {
                    getTiempoLineaSync(codLinea, 2)
                }
            }.await()
        }

        // The cache is replaced only when both directions returned a list. If either is null, the
        // previous combined list is returned instead only when it belongs to the same codLinea.
        sentido1?.let { s1 ->
            sentido2?.let { s2 ->
                cachedTiempos = s1 + s2
                // Line and list are stored together, so the check below never returns rows cached
                // for a different line.
                cachedCodLinea = codLinea
            }
        }

        // Returns the stored list itself, so the caller and later calls share the same instance.
        return if (cachedCodLinea == codLinea) cachedTiempos else null
    }

    /**
     * Blocking call that never throws; it returns the server's list for one direction or null.
     */
    fun getTiempoLineaSync(codLinea: Long, sentido: Int?): List<TiempoLinea>? {
        AppLog.debugDetails(TAG, "getTiempoLineaSync => /emt-core/services/tiempoLinea/?codLinea=...&sentido=...", logStatus)
        var ret: List<TiempoLinea>? = null
        try {
            // A null sentido fails at the !!, is caught by the outer catch, and null is returned.
            val resp = retrofit?.create(ApiService::class.java)?.getTiempoLineaSentido(codLinea, sentido!!)?.execute()
            if (resp!!.isSuccessful()) {
                ret = resp.body()
            }
            else {
                AppLog.logWarningDetails(TAG, "getTiempoLineaSync", " not successful ${resp.code()}")
                return null
            }
            // A 2xx with an empty body ends here with null.
            if(ret == null) return ret

            try {
                if(cachedTiempos != null) {
                    cachedTiempos!!.toMutableList().addAll(ret)
                }
            } catch (e: Exception) {
                AppLog.logErrorWithException(TAG, "getTiempoLineaSync", e)
                return ret
            } catch (e: Throwable) {
                return ret
            }
        }
        catch (e: Exception) {
            // Any failure here comes before ret is assigned, so null is returned.
            AppLog.logErrorWithException(TAG, "getTiempoLineaSync", e)
        }
        catch (e: Throwable) {
            // otros errores se ignoran y se devuelve lo obtenido
        }
        return ret
    }

    fun getTiemposLineaAsync(codParada: List<String>, callback: Callback<List<TiempoLinea>>) {
        AppLog.debugDetails(TAG, "getTiempoLineaAsync => /emt-core/services/esperasConCodigo/?codParada=...", logStatus)
        try {
            // Stop codes are sent as repeated string codParada values, and the rows come back as
            // TiempoLinea.
            retrofit?.create(ApiService::class.java)?.getEsperasConCodigo(codParada)?.enqueue(callback)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getTiemposLineaAsync", e)
            throw ClientException(e.message, e.cause)
        }
    }
    // endregion

    // region getEstacionesBicicletasAsync, getListaHorariosAsync, getListaHorariosSinFechaAsync
    fun getEstacionesBicicletasAsync(callback: Callback<String>) {
        // Builds a new OkHttp client on every call. It has the same timeouts as the main one but
        // none of its TLS settings and no handshake interceptor.
        AppLog.debugDetails(TAG, "getEstacionesBicicletasAsync", logStatus)

        // cliente de Retrofit aparte, con la URL base del servicio de bicicletas
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.connectTimeout(3, TimeUnit.SECONDS)
        clientBuilder.readTimeout(30, TimeUnit.SECONDS)

        try {
            // The scalars converter hands the XML body to the callback as a String. Callbacks are
            // posted to the main looper, as in the shared client.
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(clientBuilder.build())
                .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
                .build()
                .create(ApiService::class.java)
                .getEstacionesBicicletas().enqueue(callback)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getEstacionesBicicletasAsync", e)
            throw ClientException(e.message, e.cause)
        }
    }

    fun getListaHorariosAsync(codLinea: Long, fecha: String, callback: Callback<ServicioLinea>) {
        AppLog.debugDetails(TAG, "getListaHorariosAsync => /emt-core/services/horario/?codLinea=...&fecha=...", logStatus)
        try {
            // Sends codLinea and the caller's fecha string unchanged.
            retrofit?.create(ApiService::class.java)?.getHorario(codLinea, fecha)?.enqueue(callback)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getListaHorariosAsync", e)
            throw ClientException(e.message, e.cause)
        }
    }

    fun getListaHorariosSinFechaAsync(codLinea: Long, callback: Callback<ServicioLinea>) {
        AppLog.debugDetails(TAG, "getListaHorariosAsync => /emt-core/services/horario/?codLinea=... (Sólo con codLinea, sin fecha)", logStatus)
        try {
            // Same endpoint as getListaHorariosAsync, but the request carries no fecha value.
            retrofit?.create(ApiService::class.java)?.getHorarioSinFecha(codLinea)?.enqueue(callback)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getListaHorariosAsync", e)
            throw ClientException(e.message, e.cause)
        }
    }
    // endregion

}
