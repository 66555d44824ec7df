/*
 * Handles a broadcast that carries an idTrono extra. Among the trono records that are seen and
 * notified, any whose id matches gets the current time in milliseconds as its fechaHora and has
 * its notified flag cleared, and the change is saved. If the application context is not an EmtApp,
 * there is no data service and nothing changes. An SQLException is printed and not rethrown.
 */
package es.beldevo.emt.service.tronos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core.AppLog
import es.beldevo.emt.EmtApp
import java.sql.SQLException
import java.util.Calendar

class CancelBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        AppLog.debug("CancelBroadcastReceiver", intent.extras?.get("idTrono")?.toString() ?: "")
        // A manifest receiver gets a restricted context, so the EmtApp instance is its application context.
        val dataService = (context.applicationContext as? EmtApp)?.getOrInitDataService()
        try {
            val calendar = Calendar.getInstance()
            val currentMillis = calendar.timeInMillis
            val tronosVistos = dataService?.findAllTronosVistosNotificados()
            tronosVistos?.forEach { trono ->
                if (intent.extras?.get("idTrono")?.toString() == trono.id.toString()) {
                    trono.fechaHora = currentMillis.toString()
                    trono.isNotificado = false
                    dataService?.updateTronoVistoNotificado(trono)
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }
}
