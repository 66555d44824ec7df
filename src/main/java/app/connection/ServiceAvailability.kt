package app.connection

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.analytics.HiAnalytics
import com.huawei.hms.analytics.HiAnalyticsTools
import com.huawei.hms.api.HuaweiApiAvailability

class ServiceAvailability {
    companion object {
        val version = "000000000"

        // Global static vars that flag which services are available
        private var hmsAvailable = false
        /**
         * Both flags stay false until init runs. Anything checking availability earlier sees
         * neither service.
         */
        private var gmsAvailable = false

        // Check for availability and initializes the services. This method should be called once
        // at the first activity created
        fun init(context: Context) {
            // Check whether each services are available
            setGmsAvailable(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
            // Both flags can end up true, and ApiClientWrapper.Builder then picks GMS.
            setHmsAvailable(HuaweiApiAvailability.getInstance().isHuaweiMobileNoticeAvailable(context) == com.huawei.hms.api.ConnectionResult.SUCCESS)

            // Set analytics
            if (isHmsAvailable()) {
                // Analytics and its logging are switched on only on devices where HMS is
                // available.
                HiAnalyticsTools.enableLog()
                HiAnalytics.getInstance(context).setAnalyticsEnabled(true)
            }
        }

        // Returns true if the device has HMS
        fun isHmsAvailable(): Boolean {
            return hmsAvailable
        }

        // Returns true if the device has GMS
        fun isGmsAvailable(): Boolean {
            return gmsAvailable
        }

        // Self-explained setters
        fun setHmsAvailable(available: Boolean) {
            // The setters overwrite whatever init detected.
            hmsAvailable = available
        }

        fun setGmsAvailable(available: Boolean) {
            gmsAvailable = available
        }
    }
}
