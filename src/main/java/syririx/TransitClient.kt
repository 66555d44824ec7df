/*
 * Wraps three GET endpoints of one remote service behind a lazily created singleton and turns each
 * synchronous HTTP call into either its parsed body or a CodedException. A single Retrofit
 * instance is built in init and shared by the three fetch methods. Each fetch method creates the
 * API proxy, blocks on execute() and then maps the outcome the same way. HTTP 400, 404, 500 and
 * 503 become CodedException with that status, and any other non-2xx status becomes 1000.
 * ConnectException becomes 1001, any other IOException becomes 1002, and any other exception
 * becomes 1003 unless it already is a CodedException.
 */
package syririx

import app.core.AppLog
import app.core.CodedException
import app.model.CofradiaLocation
import app.model.Credentials
import app.model.MonitoringConfig
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit

/**
 * The private constructor means the only way to get an instance is getInstance().
 */
class TransitClient private constructor() {

    companion object{
        private val TAG = TransitClient::class.java.name

        /**
         * Stays null until the first getInstance() call and is only ever assigned a non-null value
         * after that.
         */
        private var instance: TransitClient? = null

        /**
         * Devolver singleton TransitClient
         */
        @Synchronized
        fun getInstance(): TransitClient? {
            // @Synchronized on the companion method stops two threads from both seeing null and
            // building two clients; callers still have to handle the nullable return type.
            if (instance == null) {
                instance = TransitClient()
            }
            return instance
        }
    }


    /**
     * The first two paths start with "/", so Retrofit resolves them from the host root and drops
     * any path in the base URL. getDailyKey has no leading slash, so its path is appended to the
     * base URL's path instead.
     */
    internal interface SemanaSantaApi {
        //Devuelve la lista de localizaciones de los tronos
        @GET("/emt-core/services/localizacionTronos/") fun getTronos(): Call<List<CofradiaLocation>>

        //Devuelve un objeto MonitoringConfig
        @GET("/emt-core/services/datosSemanaSanta/?hashCode=0")
        fun getHolyWeekData(): Call<MonitoringConfig>

        //Devuelve la clave del dia
        @GET("emt-core/services/aaagtniaaSnlangaamnMeSi/")
        fun getDailyKey(@Query("fec") fecha: String): Call<Credentials>
    }

    /**
     * Built once in init and reused by every fetch call; only the API proxy is recreated on each
     * call.
     */
    private val retrofit: Retrofit

    /**
     * Constructor de la clase
     */
    init {
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
        // Only model fields marked @Expose are read from or written to JSON, and other fields keep
        // their defaults. Lenient parsing also accepts JSON that strict mode would reject.
        val gson: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().setLenient().create()
        // The "emt.server" system property overrides the default host. If its path does not end in
        // "/", Retrofit's baseUrl throws and the first getInstance() fails.
        retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("emt.server") ?: "https://www.transit.example")
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(builder.build())
            .build()
    }

    /**
     * Fetches the monitoring configuration and logs its activation data and info URL before
     * returning it. Unlike the other two fetch methods, the result is non-null.
     */
    @Throws(CodedException::class)
    fun fetchInfoTronos(): MonitoringConfig {
        // Left unassigned here because only the success branch assigns it and every other branch
        // throws, so the compiler sees it as definitely set after the try.
        var monitoringConfig: MonitoringConfig?
        AppLog.debugDetails(
            TAG, "executeWSInfoTronos",
            "comunicando con la ACME."
        )
        try {
            // execute() blocks the calling thread until the response arrives or the connection
            // fails.
            val response: Response<MonitoringConfig?> =
                retrofit.create(SemanaSantaApi::class.java).getHolyWeekData().execute()
            // isSuccessful covers every status from 200 to 299. A successful response with no body
            // leaves monitoringConfig null.
            if (response.isSuccessful) {
                monitoringConfig = response.body()
            } else if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) { //503
                AppLog.logWarningDetails(
                    TAG,
                    "executeWSInfoTronos",
                    "no se ha podido obtener infoTronos, se devuelve excepcion"
                )
                throw CodedException(503)
            } else if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) { //500
                AppLog.logWarningDetails(
                    TAG,
                    "executeWSInfoTronos",
                    "no se ha podido obtener infoTronos, se devuelve excepcion"
                )
                throw CodedException(500)
            } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) { //404
                AppLog.logWarningDetails(
                    TAG,
                    "executeWSInfoTronos",
                    "no se ha podido obtener infoTronos, se devuelve excepcion"
                )
                throw CodedException(404)
            } else if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) { //400
                AppLog.logWarningDetails(
                    TAG,
                    "executeWSInfoTronos",
                    "no se ha podido obtener infoTronos, se devuelve excepcion"
                )
                throw CodedException(400)
            } else {
                AppLog.logWarningDetails(
                    TAG,
                    "executeWSInfoTronos",
                    "no se ha podido obtener infoTronos, se devuelve excepcion"
                )
                throw CodedException(1000)
            }
        } catch (connectException: ConnectException) {
            AppLog
                .logErrorWithException(TAG, "executeWSInfoTronos", connectException)
            throw CodedException(1001)
        } catch (ioException: IOException) {
            AppLog
                .logErrorWithException(TAG, "executeWSInfoTronos", ioException)
            throw CodedException(1002)
        } catch (exception: Exception) {
            AppLog
                .logErrorWithException(TAG, "executeWSInfoTronos", exception)
            throw exception as? CodedException ?: CodedException(1003)
        }
        // These lines run outside the try. A null body, activationPeriod or from therefore
        // surfaces as a NullPointerException rather than a CodedException.
        AppLog.infoDetails(
            TAG, "executeWSInfoTronos", "Periodo Activacion: " +
                    monitoringConfig!!.activationPeriod!!.from!!
        )
        AppLog.infoDetails(
            TAG, "executeWSInfoTronos", "Periodo Monitorizacion: " +
                    monitoringConfig.activationPeriod!!.from!!
        )
        AppLog.infoDetails(TAG, "infoTronos", " url : " + monitoringConfig.infoUrl)
        // monitoringConfig was smart-cast to non-null by the !! above, which is what lets it be
        // returned as MonitoringConfig.
        return monitoringConfig
    }

    /**
     * Fetches the list of CofradiaLocation. It returns null when a successful response has no
     * body, so callers must check for null as well as catching CodedException.
     */
    @Throws(CodedException::class)
    fun fetchCruzGuia(): List<CofradiaLocation>? {
        val cofradiaLocations: List<CofradiaLocation>?
        AppLog.debugDetails(
            TAG,
            "executeWSCruzGuia",
            "comunicando con la ACME."
        )
        try {
            val response: Response<List<CofradiaLocation>> =
                retrofit.create(SemanaSantaApi::class.java).getTronos().execute()
            if (response.isSuccessful) {
                // This is the only assignment, so cofradiaLocations is definitely set whenever
                // control reaches the return.
                cofradiaLocations = response.body()
            } else if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) { //503
                AppLog.logWarningDetails(
                    TAG, "executeWSCruzGuia",
                    "no se ha podido obtener cruzGuia, se devuelve excepcion"
                )
                throw CodedException(503)
            } else if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) { //500
                AppLog.logWarningDetails(
                    TAG, "executeWSCruzGuia",
                    "no se ha podido obtener cruzGuia, se devuelve excepcion"
                )
                throw CodedException(500)
            } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) { //404
                AppLog.logWarningDetails(
                    TAG, "executeWSCruzGuia",
                    "no se ha podido obtener cruzGuia, se devuelve excepcion"
                )
                throw CodedException(404)
            } else if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) { //400
                AppLog.logWarningDetails(
                    TAG, "executeWSCruzGuia",
                    "no se ha podido obtener cruzGuia, se devuelve excepcion"
                )
                throw CodedException(400)
            } else {
                AppLog.logWarningDetails(
                    TAG, "executeWSCruzGuia",
                    "no se ha podido obtener cruzGuia, se devuelve excepcion"
                )
                throw CodedException(1000)
            }
        } catch (connectException: ConnectException) {
            AppLog
                .logErrorWithException(TAG, "executeWSCruzGuia", connectException)
            throw CodedException(1001)
        } catch (ioException: IOException) {
            AppLog
                .logErrorWithException(TAG, "executeWSCruzGuia", ioException)
            throw CodedException(1002)
        } catch (exception: Exception) {
            AppLog
                .logErrorWithException(TAG, "executeWSCruzGuia", exception)
            throw exception as? CodedException ?: CodedException(1003)
        }
        return cofradiaLocations
    }

    /**
     * Fetches Credentials for the date given in fecha, sent as the "fec" query parameter. The
     * format of fecha is not checked here.
     */
    @Throws(CodedException::class)
    fun fetchDailyKey(fecha: String): Credentials? {
        val credentials: Credentials?
        AppLog.debugDetails(
            TAG,
            "executeWSClaveInfoTrono",
            "comunicando con la ACME."
        )
        try {
            val response: Response<Credentials?> =
                retrofit.create(SemanaSantaApi::class.java).getDailyKey(fecha).execute()
            if (response.isSuccessful) {
                // This may be null if the successful response has no body.
                credentials = response.body()
            } else if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) { //503
                AppLog.logWarningDetails(
                    TAG, "executeWSClaveInfoTrono",
                    "no se ha podido obtener la clave del día, se devuelve excepcion\""
                )
                throw CodedException(503)
            } else if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) { //500
                AppLog.logWarningDetails(
                    TAG, "executeWSClaveInfoTrono",
                    "no se ha podido obtener la clave del día, se devuelve excepcion\""
                )
                throw CodedException(500)
            } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) { //404
                AppLog.logWarningDetails(
                    TAG, "executeWSClaveInfoTrono",
                    "no se ha podido obtener la clave del día, se devuelve excepcion\""
                )
                throw CodedException(404)
            } else if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) { //400
                AppLog.logWarningDetails(
                    TAG, "executeWSClaveInfoTrono",
                    "no se ha podido obtener la clave del día, se devuelve excepcion\""
                )
                throw CodedException(400)
            } else {
                AppLog.logWarningDetails(
                    TAG, "executeWSClaveInfoTrono",
                    "no se ha podido obtener la clave del día, se devuelve excepcion\""
                )
                throw CodedException(1000)
            }
        } catch (connectException: ConnectException) {
            AppLog
                .logErrorWithException(TAG, "executeWSClaveInfoTrono", connectException)
            throw CodedException(1001)
        } catch (ioException: IOException) {
            AppLog
                .logErrorWithException(TAG, "executeWSClaveInfoTrono", ioException)
            throw CodedException(1002)
        } catch (exception: Exception) {
            AppLog
                .logErrorWithException(TAG, "executeWSClaveInfoTrono", exception)
            throw exception as? CodedException ?: CodedException(1003)
        }
        return credentials
    }
}
