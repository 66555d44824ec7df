/*
 * Fetches the device's HMS push token on a background thread, saves it in preferences and
 * registers it with the backend through EmtCoreClient. When the backend answers 200, the device
 * subscribes to the "emtANDROID" topic. The single shared instance keeps the context from the
 * latest requestToken call, and the response callback reads that context later.
 */
package app.push.huawei

import android.content.Context
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException
import com.huawei.hms.push.HmsMessaging
import es.beldevo.emt.model.FirebaseMobileId
import app.core.AppLog
import app.core.PreferencesStore
import app.connection.ServiceAvailability
import app.net.EmtCoreClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Servicio encargado de obtener el token del canal de HMS del usuario y asociarlo con el del API propio
 */
class HuaweiInstanceIdService private constructor() {
    /**
     * Set by requestToken before the thread starts, so the callback always finds it initialised
     * and uses the context of the most recent call.
     */
    lateinit var context: Context

    private val callback = object: Callback<FirebaseMobileId> {
        override fun onResponse(call: Call<FirebaseMobileId>, response: Response<FirebaseMobileId>) {
            // Only an exact 200 leads to the topic subscription; any other code is dropped without
            // a log entry.
            if (response.code() == 200) {
                val instance = HmsMessaging.getInstance(context)
                instance.subscribe("emtANDROID")
            }
        }

        override fun onFailure(call: Call<FirebaseMobileId>, t: Throwable) {
            AppLog.logError(TAG, "CallBack.onFailure", "Error: " + t.message)
        }

    }

    companion object {
        private val TAG = HuaweiInstanceIdService::class.java.simpleName
        val instance = HuaweiInstanceIdService()

        fun getTag() = TAG
    }

    /**
     * Obtiene el token del canal de HMS asociado al usuario
     */
    fun requestToken(context: Context) {
        this.context = context
        // The token call blocks, so it runs off the caller's thread, and each call starts a new
        // thread.
        TokenRetrievalThread(context, this).start()
    }

    private class TokenRetrievalThread(private val context: Context, private val service: HuaweiInstanceIdService): Thread() {
        override fun run() {
            try {
                val appId = ServiceAvailability.version
                val token = HmsInstanceId.getInstance(context).getToken(appId, "HCM")
                AppLog.debugDetails(TAG, "getTokenFirstTime", "Token: $token")
                // A null token is not stored: the preference cannot hold null.
                if (token != null) PreferencesStore.getInstance(context).firebaseId = token

                // Se notifica el nuevo token
                if (token != null) {
                    val mobileIdParams = EmtCoreClient(context)
                    mobileIdParams.sendRegistrationToServerAsync(token, "android_hms", null, true, service.callback)
                }

            } catch (e: ApiException) {
                // Only ApiException is caught here; when it is thrown, nothing is stored or sent.
                AppLog.logWarningDetails(TAG, "getTokenFirstTime", "getInstanceID ha fallado ${e.message}")
            }
        }
    }
}
