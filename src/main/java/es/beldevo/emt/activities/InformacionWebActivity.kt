/*
 * Shows a web page in a BaseWebFragment, either for a URL and title passed as extras or, when
 * notificacionTrono is set, for a trono page. The trono path runs TronoUrlTask, which fetches
 * today's key from TransitClient in the background and stores it in PreferencesStore. The task
 * then builds the page URL from the trono id and that key, and titles the toolbar with the trono
 * name found through findCofradia and getTronoName. Back presses first go to the fragment's own
 * history.
 */
package es.beldevo.emt.activities

import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import app.core.AppLog
import app.core.PreferencesStore
import app.core.TransitUtils
import app.dialogs.ThemeHelper
import syririx.TransitClient
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.tronos.Cofradia
import app.raltaza.BaseWebFragment
import app.raltaza.InfoWebFragment
import app.model.Credentials
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

/**
 * Esta activity muestra en una página web
 * la URL recibida o la ficha de un trono.
 *
 */
class InformacionWebActivity : BaseActivity() {
    /**
     * Set in onCreate on the plain URL path, or in onPostExecute on the trono path; until then
     * onBackPressed sees null and simply finishes.
     */
    private var webFragment: BaseWebFragment? = null
    private var forwardItem: MenuItem? = null
    private var backItem: MenuItem? = null
    private val logTag: String = javaClass.simpleName.substring(0, minOf(javaClass.simpleName.length, 23))

    override fun onBackPressed() {
        // When navigateBack returns false, the fragment has no earlier page and the activity
        // closes.
        if (webFragment == null || !webFragment!!.navigateBack()) {
            finish()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.informacion_web)

        val extras = intent.extras
        var url: String? = null
        var title: String? = null
        if (extras != null) {
            val notificacionTrono = extras.getBoolean("notificacionTrono", false)
            if (!notificacionTrono) {
                url = extras.getString("URL")
                title = extras.getString("TITLE")
            } else {
                // getLong gives 0 when idCofradia is missing, so findCofradia then returns an
                // empty Cofradia unless one has id 0.
                val idTrono = extras.getString("idTrono")
                val cofradia = extras.getLong("idCofradia")
                if (idTrono != null) {
                    // onCreate returns here whether or not the task starts, so on this path only
                    // the task sets the title and the fragment.
                    if (TransitUtils.isNetworkConnected(this)) {
                        TronoUrlTask(idTrono, cofradia, savedInstanceState).execute()
                    }
                    return
                }
            }
        }
        setToolbarTitle(title!!)

        if (url == null) {
            AppLog.logWarningDetails(logTag, "onCreate", "Url recibida nula")
        }

        // A fragment restored after recreation is reused; otherwise a new one is built for the
        // URL.
        webFragment = supportFragmentManager.findFragmentById(R.id.frameLayout) as BaseWebFragment? ?: InfoWebFragment.newInstance(url)
        if (savedInstanceState == null) {
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.frameLayout, webFragment!!)
            transaction.commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_webview, menu)
        ThemeHelper.getInstance().applyMenuTheme(this, menu)
        // Back and forward items are hidden as well as disabled, so this screen shows no
        // navigation buttons.
        if (menu.size() > 0) {
            backItem = menu.getItem(0)
            if (backItem != null && backItem!!.icon != null) {
                backItem!!.icon!!.alpha = 128
            }
            backItem!!.isEnabled = false
            if (backItem != null) {
                backItem!!.isVisible = false
            }
            if (menu.size() > 1) {
                forwardItem = menu.getItem(1)
                if (forwardItem != null && forwardItem!!.icon != null) {
                    forwardItem!!.icon!!.alpha = 128
                }
                forwardItem!!.isEnabled = false
                if (forwardItem != null) {
                    forwardItem!!.isVisible = false
                }
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.iv_navegar_atras -> {
                webFragment!!.goBack()
                true
            }
            R.id.iv_navegar_adelante -> {
                webFragment!!.goForward()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns the first Cofradia with the id. It returns a new empty Cofradia when the service is
     * null, finds nothing or throws, so callers always get an object.
     */
    private fun findCofradia(id: Long): Cofradia {
        val dataService = (application as EmtApp).getOrInitDataService()
        var brotherhood: Cofradia = Cofradia()
        try {
            val cofradias = dataService?.findCofradiasById(id)
            if (cofradias != null && cofradias.isNotEmpty()) {
                brotherhood = cofradias[0]
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return brotherhood
    }

    /**
     * Scans a copy of tronos and keeps the last matching name. The result is empty when tronos is
     * null, when nothing matches or when the matching name is null.
     */
    private fun getTronoName(cofradia: Cofradia, id: Long): String {
        var tronoName = ""
        val tronos = cofradia.tronos

        for (trono in ArrayList(tronos ?: return tronoName)) {
            if (id == trono.id) {
                tronoName = trono.nombre ?: ""
            }
        }

        return tronoName
    }

    /**
     * Obtiene la clave diaria del servicio y abre la ficha web del trono.
     */
    private inner class TronoUrlTask(
        private val idTrono: String,
        private val idCofradia: Long,
        private var savedInstanceState: Bundle?
    ) : AsyncTask<Void, Void, Void>() {
        private var credentials: Credentials? = null
        private var success = true

        /**
         * The date is formatted as two-digit day and month and four-digit year with slashes. Any
         * exception, including a null client instance, sets success to false.
         */
        override fun doInBackground(vararg voids: Void): Void? {
            try {
                val date = Calendar.getInstance().time
                val formatDate = SimpleDateFormat("dd/MM/yyyy").format(date)
                credentials = TransitClient.getInstance()!!.fetchDailyKey(formatDate)
            } catch (ex: Exception) {
                ex.printStackTrace()
                success = false
            }
            return null
        }

        /**
         * Runs on the main thread, and nothing is shown when the fetch failed. The key is saved
         * with a &pass= prefix and then read back, so the URL carries the stored value.
         */
        override fun onPostExecute(aVoid: Void?) {
            if (success) {
                try {
                    PreferencesStore.getInstance(this@InformacionWebActivity)
                        .webTronoKey = "&pass=" + credentials!!.password!!
                    val finalUrl =
                        ("https://info.bus-operator.example/tronos/app/trono.php?id=" + idTrono +
                                PreferencesStore.getInstance(this@InformacionWebActivity).webTronoKey)
                    runOnUiThread {
                        // idTrono must parse as a Long. Because this block runs right away on the
                        // main thread, a parse failure is caught by the surrounding try.
                        setToolbarTitle(getTronoName(findCofradia(idCofradia), java.lang.Long.valueOf(idTrono)))
                        webFragment = supportFragmentManager.findFragmentById(R.id.frameLayout) as BaseWebFragment? ?: InfoWebFragment.newInstance(finalUrl)
                        if (savedInstanceState == null) {
                            val fragmentManager = supportFragmentManager
                            val transaction = fragmentManager.beginTransaction()
                            transaction.replace(R.id.frameLayout, webFragment!!)
                            transaction.commit()
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    companion object
}
