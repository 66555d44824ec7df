/*
 * Shows the bike station information screen. onCreate records an analytics event for opening it. A
 * tap on the logo records a button event and then opens the bike web page in the browser through
 * an ACTION_VIEW intent.
 */
package es.beldevo.emt.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import app.core.AnalyticsTracker

import es.beldevo.emt.EmtApp
import es.beldevo.emt.R

/**
 * Actividad para la informacion de las bicis
 */
class InfoEstacionBicicletasActivity : BaseActivity() {
    private val TAG = InfoEstacionBicicletasActivity::class.java.simpleName
    lateinit var app: EmtApp

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = getApplication() as EmtApp
        setContentView(R.layout.info_estacion_bicicletas_activity)
        setToolbarTitle(getString(R.string.bici))

        val ivLogoEmtBici = findViewById<View>(R.id.ivLogoMalagabici)
        // The button event is tracked before the browser intent is started.
        ivLogoEmtBici.setOnClickListener {
            AnalyticsTracker.getInstance().trackButton(this, AnalyticsTracker.ButtonEvent.WEB_BICYCLES, null)

            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.setData(Uri.parse("http://malagabici.malaga.eu/webpublica"))
            startActivity(browserIntent)
        }

        // Sent once for each onCreate, so a recreated activity reports the screen again.
        AnalyticsTracker.getInstance().trackOther(this, AnalyticsTracker.OtherEvent.INFO_BICYCLES)
    }
}
