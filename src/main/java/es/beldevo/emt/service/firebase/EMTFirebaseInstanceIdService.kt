/*
 * Registers this device's push token with the backend through EmtCoreClient and reacts to the
 * backend's answer. fetchToken reads the current Firebase instance token, saves it as the stored
 * firebaseId and sends it with the flag set to true and no second token. onNewToken and
 * updateLastAccess send only when a stored firebaseId exists, passing it together with the given
 * token and the flag set to false. Every request reports to one shared TokenCallback, which
 * subscribes to the emtANDROID topic on a 200 reply and deletes the instance ID on any other reply
 * or failure.
 */
package es.beldevo.emt.service.firebase

import android.content.Context
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Call
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import app.core.AppLog
import app.core.PreferencesStore
import es.beldevo.emt.model.FirebaseMobileId
import java.io.IOException
import app.net.EmtCoreClient

class EMTFirebaseInstanceIdService: FirebaseMessagingService() {

    private val tokenCallback: Callback<FirebaseMobileId> = TokenCallback()

    override fun onNewToken(token: String) {
        AppLog.debugDetails(TAG, "onNewToken", "Token: " + token)

        // A missing or empty stored id means fetchToken has not yet saved a token, so the
        // refreshed token is not sent.
        val tokenAPI = PreferencesStore.getInstance(this).firebaseId ?: ""
        if (tokenAPI.isNotEmpty()) {
            val emtService =
                EmtCoreClient(
                    this
                )
            emtService.sendRegistrationToServerAsync(
                tokenAPI,
                "android",
                token,
                false,
                tokenCallback
            )
        }
    }

    /**
     * Called on the companion instance, which is never attached as a service: the caller's
     * context reaches the preferences and the client.
     */
    fun fetchToken(context: Context) {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                AppLog.logWarningDetails(TAG, "getTokenFirstTime", "getInstanceID ha fallado " + task.exception?.message)
                return@addOnCompleteListener
            }

            val token = task.result?.token
            AppLog.debugDetails(TAG, "getTokenFirstTime", "Token: " + token)

            // The token is stored even when null, which clears the saved id and makes onNewToken
            // and updateLastAccess skip their sends.
            PreferencesStore.getInstance(context).firebaseId = token

            if (token != null) {
                val emtService = EmtCoreClient(context)
                emtService.sendRegistrationToServerAsync(
                    token,
                    "android",
                    null,
                    true,
                    tokenCallback
                )
            }
        }
    }

    fun updateLastAccess(context: Context, token: String) {
        AppLog.debugDetails(TAG, "updateUltimoAcceso", "Token: " + token)

        val tokenAPI = PreferencesStore.getInstance(context).firebaseId ?: ""
        if (tokenAPI.isNotEmpty()) {
            val emtService =
                EmtCoreClient(
                    context
                )
            emtService.sendRegistrationToServerAsync(
                tokenAPI,
                "android",
                token,
                false,
                tokenCallback
            )
        }
    }

    class TokenCallback : Callback<FirebaseMobileId> {
        override fun onFailure(call: Call<FirebaseMobileId>, t: Throwable) {
            AppLog.logError(
                TAG, "CallBack.onFailure",
                "Error: ${t.message}"
            )

            try {
                // Deleting the instance ID discards the current token; an IOException here is
                // ignored.
                FirebaseInstanceId.getInstance().deleteInstanceId()
            } catch (e1: IOException) {
            }
        }

        override fun onResponse(
            call: Call<FirebaseMobileId>,
            response: Response<FirebaseMobileId>
        ) {
            // Only status 200 counts as success; a 201 or 204 reply, for example, still deletes
            // the instance ID.
            if (response.code() == 200) {
                FirebaseMessaging.getInstance().subscribeToTopic("emtANDROID")
            } else {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId()
                } catch (e1: IOException) {
                }
            }
        }
    }

    companion object {
        val TAG = EMTFirebaseInstanceIdService::class.java.simpleName

        /**
         * This plain instance is created outside the service lifecycle, so it has no context of
         * its own and its methods take one as a parameter.
         */
        val instance = EMTFirebaseInstanceIdService()
    }
}
