/*
 * Lists the saved journeys from TransitRepository in a RecyclerView and lets the user rename,
 * delete, resume or start a journey. Choosing a journey from the list, or the add menu action,
 * opens a bottom sheet that asks whether the user is outside or inside the bus. onItemSelected
 * then combines that position with currentJourney and journeyStage to pick the next activity and
 * its extras. A null currentJourney means a new journey. onResume resets it to null, and
 * selectJourney sets it together with its stage. Whenever the list is loaded, in onCreate, in
 * onNewIntent or after a deletion, a null or empty result shows the empty view and hides the list.
 */
package es.beldevo.emt.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.JourneyAdapter
import app.core.NotificationHelper
import app.core.TransitUtils
import app.database.TransitRepository
import app.decoration.DividerItemDecoration
import app.dialogs.DialogHelper
import app.dialogs.PromptCallback
import app.dialogs.ThemeHelper
import ui.listeners.TripCallback
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Trayecto
import java.sql.SQLException
import java.util.Date

class TrayectoActivity : LocalizableActivity(), TripCallback {
    private var recyclerView: RecyclerView? = null
    private var emptyView: TextView? = null
    private val className = TrayectoActivity::class.java.name
    /**
     * Journey picked in the list. It is null for a new journey and is reset to null on every
     * onResume.
     */
    private var currentJourney: Trayecto? = null
    /**
     * One of the JOURNEY_* constants, set by selectJourney; onItemSelected reads it only when
     * currentJourney is non-null.
     */
    private var journeyStage: Int = 0
    private var dataService: TransitRepository? = null
    private var app: EmtApp? = null
    /**
     * Passed to the bottom sheet in showPositionDialog; only the clicked position is forwarded.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        onItemSelected(position)}


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.app=application as EmtApp


        // Kept in a field for deleteJourney, onItemSelected and the adapter's removal callback.
        this.dataService = app!!.getOrInitDataService()


        // When a trajectoryController is set, SeguimientoActivity is launched, but this activity
        // still goes on to build its own layout.
        if(EmtApp.trajectoryController != null) {
            startActivity(Intent(this.app, SeguimientoActivity::class.java))
        }

        setContentView(R.layout.trayecto_activity)

        setTitleResource(R.string.mis_trayectos)

        reconfigureToolBar(null, getString(R.string.trayectos_anteriores))

        val dataService = (application as EmtApp).getOrInitDataService()
        val trayectoList = loadJourneys(dataService)

        emptyView = findViewById<TextView>(android.R.id.empty)
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // The divider colour comes from the current theme on API 22 and above, and from a fixed
        // colour resource below that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            val colorFondoResaltado = ThemeHelper.getInstance().getThemeColor(this, themeResId, R.attr.ThemeColorAzul)
            recyclerView!!.addItemDecoration(DividerItemDecoration(applicationContext, colorFondoResaltado))
        }else{
            val colorFondoResaltado = ContextCompat.getColor(this, R.color._ColorAzul)
            recyclerView!!.addItemDecoration(DividerItemDecoration(applicationContext, colorFondoResaltado))
        }
        recyclerView!!.setHasFixedSize(true)
        // An adapter is attached only when there are journeys; onNewIntent relies on a null
        // adapter to know that it still has to create one.
        if (trayectoList == null || trayectoList!!.isEmpty()) {
            emptyView!!.visibility = View.VISIBLE
            recyclerView!!.visibility = View.GONE
        } else {

            val a = createAdapter(trayectoList, recyclerView, emptyView)
            recyclerView!!.adapter = a

        }
        val llm = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView!!.layoutManager = llm


        // The "msg" extra is removed after it is read, so later reads of this intent find no
        // message to show.
        val message = intent.getStringExtra("msg")

        if (message != null && message.isNotEmpty()) {
            intent.removeExtra("msg")
            DialogHelper.getInstance().showMessage(this, null, message)
        }
    }

    /**
     * The adapter receives a mutable copy of the list. On removal, the journey is deleted and the
     * list is queried again. For example, deleting the only journey returns an empty list, which
     * switches to the empty view. Nothing in this callback hides the empty view again.
     */
    private fun createAdapter(trayectoList: List<Trayecto>?, recyclerView: RecyclerView?, emptyView: View?): JourneyAdapter {

            return JourneyAdapter(this, trayectoList!!.toMutableList<Trayecto?>(), object: JourneyAdapter.JourneyListener {
                override fun onJourneySelected(item: Trayecto?) {
                    this@TrayectoActivity.selectJourney(item!!)
                }

                override fun onJourneyRemoved(item: Trayecto?) {
                    this@TrayectoActivity.deleteJourney(item!!)
                    val items = loadJourneys(this@TrayectoActivity.dataService)!!
                    if (items.isEmpty()) {
                        emptyView!!.visibility = View.VISIBLE
                        recyclerView?.visibility = View.GONE
                    }
                }
            }, this)


    }

    /**
     * Saves a new alias only when it is non-empty and differs from the current one. The alias is
     * set on the object before the save and restored if the save throws an SQLException.
     */
    class AliasListener(private val trayecto: Trayecto, private val activity: TrayectoActivity) : PromptCallback {

        override fun onConfirm(alias: String) {
            if (this.trayecto.alias != alias && alias.length > 0) {
                val previousAlias = this.trayecto.alias
                this.trayecto.alias = alias
                try {
                    val dataService = activity.app!!.getOrInitDataService()
                    dataService?.updateTrayecto(this.trayecto)
                    // The adapter is redrawn so that the row shows the alias just set on the
                    // journey object.
                    val adapter = this.activity.recyclerView!!.adapter!!
                    adapter.notifyDataSetChanged()
                } catch (e: SQLException) {
                    e.printStackTrace()
                    this.trayecto.alias = previousAlias
                    // Falls back to toString() when the exception has no localized message.
                    DialogHelper.getInstance().showMessage(activity, null, e.localizedMessage ?: e.toString())
                }

            }
        }

        override fun onCancel() {

        }
    }

    /**
     * Reuses the shared add menu and retitles its item as "start a new journey".
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_add, menu)

        val mnAdd = menu.findItem(R.id.action_add)
        mnAdd.setTitle(getString(R.string.iniciar_nuevo_trayecto))
        ThemeHelper.getInstance().applyMenuTheme(this, menu)
        return true

    }


    /**
     * Reloads the journeys when the running activity receives a new intent. With no adapter yet
     * and journeys to show, one is created and the list is made visible. Otherwise the adapter
     * gets the new list and visibility follows whether it is empty.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val app = application as EmtApp
        val dataService = app.getOrInitDataService()

        val direcciones = loadJourneys(dataService)

        val a = recyclerView!!.adapter

        if (a == null && (direcciones == null || direcciones.isEmpty())) {
            emptyView!!.visibility = View.VISIBLE
            recyclerView!!.visibility = View.GONE
        } else if (a == null) {
            val adapter = createAdapter(direcciones, recyclerView, emptyView)

            recyclerView!!.adapter = adapter
            emptyView!!.visibility = View.GONE
            recyclerView!!.visibility = View.VISIBLE
        } else {
            // A null result leaves the adapter's old items in place, while the visibility check
            // below still hides the list.
            if (direcciones != null) {
                (recyclerView!!.adapter as JourneyAdapter).setJourneys(direcciones)
            }
            if (direcciones == null || direcciones.isEmpty()) {
                emptyView!!.visibility = View.VISIBLE
                recyclerView!!.visibility = View.GONE
            } else {
                emptyView!!.visibility = View.GONE
                recyclerView!!.visibility = View.VISIBLE
            }
        }

        val message = intent.getStringExtra("msg")

        if (message != null && message.length > 0) {
            intent.removeExtra("msg")
            DialogHelper.getInstance().showMessage(this, null, message)
        }

    }


    /**
     * The add action opens the position dialog without setting a journey. Right after onResume,
     * currentJourney is null, so the choice starts a new journey.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add -> {
                showPositionDialog()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    /**
     * Opens an alias prompt prefilled with the current alias and limited to MAX_ALIAS_LENGTH (40)
     * characters. Confirming it is handled by AliasListener.
     */
    override fun onTripSelected(item: Trayecto) {
        DialogHelper.getInstance().showPromptWithText(this,
        getString(R.string.promt_dialog_journey_alias_title),
                getString(R.string.promt_dialog_journey_alias_message),
                getString(R.string.promt_dialog_journey_alias_hint),
                InputType.TYPE_CLASS_TEXT,
                item.alias,
                MAX_ALIAS_LENGTH,false,
                AliasListener(item!!, this))
    }

    /**
     * Clearing currentJourney here means a dialog opened after returning to this screen starts a
     * new journey.
     */
    override fun onResume() {
        super.onResume()

        this.currentJourney = null

        // The tracingDisabled flag is consumed only once: it is reset, a notification is shown and
        // an "END_JOURNEY" local broadcast carries the same message.
        if (SeguimientoActivity.tracingDisabled) {
            SeguimientoActivity.tracingDisabled = false
            val notificationMessage = getString(R.string.alert_body_fin_de_seguimiento)


            val nh = NotificationHelper.getInstance()
            nh.showTrackingNotification(application as EmtApp, notificationMessage)

            val intent = Intent("END_JOURNEY")
            intent.putExtra("msg", notificationMessage)

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }

    }


    /**
     * An SQLException is only printed. The adapter callback re-queries the list afterwards, so the
     * displayed state matches the database.
     */
    fun deleteJourney(item: Trayecto){
        try {
            dataService?.deleteTrayectoById(item.identificador)
        } catch (e: SQLException) {

            e.printStackTrace()
        }

    }

    /**
     * The stage is computed before the dialog opens, so onItemSelected knows which branch to take
     * for this journey.
     */
    fun selectJourney(item: Trayecto){
        this.currentJourney = item
        this.journeyStage = getJourneyStage(item)
        showPositionDialog()
    }

     /**
      * Origin is checked first. A journey with neither origin nor destination returns
      * JOURNEY_WITHOUT_ORIGIN (1), and one with both returns JOURNEY_COMPLETE (0).
      */
     private fun getJourneyStage(trayecto: Trayecto): Int {
        return when {
            trayecto.origen == null -> JOURNEY_WITHOUT_ORIGIN
            trayecto.destino == null -> JOURNEY_WITHOUT_DESTINATION
            else -> JOURNEY_COMPLETE
        }
    }

    // position 0: outside the bus, position 1: inside the bus
    private fun onItemSelected(position: Int){
        // An existing journey is stamped with the current date and saved before any checks. This
        // happens even when the chosen path then stops with a no-network toast.
        if (currentJourney != null) {
            currentJourney!!.fecha = Date()
        }
        if (currentJourney != null) {
            dataService?.updateTrayecto(currentJourney!!)
        }
        when (position) {
            // New journey from outside the bus: nearby stops are opened only when both network and
            // GPS are on. Otherwise line selection opens, with no connectivity check.
            0 -> if (currentJourney == null) {
                if (TransitUtils.isNetworkConnected(app!!) && TransitUtils.isGpsEnabled(app!!)) {
                    startActivity(Intent(applicationContext, ListaParadasCercanasActivity::class.java))
                } else {
                    startActivity(Intent(applicationContext, SeleccionLineaTrayectoActvity::class.java))
                }
                finish()
            } else {
                when (journeyStage) {
                    // A journey without an origin needs the network and passes itself to the
                    // nearby-stops screen.
                    JOURNEY_WITHOUT_ORIGIN -> {
                        if (TransitUtils.isNetworkConnected(this)) {
                            val toListaParadas = Intent(applicationContext, ListaParadasCercanasActivity::class.java)
                            toListaParadas.putExtra("trayecto", currentJourney)
                            startActivity(toListaParadas)
                            finish()
                        } else {
                            DialogHelper.getInstance().showNoInternetToast(this)
                        }
                    }
                    // A complete journey needs both network and GPS before tracking starts in
                    // SeguimientoActivity.
                    JOURNEY_COMPLETE -> {
                        if (TransitUtils.isNetworkConnected(this)) {
                            if (TransitUtils.isGpsEnabled(app!!)) {
                                val toTracing = Intent(app, SeguimientoActivity::class.java)
                                toTracing.putExtra("trayecto", currentJourney)
                                startActivity(toTracing)
                                finish()
                            } else {
                                DialogHelper.getInstance().showGpsDisabledDialog(this)
                            }
                        } else {
                            DialogHelper.getInstance().showNoInternetToast(this)
                        }
                    }
                    // No connectivity check is made on this path. origen is non-null here because
                    // getJourneyStage returns this stage only after the origin check, so the stop
                    // code can be read.
                    JOURNEY_WITHOUT_DESTINATION -> {
                        val toParadas = Intent(app, ListaParadasLineaTrayectoActivity::class.java)
                        toParadas.putExtra("lineaActiva", currentJourney!!.linea)
                        toParadas.putExtra("parada", currentJourney!!.origen!!.codParada)
                        startActivity(toParadas)
                        finish()
                    }
                }
            }
            // New journey from inside the bus: the nearby-buses list opens only with network.
            1 -> if (currentJourney == null) {
                if (TransitUtils.isNetworkConnected(this)) {
                    val toListaBuses = Intent(applicationContext, ListaAutobusesCercanosActivity::class.java)
                    startActivity(toListaBuses)
                    finish()
                } else {
                    DialogHelper.getInstance().showNoInternetToast(this)
                }
            } else {
                // Every stage goes to the nearby-buses screen with the line and linea=true. The
                // complete and no-origin stages also pass the journey, while the no-destination
                // stage passes sentido instead.
                if (TransitUtils.isNetworkConnected(this)) {
                    when (journeyStage) {
                        JOURNEY_WITHOUT_ORIGIN -> run {
                            val toListaBuses = Intent(applicationContext, ListaAutobusesCercanosActivity::class.java)
                            toListaBuses.putExtra("lineaActiva", currentJourney!!.linea)
                            toListaBuses.putExtra("linea", true)
                            toListaBuses.putExtra("trayecto", currentJourney)
                            startActivity(toListaBuses)
                            finish()
                        }
                        JOURNEY_COMPLETE -> run {
                            val toListaBuses = Intent(applicationContext, ListaAutobusesCercanosActivity::class.java)
                            toListaBuses.putExtra("lineaActiva", currentJourney!!.linea)
                            toListaBuses.putExtra("linea", true)
                            toListaBuses.putExtra("trayecto", currentJourney)
                            startActivity(toListaBuses)
                            finish()
                        }
                        JOURNEY_WITHOUT_DESTINATION -> run {
                            val toListaBuses = Intent(applicationContext, ListaAutobusesCercanosActivity::class.java)
                            toListaBuses.putExtra("lineaActiva", currentJourney!!.linea)
                            toListaBuses.putExtra("linea", true)
                            toListaBuses.putExtra("sentido", currentJourney!!.sentido)
                            startActivity(toListaBuses)
                            finish()
                        }
                    }
                } else {
                    DialogHelper.getInstance().showNoInternetToast(this)
                }
            }
        }
    }

    /**
     * The option order fixes the positions read by onItemSelected: 0 is outside the bus and 1 is
     * inside.
     */
    private fun showPositionDialog() {




       DialogHelper.getInstance().createBottomSheetList(

            this,
            getString(R.string.bottom_dialog_dentro_fuera_title),

                         arrayOf(getString(R.string.fuera_del_autobus),getString(R.string.dentro_del_autobus)),
                         null,
                    itemClickListener
    ).show()
    }

    /**
     * Returns null when there is no data service or when any exception occurs; callers treat null
     * the same as an empty list.
     */
    private fun loadJourneys(dataService: TransitRepository?): List<Trayecto>? {

        var items: List<Trayecto>? = null

        if (dataService != null) {



            try {

                items = dataService.findAllTrayectos()

            } catch (ex: Exception) {

                ex.printStackTrace()

            }

        }

        return items

    }

    companion object {

        /**
         * Maximum alias length allowed in the rename prompt.
         */
        private val MAX_ALIAS_LENGTH = 40

        // Journey stages returned by getJourneyStage
        private val JOURNEY_COMPLETE = 0

        private val JOURNEY_WITHOUT_ORIGIN = 1

        private val JOURNEY_WITHOUT_DESTINATION = 2
    }
}
