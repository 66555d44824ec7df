package app.nfc

import app.errors3.ServerException
import booking.model.BlockRequest
import booking.model.BlockSaveResponse
import booking.model.Compensation
import booking.model.FullStatusResponse
import booking.model.OptionsResponse
import booking.model.PaymentRequest
import booking.model.ResultRequest
import booking.model.SaveBlocksResponse
import booking.model.SaveResponse
import booking.model.StateRequest
import booking.model.StatusOnlyResponse
import booking.model.TextRequest
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import app.core.AppLog
import java.io.IOException
import java.net.ConnectException

/**
 * Cliente REST para web services de NFC utilizando Retrofit y el
 * patron singleton.
 */
class RetrofitNfcClient private constructor() {

    companion object {
        private const val TAG = "NFCRetrofitClient"

        /**
         * Singleton con el cliente REST.
         */
        private var instance: RetrofitNfcClient? = null

        /**
         * Accede al cliente REST a través de un singleton
         * sincronizado para evitar problemas de acceso desde
         * distintos hilos.
         */
        @Synchronized
        fun getInstance(): RetrofitNfcClient? {
            if (instance == null)
                setInstance(RetrofitNfcClient())
            return instance
        }

        /*
         * Fija el singleton con el cliente REST.
         */
        private fun setInstance(newInstance: RetrofitNfcClient?) {
            this.instance = newInstance
        }
    }

    /**
     * Define la propia interface REST como la conexion con la web, que debe
     * publicar los metodos REST como seran invocados desde nuestra App.
     */
    interface NfcService {
        // Peticion de claves de acceso.
        @GET("/RESTNfcExternal/resources/NFCExternal/request")
        fun request(@Query("id")  id: String?,
                    @Query("uid") uid: Long?,
                    @Query("version") version: String?,
                    @Query("model") model: String?,
                    @Query("so") so: String?,
                    @Query("lang") lang: String?): Call<OptionsResponse>
        // Consulta
        @POST("/RESTNfcExternal/resources/NFCExternal/consult")
        fun consult(@Body product: BlockRequest): Call<FullStatusResponse>
        // Bloqueo.
        @POST("/RESTNfcExternal/resources/NFCExternal/block")
        fun block(@Body product: Compensation): Call<BlockSaveResponse>
        // Resultado de la carga.
        @POST("/RESTNfcExternal/resources/NFCExternal/result")
        fun resultLoad(@Body product: StateRequest): Call<SaveBlocksResponse>
        // Pago.
        @POST("/RESTNfcExternal/resources/NFCExternal/payment")
        fun payment(@Body product: PaymentRequest): Call<SaveResponse>
        // Desbloqueo.
        @POST("/RESTNfcExternal/resources/NFCExternal/unblock")
        fun unblock(@Body product: ResultRequest): Call<StatusOnlyResponse>
    }

    /**
     * Acceso REST a partir del cual se crea el servicio en cada llamada.
     */
    private val retrofit: Retrofit

    /**
     * Constructor del cliente REST.
     */
    init {

        // Se crea el OK HTTP para la comunicación con NFC.
        val okClient = OkHttpClient.Builder()

        // Construye el acceso REST.
        retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("emt.server") ?: "https://203.0.113.10:6060")
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .client(okClient.build())
                .build()
    }

    /************************************************************************/
    /*
     * Llamadas REST/JSON de NFC.
     */
    // ------------------------------------------------------------------- //
    /**
     * Solicitar acceso al uso de la tarjeta por NFC y devuelve las claves
     * de acceso para leer y escribir en sus bloques de datos.
     * Debe ser llamado desde un hilo de ejecucion distinto al principal.
     */
    @Throws(ServerException::class)
    fun requestKeys(requestOptions: TextRequest?): OptionsResponse? {
        val appLog = AppLog
        var response: OptionsResponse? = null
        appLog.debugDetails(TAG, "executeWSKeys", "comunicando con la ACME.")
        if (requestOptions != null) {
            try {
                //Si el parametro requestOptions no viene nulo se llama a la llamada request del servicio con todos los parametros necesarios
                var serviceResponse: Response<OptionsResponse> = this.retrofit.create(NfcService::class.java)
                    .request(
                        requestOptions.textOne,
                        requestOptions.uid,
                        requestOptions.textTwo,
                        requestOptions.textThree,
                        requestOptions.textFour,
                        requestOptions.lang
                    )
                    .execute()

                //a variable response de esta funcion se le asigna el cuerpo del response
                if (serviceResponse.isSuccessful()) {
                    response = serviceResponse.body()!!
                    appLog.debugDetails(TAG, "executeWSKeys", "recibido responseKeys con result" + response!!.getResult())
                    appLog.debugDetails(TAG, "executeWSKeys", "recibido responseKeys con mssg" + response.getMssg())
                } else {
                    val code: Int = serviceResponse.code()
                    //Manejo de errores
                    val errorCode = when (code) {
                        400 -> 11400
                        404 -> 11404
                        500 -> 11500
                        503 -> 11503
                        else -> 11600
                    }
                    appLog.logError(
                        TAG,
                        "executeWSKeys",
                        "no se ha podido obtener el responseKeys, se devuelve excepcion"
                    )
                    throw ServerException(errorCode)
                }
            } catch (ex: ServerException) {
                AppLog.logErrorWithException(TAG, "executeWSKeys", ex)
                throw ex
            } catch (ex: ConnectException) {
                AppLog.logErrorWithException(TAG, "executeWSKeys", ex)
                throw ServerException(10000)
            } catch (ex: IOException) {
                AppLog.logErrorWithException(TAG, "executeWSKeys", ex)
                throw ServerException(10010)
            } catch (ex: Exception) {
                AppLog.logErrorWithException(TAG, "executeWSKeys", ex)
                throw ServerException(11020)
            }
        }
        return response
    }
    // ------------------------------------------------------------------- //
    /**
     * Realizar consulta de los datos de la tarjeta.
     * Debe ser llamado desde un hilo de ejecucion distinto al principal.
     */
    @Throws(ServerException::class)
    fun consult(requestState: BlockRequest?): FullStatusResponse? {
        val appLog = AppLog
        var response: FullStatusResponse? = null
        appLog.debugDetails(TAG, "executeWSRequest", "comunicando con la ACME.")
        if (requestState != null) {
            try {
                //Si el parametro requestState no viene nulo se llama a la llamada consult pasandole como parametro requestState
                var serviceResponse: Response<FullStatusResponse> = this.retrofit.create(NfcService::class.java)
                    .consult(requestState)
                    .execute()

                //a variable response de esta funcion se le asigna el cuerpo del response
                if (serviceResponse.isSuccessful()) {
                    response = serviceResponse.body()
                    appLog.debugDetails(TAG, "executeWSRequest", "recibido responseContactless con result" + response!!.getResult())
                    appLog.debugDetails(TAG, "executeWSRequest", "recibido responseContactless con result" + response.getMssg())
                } else {
                    val code: Int = serviceResponse.code()
                    //Manejo de errores
                    val errorCode = when (code) {
                        400 -> 10400
                        404 -> 10404
                        500 -> 10500
                        503 -> 10503
                        else -> 10600
                    }
                    appLog.logError(
                        TAG,
                        "executeWSRequest",
                        "no se ha podido obtener el responseContactless, se devuelve excepcion"
                    )
                    throw ServerException(errorCode)
                }
            } catch (ex: ServerException) {
                AppLog.logErrorWithException(TAG, "executeWSRequest", ex)
                throw ex
            } catch (ex: ConnectException) {
                AppLog.logErrorWithException(TAG, "executeWSRequest", ex)
                throw ServerException(10000)
            } catch (ex: IOException) {
                AppLog.logErrorWithException(TAG, "executeWSRequest", ex)
                throw ServerException(10010)
            } catch (ex: Exception) {
                AppLog.logErrorWithException(TAG, "executeWSRequest", ex)
                throw ServerException(10020)
            }
        }
        return response
    }
    // ------------------------------------------------------------------- //
    /**
     * Bloquear la tarjeta.
     */
    @Throws(ServerException::class)
    fun blockCard(requestBlock: Compensation?): BlockSaveResponse? {
        val appLog = AppLog
        var response: BlockSaveResponse? = null
        appLog.debugDetails(TAG, "executeWSBlock", "comunicando con la ACME.")
        if (requestBlock != null) {
            try {
                //Si el parametro requestBlock no es nulo se llama a la llamada bloqueo del servicio y se guarda en serviceResponse
                var serviceResponse: Response<BlockSaveResponse> = this.retrofit.create(NfcService::class.java)
                    .block(requestBlock)
                    .execute()

                //a variable response de esta funcion se le asigna el cuerpo del response
                if (serviceResponse.isSuccessful()) {
                    response = serviceResponse.body()
                    appLog.debugDetails(TAG, "executeWSBlock", "recibido responseBlock con result" + response!!.getResult())
                    appLog.debugDetails(TAG, "executeWSBlock", "recibido responseBlock con result" + response.getMssg())
                } else {
                    val code: Int = serviceResponse.code()
                    //Manejo de errores
                    val errorCode = when (code) {
                        400 -> 12400
                        404 -> 12404
                        500 -> 12500
                        503 -> 12503
                        else -> 12600
                    }
                    appLog.logError(
                        TAG,
                        "executeWSBlock",
                        "no se ha podido obtener el responseBlock, se devuelve excepcion"
                    )
                    throw ServerException(errorCode)
                }
            } catch (ex: ServerException) {
                AppLog.logErrorWithException(TAG, "executeWSBlock", ex)
                throw ex
            } catch (ex: ConnectException) {
                AppLog.logErrorWithException(TAG, "executeWSBlock", ex)
                throw ServerException(10000)
            } catch (ex: IOException) {
                AppLog.logErrorWithException(TAG, "executeWSBlock", ex)
                throw ServerException(10010)
            } catch (ex: Exception) {
                AppLog.logErrorWithException(TAG, "executeWSBlock", ex)
                throw ServerException(12020)
            }
        }
        return response
    }
    // ------------------------------------------------------------------- //
    /**
     * Comunica el resultado de la carga.
     * Debe ser llamado desde un hilo de ejecucion distinto al principal.
     */
    @Throws(ServerException::class)
    fun resultLoad(requestState: StateRequest?): SaveBlocksResponse? {
        val appLog = AppLog
        var response: SaveBlocksResponse? = null
        appLog.debugDetails(TAG, "executeWSResultLoad", "comunicando con la ACME.")
        if (requestState != null) {
            try {
                //Si el parametro requestState no es nulo se llama a la llamada result con el parametro requestState
                var serviceResponse: Response<SaveBlocksResponse> = this.retrofit.create(NfcService::class.java)
                    .resultLoad(requestState)
                    .execute()

                //a variable response de esta funcion se le asigna el cuerpo del response
                if (serviceResponse.isSuccessful) {
                    response = serviceResponse.body()
                    appLog.debugDetails(TAG, "executeWSResultLoad", "recibido responseResultLoad con result" + response!!.getResult())
                    appLog.debugDetails(TAG, "executeWSResultLoad", "recibido responseResultLoad con result" + response.getMssg())
                } else {
                    val code: Int = serviceResponse.code()
                    //Manejo de errores
                    val errorCode = when (code) {
                        400 -> 14400
                        404 -> 14404
                        500 -> 14500
                        503 -> 14503
                        else -> 14600
                    }

                    appLog.logError(
                        TAG,
                        "executeWSResultLoad",
                        "no se ha podido obtener el responseResultLoad, se devuelve excepcion"
                    )
                    throw ServerException(errorCode)
                }
            } catch (ex: ServerException) {
                AppLog.logErrorWithException(TAG, "executeWSResultLoad", ex)
                throw ex
            } catch (ex: ConnectException) {
                AppLog.logErrorWithException(TAG, "executeWSResultLoad", ex)
                throw ServerException(10000)
            } catch (ex: IOException) {
                AppLog.logErrorWithException(TAG, "executeWSResultLoad", ex)
                throw ServerException(10010)
            } catch (ex: Exception) {
                AppLog.logErrorWithException(TAG, "executeWSResultLoad", ex)
                throw ServerException(14020)
            }
        }
        return response
    }
    // ------------------------------------------------------------------- //
    /**
     * Envia la peticion de pago y devuelve la respuesta.
     */
    @Throws(ServerException::class)
    fun payment(requestRecharge: PaymentRequest?): SaveResponse? {
        val appLog = AppLog
        var response: SaveResponse? = null
        appLog.debugDetails(TAG, "executeWSPayment", "comunicando con la ACME.")
        if (requestRecharge != null) {
            try {
                //Si el parametro requestRecharge no es nulo se llama a la llamada payment con el parametro requestRecharge
                var serviceResponse: Response<SaveResponse> = this.retrofit.create(NfcService::class.java)
                    .payment(requestRecharge)
                    .execute()

                //a variable response de esta funcion se le asigna el cuerpo del response
                if (serviceResponse.isSuccessful()) {
                    response = serviceResponse.body()
                    appLog.debugDetails(TAG, "executeWSPayment", "recibido responsePayment con result" + response!!.getResult())
                    appLog.debugDetails(TAG, "executeWSPayment", "recibido responsePayment con result" + response.getMssg())
                } else {
                    val code: Int = serviceResponse.code()
                    //Manejo de errores
                    val errorCode = when (code) {
                        400 -> 13400
                        404 -> 13404
                        500 -> 13500
                        503 -> 13503
                        else -> 13600
                    }
                    appLog.logError(
                        TAG,
                        "executeWSPayment",
                        "no se ha podido obtener el responsePayment, se devuelve excepcion"
                    )
                    throw ServerException(errorCode)
                }
            } catch (ex: ServerException) {
                AppLog.logErrorWithException(TAG, "executeWSPayment", ex)
                throw ex
            } catch (ex: ConnectException) {
                AppLog.logErrorWithException(TAG, "executeWSPayment", ex)
                throw ServerException(10000)
            } catch (ex: IOException) {
                AppLog.logErrorWithException(TAG, "executeWSPayment", ex)
                throw ServerException(10010)
            } catch (ex: Exception) {
                AppLog.logErrorWithException(TAG, "executeWSPayment", ex)
                throw ServerException(13020)
            }
        }
        return response
    }
    // ------------------------------------------------------------------- //
    /**
     * Desbloquea una tarjeta.
     */
    @Throws(ServerException::class)
    fun unblockCard(requestUnblock: ResultRequest?): StatusOnlyResponse? {
        val appLog = AppLog
        var response: StatusOnlyResponse? = null
        appLog.debugDetails(TAG, "executeWSUnblock", "comunicando con la ACME.")
        if (requestUnblock != null) {
            try {
                //Si el parametro requestUnblock no es nulo se llama a la llamada unblock pasandole el requestUnblock
                var serviceResponse: Response<StatusOnlyResponse> = this.retrofit.create(NfcService::class.java)
                    .unblock(requestUnblock)
                    .execute()

                //a variable response de esta funcion se le asigna el cuerpo del response
                if (serviceResponse.isSuccessful) {
                    response = serviceResponse.body()
                    appLog.debugDetails(TAG, "executeWSUnblock", "recibido responseUnblock con result" + response!!.getResult())
                    appLog.debugDetails(TAG, "executeWSUnblock", "recibido responseUnblock con result" + response.getMssg())
                } else {
                    val code: Int = serviceResponse.code()
                    //Manejo de errores
                    val errorCode = when (code) {
                        400 -> 15400
                        404 -> 15404
                        500 -> 15500
                        503 -> 15503
                        else -> 15600
                    }
                    appLog.logError(
                        TAG,
                        "executeWSUnblock",
                        "no se ha podido obtener el responseUnblock, se devuelve excepcion"
                    )
                    throw ServerException(errorCode)
                }
            } catch (ex: ServerException) {
                AppLog.logErrorWithException(TAG, "executeWSUnblock", ex)
                throw ex
            } catch (ex: ConnectException) {
                AppLog.logErrorWithException(TAG, "executeWSUnblock", ex)
                throw ServerException(10000)
            } catch (ex: IOException) {
                AppLog.logErrorWithException(TAG, "executeWSUnblock", ex)
                throw ServerException(10010)
            } catch (ex: Exception) {
                AppLog.logErrorWithException(TAG, "executeWSUnblock", ex)
                throw ServerException(15020)
            }
        }
        return response
    }

}// ------------------------------------------------------------------- //
