/*
 * Exposes soloPostes to WebView JavaScript, which opens LocalizadorActivity unless neither Play
 * nor secondary services are available.
 */
package ui.listeners

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import android.widget.Toast
import app.core.AppLog
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.LocalizadorActivity

class WebAppInterface(private val context: Context) {
    @JavascriptInterface
    fun soloPostes() {
        println("Retorno desde la webwiew.")
        AppLog.debug("WebAppinterface", "Se ha pulsado el link del mapa de postes.")

        val app = context.applicationContext as EmtApp
        // The method stops with a toast only when both flags are false, so one available service
        // is enough.
        if (app.isPlayServicesAvailable == false && app.isSecondaryServicesAvailable == false) {
            Toast.makeText(context, context.getString(R.string.google_play), Toast.LENGTH_LONG).show()
            return
        }

        // The context must be an Activity, because it is cast and finished before the launch.
        val intent = Intent(context, LocalizadorActivity::class.java)
        intent.putExtra("origen", 135)
        (context as Activity).finish()
        context.startActivity(intent)
    }
}
