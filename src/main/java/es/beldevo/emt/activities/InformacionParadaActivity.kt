/*
 * Shows the detail screen for one bus stop: its code and name, a spoken summary of the lines that
 * serve it, and a list with each line's destination and waiting minutes. The screen also has
 * favourite toggles for the stop and for each line. onCreate loads the Parada from the repository,
 * using either a "cod_parada" long extra or a serialized "paradaActiva", and builds the header.
 * onResume asks EmtCoreClient for wait times, with the activity itself as the Retrofit callback;
 * onResponse stores them in esperas and rebuilds the list. The inner adapter reads esperas, dao
 * and selectedLineIds from the activity, so line favourites found while drawing rows feed back
 * into the stop favourite action.
 */
package es.beldevo.emt.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import app.core.AnalyticsTracker
import app.core.AppLog
import app.core.TransitUtils
import app.database.TransitRepository
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import app.net.EmtCoreClient

import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.MinutosEspera
import es.beldevo.emt.model.Parada
import es.beldevo.emt.model.ParadaLinea

import java.sql.SQLException

import ui.listeners.LineClickListener
import ui.listeners.StopClickListener

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acting as the Retrofit callback itself means every request started in loadWaitTimes answers into
 * onResponse or onFailure on this same instance.
 */
class InformacionParadaActivity : ParadaDemandableActivity(), Callback<List<MinutosEspera>> {

    companion object {
        // #codParada# is replaced by the stop code
        private val PHOTO_URL_TEMPLATE = "http://www.bus-operator.example:8080/mobile/images/paradas/#codParada#.jpg"
    }

    /**
     * Set only in onCreate; most methods dereference it with !!, so they assume onCreate loaded a
     * stop.
     */
    var parada: Parada? = null
        private set
    private var adapter: LineasParadaArrayAdapter? = null
    private var favoriteButton: ImageButton? = null
    private var refreshButton: ImageView? = null
    /**
     * Holds the last non-empty wait-time list and stays null until the first successful response,
     * so rows first show "- min.".
     */
    var esperas: List<MinutosEspera>? = null
    var dao: TransitRepository? = null
        private set
    val TAG: String = InformacionParadaActivity::class.java.simpleName

    // Lines already marked as favourite, stored again when the stop is marked as favourite
    val selectedLineIds: MutableList<Long>? = java.util.ArrayList()

    /**
     * Called at the end of onCreate, after setContentView, because the lookups need the inflated
     * layout.
     */
    private fun initButtons() {
        val app = this.app

        refreshButton = findViewById<ImageButton>(R.id.ibRecargar)
        refreshButton!!.visibility = View.VISIBLE
        refreshButton!!.setOnClickListener { view: View ->
            onRefreshClick(view)
        }

        val overflowButton = findViewById<ImageButton>(R.id.ibMasOpciones)
        if (overflowButton != null) {
            overflowButton.visibility = View.VISIBLE
            overflowButton.setOnClickListener { view: View ->
                showOptionsMenu(app, view)
            }
        }
    }

    /**
     * Row positions follow the options array: 0 opens the photo, 1 the locator map, 2 directions.
     * secondaryTexts is index-aligned, so only the third row has extra text.
     */
    private fun showOptionsMenu(app: EmtApp?, view: View) {
        val menuTitle = getString(R.string.menu_opciones)
        val option1 = getString(R.string.fotografia_de_la_parada)
        val option2 = getString(R.string.localizador_parada_content_description)
        val option3 = getString(R.string.como_ir_parada_content_description)

        val options = arrayOf(option1, option2, option3)
        val secondaryTexts = arrayOf("", "", getString(R.string.aditional_text_open_google_maps))

        DialogHelper.getInstance()
            .createBottomSheetList(this, menuTitle, options, secondaryTexts, AdapterView.OnItemClickListener { parent, view, position, id ->
                when (position) {
                    0 -> {
                        if (parada != null) {
                            val codParada = parada!!.codParada
                            if (codParada != null) {
                                AnalyticsTracker.getInstance().trackButton(
                                    this, AnalyticsTracker.ButtonEvent.VIEW_BUS_STOP_PHOTO, codParada.toLong().toString()
                                )
                            }
                        }
                        // The photo is loaded over the network, so without a connection only a
                        // toast is shown.
                        if (TransitUtils.isNetworkConnected(app!!)) {
                            val codParada = parada!!.codParada.toString()
                            // The placeholder is replaced by the stop code, so stop 123 yields an
                            // image file named 123.jpg.
                            val url = PHOTO_URL_TEMPLATE.replace("#codParada#", codParada, false)
                            val intent1 = Intent(app, FotoParadaActivity::class.java)
                            intent1.putExtra("url", url)
                            intent1.putExtra("cod_parada", codParada)
                            startActivity(intent1)
                        } else {
                            DialogHelper.getInstance().showNoInternetToast(this)
                        }
                    }
                    1 -> {
                        if (parada != null) {
                            val codParada = parada!!.codParada
                            if (codParada != null) {
                                AnalyticsTracker.getInstance().trackButton(
                                    this, AnalyticsTracker.ButtonEvent.VIEW_BUS_STOP_ON_THE_MAP, codParada.toLong().toString()
                                )
                            }
                        }
                        // The locator opens when either service flag is true; otherwise a long
                        // toast is shown.
                        if ((app!!.isPlayServicesAvailable || app.isSecondaryServicesAvailable)) {
                            val intent1 = Intent(app, LocalizadorActivity::class.java)
                            intent1.putExtra("origen", 789)
                            intent1.putExtra("cod_parada", parada!!.codParada)
                            startActivity(intent1)
                        } else {
                            Toast.makeText(app, getString(R.string.google_play), Toast.LENGTH_LONG).show()
                        }
                    }
                    2 -> {
                        if (parada != null) {
                            val codParada = parada!!.codParada
                            if (codParada != null) {
                                AnalyticsTracker.getInstance().trackButton(
                                    this, AnalyticsTracker.ButtonEvent.HOW_ARRIVE_TO_BUS_STOP, codParada.toLong().toString()
                                )
                            }
                        }
                        // Needs a device location cached on the app. Location 40.4,-3.7 and a stop
                        // at 40.41,-3.69 give saddr=40.4,-3.7&daddr=40.41,-3.69.
                        if (app!!.location?.latitude != null && app.location?.longitude != null) {
                            val sb = StringBuilder("http://maps.google.com/maps?saddr=")
                            sb.append(app.location?.latitude!!)
                            sb.append(',')
                            sb.append(app.location?.longitude!!)
                            sb.append("&daddr=")
                            sb.append(parada!!.latitud)
                            sb.append(',')
                            sb.append(parada!!.longitud)
                            sb.append("&dirflg=w")
                            // First targets the Maps app activity explicitly. If starting it
                            // throws, for example because that app is not installed, a plain
                            // ACTION_VIEW lets any handler open the same URL.
                            try {
                                var intent1: Intent
                                intent1 = Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()))
                                intent1.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
                                startActivity(intent1)
                            } catch (exc: Exception) {
                                val intent2 = Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()))
                                startActivity(intent2)
                            }
                        } else {
                            DialogHelper.getInstance().showMessage(this,
                                getString(R.string.titulo_localizacion_no_encontrada),
                                getString(R.string.localizacion_no_encontrada))
                        }
                    }
                }
            })
            .show()
    }

    /**
     * The spin started here is stopped by onFailure, by the no-network branch of loadWaitTimes, or
     * two seconds after onResponse.
     */
    private fun onRefreshClick(view: View) {
        if (parada != null) {
            val codParada = parada!!.codParada
            if (codParada != null) {
                AnalyticsTracker.getInstance().trackButton(
                    this, AnalyticsTracker.ButtonEvent.REFRESH_BUS_STOP, codParada.toLong().toString()
                )
            }
        }
        val animation = AnimationUtils.loadAnimation(this, R.anim.refresh)
        refreshButton!!.startAnimation(animation)
        refreshButton!!.contentDescription = getString(R.string.btn_actualizando)
        loadWaitTimes()
    }

    /**
     * Called from onResume and onResponse. The adapter is built on the first call and reused
     * afterwards. Each call passes a fresh copy of parada.paradasLinea, so replaceLines can clear
     * the adapter's list without emptying the stop's own list.
     */
    private fun setupLinesList() {
        val app = this.app
        val lv = findViewById<ListView>(android.R.id.list)
        if (lv.adapter == null) {
            val aux: MutableList<ParadaLinea> = java.util.ArrayList(parada!!.paradasLinea)
            adapter = LineasParadaArrayAdapter(app!!, aux)
            lv.adapter = adapter
            // position indexes parada.paradasLinea directly; this matches the row because the
            // adapter holds a copy in the same order.
            lv.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                val intent = Intent(app, InformacionLineaActivity::class.java)
                intent.putExtra("lineaActiva", parada!!.paradasLinea[position].linea)
                startActivity(intent)
            }
        } else {
            val adapter = lv.adapter as LineasParadaArrayAdapter
            adapter.replaceLines(java.util.ArrayList(parada!!.paradasLinea))
        }
    }

    /**
     * The view tag is read as the current state: "unchecked" means this click adds the favourite.
     */
    private fun onFavoriteClick(view: View) {
        if (view.tag as String == "unchecked") {
            TransitUtils.markParada(this, favoriteButton!!, parada!!.codParada.toString())
            try {
                // The stop row is inserted only if it is absent, so repeated clicks add no
                // duplicate, and analytics fire only on that insert.
                if (!dao!!.isParadaFavorita(parada!!.codParada)) {
                    dao!!.addFavoritaParada(parada!!.codParada)
                    if (parada != null) {
                        val codParada = parada!!.codParada
                        if (codParada != null) {
                            AnalyticsTracker.getInstance().trackButton(
                                this, AnalyticsTracker.ButtonEvent.ADD_FAVOURITE, codParada.toLong().toString()
                            )
                        }
                    }
                }
                // Stores a favourite for each line id that getView collected for lines already
                // marked at this stop.
                if (selectedLineIds != null) {
                    for (lineId in selectedLineIds!!) {
                        dao!!.addFavorita(parada!!.codParada, lineId)
                    }
                }
            } catch (e1: SQLException) {
                AppLog.logException(TAG, e1)
            }
        } else {
            // Unmarking goes through refreshLineAdapter, which deletes every favourite for the
            // stop and redraws the rows so their line buttons show unmarked.
            TransitUtils.unmarkParada(this, favoriteButton!!, parada!!.codParada.toString())
            refreshLineAdapter()
        }
    }

    /**
     * Null-safe, so it can run from onFailure or a delayed handler even when the refresh button
     * was never bound.
     */
    private fun clearRefreshAnimation() {
        refreshButton?.let {
            refreshButton!!.clearAnimation()
            refreshButton!!.contentDescription = getString(R.string.btn_actualizar)
        }
    }

    /**
     * Deletes all favourites for this stop from the database and clears selectedLineIds. It then
     * refills the adapter from a copy of the stop's lines, so getView redraws every row from the
     * database state.
     */
    fun refreshLineAdapter() {
        adapter!!.count
        try {
            dao!!.deleteFavoritasByParada(parada!!.codParada)
            selectedLineIds?.clear()
        } catch (e: SQLException) {
            AppLog.logException(TAG, e)
        }
        val aux: MutableList<ParadaLinea> = java.util.ArrayList(parada!!.paradasLinea)
        adapter!!.clear()
        // The loop variable shadows the parada property; each item is a ParadaLinea.
        for (parada in aux) {
            adapter!!.add(parada)
        }
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Throws if parada is null; loadWaitTimes catches this through its general exception handler.
     */
    val paradaCodigo: Long?
        get() = parada!!.codParada

    fun hideLoading() {}

    /**
     * On a failed request the list keeps its previous wait times; only the spinner is stopped.
     */
    override fun onFailure(call: Call<List<MinutosEspera>>, t: Throwable) {
        AppLog.logError(TAG, "CallBack.onFailure", "Error: " + t.message)
        clearRefreshAnimation()
    }

    @SuppressLint("NewApi")
    fun loadWaitTimes() {
        val app = this.app
        try {
            if (TransitUtils.isNetworkConnected(app!!)) {
                val paradasAux: MutableList<Long> = java.util.ArrayList()
                // The request carries a one-element list holding this stop's code.
                paradasAux.add(paradaCodigo!!)
                // Asynchronous: the result arrives later in onResponse or onFailure on this
                // activity.
                EmtCoreClient(this).getEsperasAsync(paradasAux, this)
            } else {
                DialogHelper.getInstance().showNoInternetToast(this)
                hideLoading()
                clearRefreshAnimation()
            }
        } catch (e: Exception) {
            AppLog.logException(TAG, e)
        }
    }

    /**
     * A null or empty body leaves esperas and the rows as they were. In both cases the spinner
     * stops after a 2000 ms delay on the handler's thread.
     */
    override fun onResponse(call: Call<List<MinutosEspera>>, response: Response<List<MinutosEspera>>) {
        if (response.body() != null && response.body()!!.isNotEmpty()) {
            esperas = response.body()
            setupLinesList()
        }
        hideLoading()
        Handler().postDelayed({ clearRefreshAnimation() }, 2000)
    }

    override public fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = this.app

        dao = app!!.getOrInitDataService()
        // 0 is the default when the extra is absent. After a successful lookup the extra is
        // removed from this activity's intent, so later reads of it fall back to the serialized
        // stop.
        val codParada = intent.getLongExtra("cod_parada", 0L)
        if (codParada != 0L) {
            try {
                parada = dao!!.findParada(codParada)
                intent.removeExtra("cod_parada")
            } catch (ignored: Exception) {
            }
        }

        // Fallback: the serialized stop is read again from the repository by its code. If the
        // extra is missing, parada!! throws and finish() is called; parada then stays null and the
        // block below calls navigateToMain.
        if (parada == null) {
            val paradaBundle = intent.extras
            parada = paradaBundle?.getSerializable("paradaActiva") as? Parada
            try {
                parada = dao!!.findParada(parada!!.codParada)
            } catch (e: Exception) {
                finish()
            }
        }

        try {
            if (dao != null && parada != null) {
                // A local copy lets the compiler smart-cast away the nullable property for the
                // rest of the block.
                val parada = parada

                val titulo = java.lang.StringBuilder(getString(R.string.parada)).append(' ').append(parada!!.codParada).toString()
                setContentView(R.layout.informacion_parada_activity)
                setToolbarTitle(titulo)

                val tvNumParada = findViewById<TextView>(R.id.tvNumParada)
                tvNumParada.text = parada.codParada.toString()
                val cdNumParada = java.lang.StringBuilder()
                cdNumParada.append(getString(R.string.parada)).append(' ').append(parada.codParada).append(". ")
                cdNumParada.append(Regex(" - ").replace(parada.nombreParada!!, ", ")).append(". ")
                if (parada.paradasLinea != null && parada.paradasLinea.size > 0) {
                    if (parada.paradasLinea.size == 1) {
                        cdNumParada.append(getString(R.string.linea)).append(' ').append(parada.paradasLinea[0].linea!!.userCodLinea)
                    } else {
                        cdNumParada.append(getString(R.string.lineas)).append(' ')
                        for (j in 0 until parada.paradasLinea.size) {
                            cdNumParada.append(parada.paradasLinea[j].linea!!.userCodLinea)
                            if (j <= parada.paradasLinea.size - 3) {
                                cdNumParada.append(", ")
                            } else if (j == parada.paradasLinea.size - 2) {
                                cdNumParada.append(getString(R.string.conjuncion_y))
                            }
                        }
                    }
                }

                tvNumParada.contentDescription = cdNumParada.toString()
                val tvDetalleParada = findViewById<TextView>(R.id.tvDetalleParada)
                tvDetalleParada.text = parada.nombreParada
                favoriteButton = findViewById<ImageButton>(R.id.ibParadaFavorita)
                // The star's initial state comes from the database. A SQLException is logged and
                // leaves the button as the layout defines it.
                try {
                    if (dao!!.isParadaFavorita(parada.codParada)) {
                        TransitUtils.markParada(this, favoriteButton!!, parada.codParada.toString())
                    } else {
                        TransitUtils.unmarkParada(this, favoriteButton!!, parada.codParada.toString())
                    }
                } catch (e2: SQLException) {
                    AppLog.logException(TAG, e2)
                }

                favoriteButton!!.setOnClickListener { view: View ->
                    onFavoriteClick(view)
                }
                initButtons()
            } else {
                navigateToMain()
            }
        } catch (e3: Exception) {
            AppLog.logException(TAG, e3)
            navigateToMain()
        }

        // Runs even after navigateToMain, but only when a stop was loaded.
        if (parada != null) {
            val codParadaActual = parada!!.codParada
            if (codParadaActual != null) {
                AnalyticsTracker.getInstance().trackDetail(this, AnalyticsTracker.DetailEvent.PARADA,
                    codParadaActual.toLong().toString())
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_home, menu)
        ThemeHelper.getInstance().applyMenuTheme(this, menu)
        return true
    }

    /**
     * Wait times are fetched again on every resume. If avisos is null or empty, a !! throws, and
     * the catch resets the notice button instead of binding it.
     */
    override fun onResume() {
        super.onResume()
        loadWaitTimes()
        setupLinesList()

        try {
            val onClickListener: StopClickListener? =
                if (avisos != null && !avisos!!.isEmpty()) StopClickListener(this, paradaCodigo) else null
            TransitUtils.bindAvisosButton(
                findViewById<View>(android.R.id.content),
                this,
                R.id.ibAvisoParada,
                avisos!!,
                onClickListener!!,
                false,
                parada!!.codParada.toString()
            )
        } catch (e: Exception) {
            TransitUtils.resetAvisoButtonById(findViewById<View>(android.R.id.content), this, R.id.ibAvisoParada)
        }
    }

    /**
     * Only ever shows the notice button, never hides it. A SQLException is swallowed and leaves
     * avisos unchanged.
     */
    override fun loadContent() {
        try {
            val avisosParada = dao!!.findAvisosByParada(paradaCodigo, null)
            avisos = avisosParada
            if (avisosParada != null && !avisosParada.isEmpty()) {
                findViewById<View>(R.id.ibAvisoParada).visibility = View.VISIBLE
            }
        } catch (e: SQLException) {
        }
    }

    /**
     * Redraws the rows. setNotifyOnChange(false) stops later add and clear calls from notifying by
     * themselves; refreshLineAdapter notifies explicitly afterwards.
     */
    override fun showUnreadAviso() {
        super.showUnreadAviso()
        if (adapter != null) {
            adapter!!.setNotifyOnChange(false)
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * An inner class, so rows can read the activity's esperas, dao and selectedLineIds. The list
     * passed in is the backing list that replaceLines mutates in place.
     */
    private inner class LineasParadaArrayAdapter(context: Context, private val paradasLinea: MutableList<ParadaLinea>) : ArrayAdapter<ParadaLinea>(context, R.layout.linea_parada_o_favorita_item, paradasLinea) {
        /**
         * Returns the destinationName of the first entry whose codLinea matches, or null, which
         * leaves the TextView empty.
         */
        private fun getWaitText(lineCode: Long?): String? {
            if (esperas != null) {
                for (espera in esperas!!) {
                    if (espera.codLinea == lineCode) {
                        return espera.destinationName
                    }
                }
            }
            return null
        }

        /**
         * Returns the first matching entry's minutes, or null when no entry or no esperas exist.
         */
        private fun getWaitMinutes(lineCode: Long?): Int? {
            if (esperas != null) {
                for (espera in esperas!!) {
                    if (espera.codLinea == lineCode) {
                        return espera.espera
                    }
                }
            }
            return null
        }

        /**
         * Marking a line also marks the stop and adds the stop favourite if it is missing.
         * Unmarking removes only the line favourite and its id from selectedLineIds, so the stop
         * stays a favourite.
         */
        private fun onLineFavoriteClick(activity: InformacionParadaActivity, button: ImageButton, stopId: Long?, line: Linea?, view: View) {
            if (view.tag == "unchecked") {
                TransitUtils.markLinea(activity, button, stopId.toString(), line!!.userCodLinea!!)
                TransitUtils.markParada(activity, activity.favoriteButton!!, stopId.toString())
                try {
                    if (!dao!!.isParadaFavorita(activity.parada!!.codParada)) {
                        dao!!.addFavoritaParada(activity.parada!!.codParada)
                        if (activity.parada != null) {
                            val codParada = activity.parada!!.codParada
                            if (codParada != null) {
                                AnalyticsTracker.getInstance().trackButton(activity, AnalyticsTracker.ButtonEvent.ADD_FAVOURITE,
                                    codParada.toLong().toString())
                            }
                        }
                    }
                    dao!!.addFavorita(activity.parada!!.codParada, line.codLinea)
                } catch (e: SQLException) {
                    AppLog.logException(activity.TAG, e)
                }
            } else {
                TransitUtils.unmarkLinea(activity, button, activity.parada!!.codParada.toString(), line!!.userCodLinea!!)
                try {
                    dao!!.deleteFavorita(activity.parada!!.codParada, line.codLinea)
                    activity.selectedLineIds?.remove(line.codLinea)
                } catch (e: SQLException) {
                    AppLog.logException(activity.TAG, e)
                }
            }

            // After either branch the app-wide favourites are reloaded from the database so they
            // match what was just written.
            try {
                val app = activity.app
                app!!.favorites = dao!!.findFavoritas()
            } catch (e1: SQLException) {
                AppLog.logException(activity.TAG, e1)
            }
        }

        fun replaceLines(aux: MutableList<ParadaLinea>) {
            paradasLinea.clear()
            paradasLinea.addAll(aux)
            notifyDataSetChanged()
        }

        /**
         * Reuses convertView when the ListView supplies one and inflates the row layout only
         * otherwise.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View? = convertView
            if (view == null) {
                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = vi.inflate(R.layout.linea_parada_o_favorita_item, null)
            }
            val contentDescription = StringBuilder()
            val paradaLinea = paradasLinea[position]
            val linea = paradaLinea.linea
            if (null != linea) {
                val stopId = paradaLinea.parada!!.codParada
                val tvNumLinea = view!!.findViewById<TextView>(R.id.tvNumLinea)
                tvNumLinea.text = linea.userCodLinea
                contentDescription.append(getString(R.string.linea)).append(' ').append(linea.userCodLinea).append(". ")
                contentDescription.append(getString(R.string.direccion_a))
                val tvDetalleLinea = view.findViewById<TextView>(R.id.tvTextoLinea)
                tvDetalleLinea.text = getWaitText(linea.codLinea)
                contentDescription.append(tvDetalleLinea.text).append(". ")

                val tvEspera = view.findViewById<TextView>(R.id.tvTiempoEspera)
                // Minutes 5 give "5 min.", and 5 replaces #minEspera# in the spoken text. With no
                // entry, null.toString() gives "null", which matches "NULL" ignoring case, so "-
                // min." is shown.
                val waitMinute = getWaitMinutes(linea.codLinea).toString()
                if (!waitMinute.equals("NULL", true)) {
                    tvEspera.text = "$waitMinute min."
                    val minutosEspera = getString(R.string.proximo_bus_en_n_minutos)
                    contentDescription.append(Regex("#minEspera#").replace(minutosEspera, waitMinute))
                } else {
                    tvEspera.text = "- min."
                }

                val button = view.findViewById<ImageButton>(R.id.ibLineaFavorita)
                try {
                    // Keeps selectedLineIds in step with the database as rows are drawn; the
                    // contains check stops the same id being added twice.
                    if (dao!!.isFavoritaParadaLinea(stopId, linea.codLinea)) {
                        TransitUtils.markLinea(this@InformacionParadaActivity, button, stopId.toString(), linea.userCodLinea!!)
                        if (!selectedLineIds!!.contains(linea.codLinea!!)) {
                            selectedLineIds.add(linea.codLinea!!)
                        }
                    } else {
                        TransitUtils.unmarkLinea(this@InformacionParadaActivity, button, stopId.toString(), linea.userCodLinea!!)
                    }
                } catch (e: SQLException) {
                    AppLog.logException(TAG, e)
                }

                // Reassigned on every bind, so a recycled row acts on its current line and stop.
                button.setOnClickListener { view: View ->
                    onLineFavoriteClick(this@InformacionParadaActivity, button, stopId, linea, view)
                }

                // When the line has no notices, lineClickListener!! (or avisosLinea!! when the
                // list is null) throws, and the catch resets the row's notice button.
                try {
                    var lineClickListener: LineClickListener? = null
                    val avisosLinea = dao!!.findAvisosByLinea(linea.codLinea, null)
                    if (avisosLinea != null && avisosLinea.size > 0) {
                        lineClickListener = LineClickListener(this@InformacionParadaActivity, linea.codLinea)
                    }
                    TransitUtils.bindAvisosButtonDarkBackground(view, this@InformacionParadaActivity, R.id.ibAvisosLineaFavorita, avisosLinea!!, lineClickListener!!, true, linea.userCodLinea!!, false)
                } catch (e: Exception) {
                    TransitUtils.resetAvisoButtonById(view, this@InformacionParadaActivity, R.id.ibAvisosLineaFavorita)
                }
                bindOnDemandButton(view, R.id.ibDemanda, linea, (paradaLinea as ParadaLinea?)!!.parada)
            }

            view!!.contentDescription = contentDescription.toString()
            return view
        }
    }
}
