/*
 * Broadcast receiver that accepts any context and intent, including null ones, and takes no action
 * when a broadcast arrives.
 */
package es.beldevo.emt.user.backup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BackupStartReceiver : BroadcastReceiver() {

    companion object {
        private val TAG = BackupStartReceiver::class.java.simpleName
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // DO NOTHING
    }
}
