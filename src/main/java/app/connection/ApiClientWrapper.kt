/*
 * Hides whether the device uses Google Play services or Huawei Mobile Services behind one
 * connection client. The Builder reads the flags set by ServiceAvailability.init and creates only
 * the matching platform builder. It also adapts the caller's ConnectionCallbacks and
 * FailureCallbacks to that platform's listener types. build then yields a wrapper holding one
 * client, and connect, disconnect and isConnected forward to whichever client is present.
 * ServiceAvailability.init must run before a Builder is made, since both flags start false.
 */
package app.connection

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.internal.service.Common
import com.huawei.hms.api.HuaweiApiClient

// Wrapper class that can memorize either a GMS's or a HMS's apiclient
class ApiClientWrapper private constructor(private val googleClient: GoogleApiClient?, private val huaweiClient: HuaweiApiClient?) {

    class Builder(context: Context) {
        private var googleBuilder: GoogleApiClient.Builder? = null
        private var huaweiBuilder: HuaweiApiClient.Builder? = null
        
        init {
            // The when takes the first match, so a device with both services gets only the GMS
            // builder, and with neither service both builders stay null.
            when {
                ServiceAvailability.isGmsAvailable() -> googleBuilder = GoogleApiClient.Builder(context)
                ServiceAvailability.isHmsAvailable() -> huaweiBuilder = HuaweiApiClient.Builder(context)
            }
        }

        fun addConnectionCallbacks(callbacks: ConnectionCallbacks): Builder {
            // GMS callbacks
            val googleCallbacks = object: GoogleApiClient.ConnectionCallbacks {
                override fun onConnected(bundle: Bundle?) = callbacks.onConnected(bundle)
                override fun onConnectionSuspended(reason: Int) = callbacks.onConnectionSuspended(reason)
            }
            // HMS callbacks
            val huaweiCallbacks = object: HuaweiApiClient.ConnectionCallbacks {
                // HMS reports a connection without a bundle, so the shared callback receives null
                // here.
                override fun onConnected() = callbacks.onConnected(null)
                override fun onConnectionSuspended(reason: Int) = callbacks.onConnectionSuspended(reason)
            }
            // Register on whichever builder exists
            googleBuilder?.addConnectionCallbacks(googleCallbacks)
            huaweiBuilder?.addConnectionCallbacks(huaweiCallbacks)
            // Return builder wrapper
            return this
        }

        fun addFailureListener(callbacks: FailureCallbacks): Builder {
            // GMS listener
            val googleListener = object: GoogleApiClient.OnConnectionFailedListener {
                // Exactly one of the two result arguments is non-null, which tells the listener
                // which platform failed.
                override fun onConnectionFailed(googleResult: ConnectionResult) = callbacks.onConnectionFailed(googleResult, null)
            }
            // HMS listener
            val huaweiListener = object: HuaweiApiClient.OnConnectionFailedListener {
                override fun onConnectionFailed(huaweiResult: com.huawei.hms.api.ConnectionResult?) = callbacks.onConnectionFailed(null, huaweiResult)
            }
            // Register on whichever builder exists
            googleBuilder?.addOnConnectionFailedListener(googleListener)
            huaweiBuilder?.addOnConnectionFailedListener(huaweiListener)
            // Return builder wrapper
            return this
        }

        fun build(): ApiClientWrapper {
            // If neither builder exists, client is never assigned and reading it throws
            // UninitializedPropertyAccessException, so build needs one of the services to have
            // been found.
            lateinit var client: ApiClientWrapper
            // Build GMS
            googleBuilder?.apply {
                // Common.API is added before building because a GoogleApiClient builder needs at
                // least one API registered.
                addApi(Common.API)
                client = ApiClientWrapper(build(), null)
            }
            // Build HMS
            huaweiBuilder?.apply {
                client = ApiClientWrapper(null, build())
            }
            // Return wrapper
            return client
        }
    }

    private var activity: Activity? = null

    fun connect() {
        // Connect each client
        googleClient?.connect()
        huaweiClient?.connect(activity)
    }

    fun disconnect() {
        // Disconnect each client
        googleClient?.disconnect()
        huaweiClient?.disconnect()
    }

    val isConnected: Boolean? get() {
        // GMS is checked first; when there is no client the getter returns false, never null.
        googleClient?.let {
            // Return GMS
            return it.isConnected
        }
        huaweiClient?.let {
            // Return HMS
            return it.isConnected
        }
        // No client
        return false
    }

    // Interfaces that model GMS and HMS callbacks
    interface ConnectionCallbacks {
        fun onConnected(bundle: Bundle?)
        fun onConnectionSuspended(reason: Int)
    }

    interface FailureCallbacks {
        fun onConnectionFailed(gmsResult: ConnectionResult?, hmsResult: com.huawei.hms.api.ConnectionResult?)
    }
}
