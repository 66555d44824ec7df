/*
 * Dialog callback whose confirm opens the system location settings from the given activity; a null
 * activity makes confirm do nothing.
 */
package app.dialogs

import android.app.Activity
import android.content.Intent
import android.provider.Settings

class GpsSettingsCallback(activity: Activity?) : DialogCallback() {
    private val activity: Activity?

    init {
        this.activity = activity
    }

    override fun onConfirm() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        activity?.startActivity(intent)
    }
}
