/*
 * Lists transit lines and opens the detail screen of the line the user taps. With the "ADemanda"
 * extra set, it shows only the lines active now, reveals an info banner and a menu item, and may
 * open the on-demand help page once. Otherwise it lists every line. The notices menu item starts
 * hidden, and updateMenuItems reveals it when loadContent has found notices not tied to a line or
 * stop. It may be called before or after the menu exists, so both onCreateOptionsMenu and
 * loadContent call it. A failure while loading the lines sends the user back to the main screen.
 */
package es.beldevo.emt.activities

import app.adapter.LineListAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.core.AppLog
import app.core.PreferencesStore
import app.dialogs.ThemeHelper
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Linea
import app.database.TransitRepository
import java.sql.SQLException

class LineasActivity : BottonSheetBaseActivity() {

    private val TAG: String = LineasActivity::class.java.simpleName

    private var app2: EmtApp? = null
    private var adapter: LineListAdapter? = null
    private var database: TransitRepository? = null
    private var listView: ListView? = null
    private var lineas: List<Linea>? = null
    /**
     * Read once from the launch extras; it controls the query, the empty-list text, the info menu
     * item, the extra passed on to the detail screen and the help popup.
     */
    private var esDemanda: Boolean = false
    private var noticesMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app2 = application as EmtApp

        setContentView(R.layout.lineas_activity)
        setTitleResource(R.string.lineas)

        // Se guarda la base de datos
        database = app2!!.getOrInitDataService()
        val intentLlegada = intent.extras
        if (intentLlegada != null) {
            esDemanda = intentLlegada.getBoolean("ADemanda", false)
        }
        try {
            if (database != null) {
                // The full line list is stored on the application object in either mode,
                // separately from the list this screen shows.
                app2!!.lines = database!!.findAllLineas()!!
            }
            if (esDemanda) {
                val bloqueADemandaInfo = findViewById<View>(R.id.bloqueADemandaInfo)
                if (bloqueADemandaInfo != null) {
                    bloqueADemandaInfo.visibility = View.VISIBLE
                }
                // If the data service is null, this !! throws; the generic catch below logs it and
                // goes to the main screen.
                lineas = database!!.findLineasActivasAhora()
                val emptyView = findViewById<TextView>(android.R.id.empty)
                emptyView.text = getText(R.string.no_lineas_demanda)
            } else {
                lineas = database!!.findAllLineas()
                val emptyView = findViewById<TextView>(android.R.id.empty)
                emptyView.text = getText(R.string.no_lineas)
            }
            adapter = LineListAdapter(this, lineas!!, true)
            listView = findViewById<ListView>(android.R.id.list)
            listView!!.adapter = adapter
            // The empty view shows the text chosen above whenever the query returns no lines.
            listView!!.emptyView = findViewById(android.R.id.empty)
            listView!!.onItemClickListener =
                    AdapterView.OnItemClickListener { _, _, position, _ ->
                        val intencionInformacion = Intent(app2, InformacionLineaActivity::class.java)
                        if (esDemanda) {
                            intencionInformacion.putExtra("ADemanda", true)
                        }
                        // Positions map straight onto lineas, because the adapter was built from
                        // the same list.
                        intencionInformacion.putExtra(
                                "lineaActiva",
                                lineas!![position]
                        )
                        startActivity(intencionInformacion)
                    }
        } catch (e: SQLException) {
            AppLog.logException(TAG, e)
            navigateToMain()
        } catch (e: Exception) {
            AppLog.logException(TAG, e)
            navigateToMain()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_lines, menu)
        ThemeHelper.getInstance().applyMenuTheme(this, menu)
        val itemInfo = menu.findItem(R.id.action_info)
        noticesMenuItem = menu.findItem(R.id.action_notices)

        // The info item stays visible only in on-demand mode.
        if (itemInfo != null && !esDemanda) {
            itemInfo.isVisible = false
            itemInfo.isEnabled = false
        }
        if (noticesMenuItem != null) {
            noticesMenuItem!!.isVisible = false
            noticesMenuItem!!.isEnabled = false
        }
        // This covers notices that loadContent found before the menu existed; when they arrive
        // afterwards, loadContent makes the same call.
        updateMenuItems()
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.action_info -> {
                val intentWeb = Intent(app2, InformacionWebActivity::class.java)
                val url = "http://info.bus-company.example/app/app_info_parada_demanda.html"
                intentWeb.putExtra("URL", url)
                intentWeb.putExtra("TITLE", getString(R.string.lineas))
                startActivity(intentWeb)
                true
            }
            R.id.action_notices -> {
                // En caso de comprobar avisos sin mostrar datos de una parada, este se indica.
                val parameters = Bundle()
                parameters.putBoolean("globalNotices", true)
                val noticesIntent = Intent(app2, AvisosActivity::class.java)
                noticesIntent.putExtras(parameters)
                startActivity(noticesIntent)
                true
            }
            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    override fun loadContent() {
        try {
            // A SQL failure leaves avisos and the menu unchanged.
            avisos = database!!.findAvisosWithoutLineasOrParadas(null)
            updateMenuItems()
        } catch (_: SQLException) {
        }
    }

    override fun onResume() {
        super.onResume()
        // When the adapter's isChecked flag is set, the list is redrawn when this screen returns
        // to the front.
        if (adapter!!.isChecked) {
            adapter!!.notifyDataSetInvalidated()
        }
        if (esDemanda) {
            val context = applicationContext
            val prefs = PreferencesStore.getInstance(context)
            if (prefs.isOnDemandHelpEnabled) {
                // The 500 ms delay posts the help to the main looper after the resume completes.
                val handler = Handler()
                handler.postDelayed(
                        { showDemandaHelp(context, this) },
                        500
                )
            }
        }
    }

    private fun updateMenuItems() {
        try {
            // This only ever reveals the item; an empty or null notice list leaves it as it was.
            if (avisos != null && !avisos!!.isEmpty() && noticesMenuItem != null) {
                noticesMenuItem!!.isEnabled = true
                noticesMenuItem!!.isVisible = true
            }
        } catch (e: Exception) {
            // Los errores al actualizar el menú se ignoran
        }
    }

    companion object {

        private fun showDemandaHelp(applicationContext: Context, activity: LineasActivity) {
            // The preference is switched off before the page opens, so the help appears
            // automatically only once.
            PreferencesStore.getInstance(applicationContext).setOnDemandHelpEnabled(false)
            Toast.makeText(
                            applicationContext,
                            applicationContext.getText(R.string.mostrando_ayuda),
                            Toast.LENGTH_LONG
                    )
                    .show()
            val intent = Intent(applicationContext, InformacionWebActivity::class.java)
            val url = "http://info.bus-company.example/app/app_info_parada_demanda.html"
            intent.putExtra("URL", url)
            intent.putExtra("TITLE", applicationContext.getString(R.string.lineas))
            activity.startActivity(intent)
        }
    }
}
