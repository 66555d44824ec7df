/*
 * Shows the user's favourite stops and their favourite lines as one list, with live bus wait times
 * and notice buttons. onCreate reads the favourites from TransitRepository into context.favorites.
 * cargarFavoritas then turns them into ParadaEntry records and code lists. actualizarTiemposEspera
 * sends the stop codes to EmtCoreClient, and onResponse stores the returned waits and rebinds the
 * list through actualizarListaFavoritas. FavoritasArrayAdapter draws stop rows and line rows, and
 * records each row's kind in tiposVista for the item click handler. Favourite buttons write to the
 * repository and also update paradasFavoritas, which decides whether each button is drawn as
 * marked.
 */
package es.beldevo.emt.activities

import app.adapter.SelectableArrayAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.database.TransitRepository
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Favorita
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.MinutosEspera
import es.beldevo.emt.model.Parada
import java.sql.SQLException
import ui.listeners.LineClickListener
import ui.listeners.StopClickListener
import app.net.EmtCoreClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.dialogs.DialogHelper
import app.dialogs.PromptCallback
import app.dialogs.ThemeHelper
import app.core.AnalyticsTracker
import app.core.AppLog
import app.core.TransitUtils

/**
 * The activity is its own Retrofit callback, so the wait-time reply arrives in onResponse or
 * onFailure below.
 */
class MisParadasActivity : ParadaDemandableActivity(), Callback<List<MinutosEspera>> {
    private var refreshIcon: ImageView? = null
    /**
     * Codes of the favourite stops that have a non-null code, rebuilt by cargarFavoritas; they are
     * the request sent for wait times and the stop list for loadContent.
     */
    val codigosParada = ArrayList<Long>()
    lateinit var dataService: TransitRepository
    /**
     * Codes of the favourite lines, rebuilt by cargarFavoritas and used by loadContent to look up
     * notices.
     */
    private val lineasIds = ArrayList<Long>()
    /**
     * The last non-empty wait-time reply. It is null until the first reply arrives, and bindLinea
     * then shows "- min." for every line.
     */
    var minutosEspera: List<MinutosEspera>? = null
    /**
     * Set in onPause so that onResume reloads the favourites only after a real pause, not on the
     * first resume that follows onCreate.
     */
    private var paused = false
    /**
     * In-memory record of which stops and lines are favourites, with codes kept as strings. The
     * marked or unmarked state of the row buttons is read from here, not from the repository.
     */
    var paradasFavoritas: MutableList<ParadaEntry> = ArrayList()
    /**
     * Maps a list position to "P" for a stop row or "L" for a line row. getView fills it as rows
     * are drawn, and the item click reads it.
     */
    var tiposVista: MutableMap<Int, String> = HashMap()

    /**
     * Mixes two row kinds in one list. A stop row is followed by that stop's favourite line rows.
     * A line row names its stop, the nearest stop row above it in the list.
     */
    inner class FavoritasArrayAdapter(activity: Activity, listaFavoritas: MutableList<Favorita>) :
        SelectableArrayAdapter<Favorita>(activity, R.layout.parada_favorita_item, listaFavoritas) {
        // Holds the same list object that was passed to the constructor (see init), so
        // updateFavoritas changes that list in place.
        private val favoritas: MutableList<Favorita>
        // The stop favourite most recently drawn by getView. bindLinea finds its stop by scanning
        // the list rather than by reading this field.
        private var ultimoFavorito: Favorita? = null

        // Fills a stop row: its title, a detail line, a spoken description listing the stop's
        // lines, the favourite toggle, the rename button and the notices button.
        private fun bindParada(it: Favorita?, v: View) {
            var descripcion : TextView = v.findViewById(R.id.tvNumParada)
            var tabPanel : TextView = v.findViewById(R.id.tvDetalleParada)
            if (it == null) return
            // The title is the saved name when it is non-blank after trimming characters up to
            // space, otherwise the stop code; a name of "  " therefore shows the code.
            if (it.nombre?.trim { c -> c <= ' ' }?.isNotEmpty() == true) {
                descripcion.text = it.nombre.toString()
            } else {
                descripcion.text = it.codParada.toString()
            }

            var contentDescription = getString(R.string.parada_favorita_item_content_description)
            // escapeReplacement makes any $ or backslash in the name literal text instead of a
            // group reference.
            contentDescription = Regex("#nombreParada#").replace(contentDescription, Regex.escapeReplacement(it.nombre.toString()))

            try {
                val parada = dataService.findParada(it.codParada)
                val textoDetalleParada = StringBuilder()
                // The code is prefixed only when the name differs from the code's text. For stop
                // 123 named "123" the detail is just the stop name; for stop 123 named "Casa" it
                // is "123 " followed by the stop name.
                if (it.nombre != it.codParada.toString()) {
                    textoDetalleParada.append(parada!!.codParada)
                    textoDetalleParada.append(" ")
                }
                textoDetalleParada.append(parada!!.nombreParada)
                val text = textoDetalleParada.toString()
                tabPanel.text = text
                // Only the spoken text swaps " - " for ", "; the visible detail keeps the dashes.
                contentDescription = Regex("#descripcionParada#").replace(contentDescription, Regex(" - ").replace(text, ", "))
                val textoLineas = StringBuilder(contentDescription)
                val paradasLinea = parada.paradasLinea
                if (paradasLinea != null && paradasLinea.size > 0) {
                    // A single line uses the singular label. With several lines, ", " goes after
                    // every line but the last two, and the conjunction string goes before the
                    // last. For three lines, i=0 gets ", ", i=1 gets the conjunction and i=2 gets
                    // nothing.
                    if (paradasLinea.size == 1) {
                        textoLineas.append(getString(R.string.linea))
                        textoLineas.append(' ')
                        textoLineas.append(paradasLinea[0].linea!!.userCodLinea)
                    } else {
                        textoLineas.append(getString(R.string.lineas))
                        textoLineas.append(' ')
                        for (i in paradasLinea.indices) {
                            val paradaLinea = paradasLinea[i]
                            textoLineas.append(paradaLinea.linea!!.userCodLinea)
                            if (i <= paradasLinea.size - 3) {
                                textoLineas.append(", ")
                            } else if (i == paradasLinea.size - 2) {
                                textoLineas.append(getString(R.string.conjuncion_y))
                            }
                        }
                    }
                }
                contentDescription = textoLineas.toString()
            } catch (e: SQLException) {
                tabPanel.text = ""
                AppLog.logErrorWithException(TAG, "dibujarParada", e)
            }

            // This is set after the try, so it holds whichever version of the description was
            // reached.
            v.contentDescription = contentDescription

            val botonParada : ImageButton = v.findViewById(R.id.ibParadaFavorita)

            // The toggle's initial state comes from paradasFavoritas, so it follows in-memory
            // changes made on this screen.
            if (contieneParada(paradasFavoritas, it.codParada)) {
                TransitUtils.markParada(this@MisParadasActivity, botonParada, it.nombre.toString())
            } else {
                TransitUtils.unmarkParada(this@MisParadasActivity, botonParada, it.nombre.toString())
            }

            // The button tag is read as a String, and "unchecked" means the tap adds the stop.
            // Adding saves the stop under its displayed title, but only when the repository does
            // not already have it, and then records it locally without rebuilding the list.
            botonParada.setOnClickListener { vv ->
                val isFavoritaValue = vv.tag as String
                if (isFavoritaValue == "unchecked") {
                    TransitUtils.markParada(this@MisParadasActivity, botonParada, it.codParada.toString())
                    try {
                        if (!dataService.isParadaFavorita(it.codParada)) {
                            dataService.addFavoritaWithNombre(it.codParada, descripcion.text.toString())
                            val codParada = it.codParada
                            if (codParada != null) {
                                AnalyticsTracker.getInstance().trackButton(
                                    this@MisParadasActivity,
                                    AnalyticsTracker.ButtonEvent.ADD_FAVOURITE,
                                    codParada.toString()
                                )
                            }
                        }
                    } catch (e: SQLException) {
                        AppLog.logErrorWithException(TAG, "dibujarParada", e)
                    }
                    // The local entry is added even when the repository write above failed.
                    paradasFavoritas.add(ParadaEntry(it.codParada))
                } else {
                    // Removing deletes the stop's favourites from the repository, drops its local
                    // entry and reloads the list so that the row disappears.
                    TransitUtils.unmarkParada(this@MisParadasActivity, botonParada, it.codParada.toString())
                    try {
                        dataService.deleteFavoritasByParada(it.codParada)
                    } catch (e3: SQLException) {
                        AppLog.logErrorWithException(TAG, "dibujarParada", e3)
                    }
                    eliminarParada(paradasFavoritas, it.codParada)
                    actualizarListaFavoritas()
                }
            }

            val botonEditarParada : ImageButton? = v.findViewById(R.id.ibEditarParadaFavorita)
            if (botonEditarParada != null) {
                botonEditarParada.visibility = View.VISIBLE

                val contentDescription = getString(R.string.editar_nombre_de_parada)
                val textDescription = Regex("#nombreParada#").replace(contentDescription, Regex.escapeReplacement(it.nombre.toString()))
                botonEditarParada.contentDescription = textDescription

                botonEditarParada.setOnClickListener { _ ->
                    val dtit: String = getText(R.string.txt_dialogo_cambiar_nombre_parada_favorita).toString()
                    val dm: String = dtit.replace("#codParada#", "" + it.codParada!!, false)

                    // The maximum name length depends on the screen: 70 on extra-large screens
                    // (checked first), 50 on large screens, otherwise 30.
                    var numCharsMax = 30
                    if( TransitUtils.isXLargeScreen(context)  ) {
                        numCharsMax = 70
                    } else {
                        if( TransitUtils.isLargeScreen(context) ) {
                            numCharsMax = 50
                        }
                    }

                    DialogHelper.getInstance().showPromptWithText(
                        this@MisParadasActivity, getString(R.string.title_dialogo_cambiar_nombre_parada_favorita),
                        dm, "", android.text.InputType.TYPE_CLASS_TEXT, it.nombre!!, numCharsMax, false,
                              object : PromptCallback {
                            override fun onConfirm(value: String) {
                                // An empty answer restores the code as the name. For stop 123 the
                                // name becomes "123", which then matches the test in bindParada so
                                // the code is not repeated in the detail.
                                if (TextUtils.isEmpty(value)) {
                                    it.nombre = "" + it.codParada!!
                                } else {
                                    it.nombre = value
                                }
                                try {
                                    dataService.updateFavoritaNombre(it)

                                } catch (e2: SQLException) {
                                    AppLog.logError(
                                        TAG,
                                        "dibujarParada",
                                        "intentando actualizar una parada favorita que seguramente ya no existe."
                                    )
                                }
                                // Rebinding the same view shows the new name without reloading the
                                // whole list.
                                bindParada(it, v)
                                if (it != null){
                                    val codParada = it.codParada
                                    if (codParada != null) {
                                        AnalyticsTracker.getInstance().trackButton(
                                            this@MisParadasActivity,
                                            AnalyticsTracker.ButtonEvent.EDIT_FAVOURITE,
                                            codParada.toString()
                                        )
                                    }
                                }

                            }

                            override fun onCancel() {

                            }
                        }
                    )
                }

            }
            try {
                val codParada = it.codParada
                // Notices are looked up through the application's data service for this stop only.
                val avisos = app!!.getOrInitDataService()?.findAvisosByParada(codParada, null)
                if (avisos != null && !avisos.isEmpty()) {
                    for (p in avisos) {
                        p.isAceptadoFlag
                    }
                }
                // The listener exists only when there are notices. When there are none, the
                // non-null assertions on the next call throw, and the catch resets the notices
                // button instead.
                var stopListener: StopClickListener? = null
                if (avisos != null && avisos.size > 0) {
                    stopListener = StopClickListener(this@MisParadasActivity, codParada)
                }
                TransitUtils.bindAvisosButtonDarkBackground(v, this@MisParadasActivity, R.id.ibAvisoParada, avisos!!, stopListener!!, false, codParada.toString(), true)
            } catch (e: Exception) {
                TransitUtils.resetAvisoButtonById(v, this@MisParadasActivity, R.id.ibAvisoParada)
            }

        }

        // ultimo is the nearest stop row above this line row, or null when no stop row precedes
        // it.
        private fun bindLinea(it: Favorita, v: View, ultimo: Favorita?) {
            val numero = v.findViewById<TextView>(R.id.tvNumLinea)
            val tabPanel = v.findViewById<TextView>(R.id.tvTextoLinea)
            val contentDescription = StringBuilder()
            if (numero != null) {
                numero.text = it.userCodLinea
                var linea = context.getString(R.string.linea_favorita_item_content_description)
                // The spoken text names the stop by the preceding stop row's name, and falls back
                // to this favourite's stop code when no stop row precedes it.
                linea = if (ultimo != null)
                    Regex("#codParada#").replace(linea, Regex.escapeReplacement(ultimo.nombre.toString()))
                else
                    Regex("#codParada#").replace(linea, it.codParada.toString())
                linea = Regex("#codLinea#").replace(linea, it.userCodLinea)
                try {
                    // The direction comes from the first wait record that matches both stop and
                    // line. It is null when no waits have arrived or nothing matches.
                    val texto = buscarTextoEspera(it.codParada, it.codLinea)
                    tabPanel.text = texto
                    if (tabPanel.text != null) {
                        contentDescription.append(Regex("#direccionLinea#").replace(linea, tabPanel.text.toString()))
                    }
                    val esperaLinea = v.findViewById<TextView>(R.id.tvTiempoEspera)
                    val minutosEspera = minutosEspera
                    // The wait shows "- min." when no reply has arrived, the reply was empty, or
                    // no record matches. A value of "NULL" in any case leaves the text as
                    // inflated. A wait of 5 shows "5 min." and adds the next-bus sentence to the
                    // spoken text.
                    if (minutosEspera != null) {
                        if (!minutosEspera.isEmpty()) {
                            val espera = buscarMinutosEspera(it.codParada!!, it.codLinea!!)
                            if (espera.isEmpty()) {
                                esperaLinea.text = "- min."
                            } else if (!espera.equals("NULL", ignoreCase = true)) {
                                esperaLinea.text = "$espera min."
                                var textoEspera = getString(R.string.proximo_bus_en_n_minutos)
                                textoEspera = Regex("#minEspera#").replace(textoEspera, espera)
                                contentDescription.append(textoEspera)
                            }
                        } else {
                            esperaLinea.text = "- min."
                        }
                    } else {
                        esperaLinea.text = "- min."

                    }
                } catch (e: SQLException) {
                    tabPanel.text = ""
                    AppLog.logErrorWithException(TAG, "dibujarLinea", e)
                }

                try {
                    val idLinea = it.codLinea
                    // Line notices are looked up by line code, in the same way as stop notices in
                    // bindParada.
                    val avisos = app!!.getOrInitDataService()?.findAvisosByLinea(idLinea, null)
                    if (avisos != null && !avisos.isEmpty()) {
                        for (aviso in avisos) {
                            aviso.isAceptadoFlag
                        }
                    }
                    var lineListener: LineClickListener? = null
                    // As for stops, no notices means the non-null assertions throw, and the catch
                    // resets the button.
                    if (avisos != null && avisos.size > 0) {
                        lineListener = LineClickListener(this@MisParadasActivity, idLinea)
                    }
                    TransitUtils.bindAvisosButtonDarkBackground(v, this@MisParadasActivity, R.id.ibAvisosLineaFavorita, avisos!!, lineListener!!, true, it.userCodLinea, false)
                } catch (e: Exception) {
                    TransitUtils.resetAvisoButtonById(v, this@MisParadasActivity, R.id.ibAvisosLineaFavorita)
                }
                v.contentDescription = contentDescription.toString()
                bindLineaButtons(v, it, ultimo)
                try {
                    // The on-demand button is bound only when a stop row precedes this line and
                    // both the line and the stop are found in the repository.
                    val l: Linea? = dataService.findLineaByCod(it.codLinea)
                    if (ultimo != null) {
                        val p: Parada? = dataService.findParada(ultimo.codParada)
                        if (l != null && p != null) {
                            bindOnDemandButton(v, R.id.ibDemanda, l, p)
                        }
                    }
                } catch (e: SQLException) {
                    AppLog.logErrorWithException(TAG, "dibujarLinea", e)
                }
            }
        }

        // Sets the line favourite toggle and its tap action. The initial mark is applied only when
        // the stop row above has a name.
        private fun bindLineaButtons(v: View, it: Favorita, ultimo: Favorita?) {
            val ibFavorita: ImageButton = v.findViewById<ImageButton>(R.id.ibLineaFavorita)
            if (!contieneLinea(paradasFavoritas, it.codParada, it.codLinea)) {
                if (ultimo != null && ultimo.nombre != null) {
                    TransitUtils.unmarkLinea(this@MisParadasActivity, ibFavorita, ultimo.nombre.toString(), "" + it.codLinea)
                }
            } else {
                if (ultimo != null && ultimo.nombre != null) {
                    TransitUtils.markLinea(this@MisParadasActivity, ibFavorita, ultimo.nombre.toString(), "" + it.codLinea)
                }
            }
            ibFavorita.setOnClickListener { vv ->
                val isFavoritaValue = vv.tag as String
                // Adding a line first saves its stop as a favourite if it is missing, using the
                // stop row's name, then saves the line. After that it records the line locally,
                // creating the stop entry if needed, and reloads the list.
                if (isFavoritaValue == "unchecked") {
                    TransitUtils.markLinea(this@MisParadasActivity, ibFavorita)
                    try {
                        if (!dataService.isParadaFavorita(it.codParada)) {
                            if (ultimo != null && ultimo.nombre != null) {
                                dataService.addFavoritaWithNombre(it.codParada, ultimo.nombre!!)
                            }
                            val numParada = it.codParada
                            if (numParada != null) {
                                AnalyticsTracker.getInstance().trackButton(
                                    this@MisParadasActivity,
                                    AnalyticsTracker.ButtonEvent.ADD_FAVOURITE,
                                    numParada.toString()
                                )
                            }
                        }
                        dataService.addFavorita(it.codParada, it.codLinea)
                    } catch (e: SQLException) {
                        AppLog.logErrorWithException(TAG, "configureIvFavorita", e)
                    }
                    actualizarLineaFavorita(paradasFavoritas, it.codParada, it.codLinea)
                    actualizarListaFavoritas()
                } else {
                    // Removing a line updates the repository and the in-memory record only. The
                    // row stays until the list is next reloaded.
                    TransitUtils.unmarkLinea(this@MisParadasActivity, ibFavorita)
                    try {
                        dataService.deleteFavorita(it.codParada, it.codLinea)
                    } catch (e2: SQLException) {
                        AppLog.logErrorWithException(TAG, "configureIvFavorita", e2)
                    }
                    quitarLinea(paradasFavoritas, it.codParada, it.codLinea)
                }
            }
        }

        // Returns the destination name of the first wait record for this stop and line, or null.
        private fun buscarTextoEspera(codParada: Long?, codLinea: Long?): String? {
            if (minutosEspera != null) {
                val encontrado = minutosEspera!!.firstOrNull { minutoEspera -> minutoEspera.codParada == codParada && minutoEspera.codLinea == codLinea }
                if (encontrado != null) return encontrado.destinationName
            }
            return null
        }

        // A new view is inflated on every call, so convertView is not reused. It is returned only
        // when the item at this position is null.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View? = convertView
            val it: Favorita? = favoritas[position]
            if (it != null) {
                // An id ending in "/" marks a stop row; any other id, including null, is drawn as
                // a line row. The row type is recorded by position so the item click can choose
                // which screen to open.
                if (it.id != null && it.id!!.endsWith("/")) {
                    view =
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE).let { it as LayoutInflater }.inflate(R.layout.parada_favorita_item, null)
                    ultimoFavorito = it
                    bindParada(it, view!!)
                    tiposVista[position] = "P"
                } else {
                    view =
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE).let { it as LayoutInflater }.inflate(R.layout.linea_parada_o_favorita_item, null)
                    // The stop that owns this line is the last stop row before this position.
                    // Finding it scans the list up to here on every draw.
                    bindLinea(it, view!!, favoritas.subList(0, position).lastOrNull { f -> f.id?.endsWith("/") == true })
                    tiposVista[position] = "L"
                }
            }

            return view!!
        }

        // Returns the wait of the first record that matches both codes, as text, or "" when none
        // matches. The caller must ensure minutosEspera is not null.
        private fun buscarMinutosEspera(codParada: Long, codLinea: Long): String {
            minutosEspera!!.forEach { minuto ->
                if (minuto.codParada != null && minuto.codParada == codParada) {
                    if (minuto.codLinea != null && minuto.codLinea == codLinea) {
                        return minuto.espera.toString()
                    }
                }
            }
            return ""
        }

        // Clears, then copies. aux must not be the adapter's own list, because clearing first
        // would empty both.
        fun updateFavoritas(aux: List<Favorita>) {
            favoritas.clear()
            favoritas.addAll(aux)
            notifyDataSetChanged()
        }

        init {
            favoritas = listaFavoritas
        }
    }

    /**
     * One favourite stop together with the codes of its favourite lines, all kept as strings so
     * that lookups compare text.
     */
    inner class ParadaEntry {
        val codigo: String
        val lineas: MutableList<String> = ArrayList()

        /**
         * A null code is stored as the string "null".
         */
        constructor(parada: Long?) {
            this.codigo = parada.toString()
        }

        constructor(parada: String) {
            this.codigo = parada
        }

        fun addLinea(linea: Long?) {
            lineas.add(linea.toString())
        }

        fun removeLinea(linea: String) {
            lineas.remove(linea)
        }

        fun addLineaNombre(linea: String) {
            lineas.add(linea)
        }

    }

    /**
     * Método OnCreate de la Actividad que se encarga de redibujar la lista con las paradas
     * favoritas
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // context and dataService are set before anything else, because the list loading, the
        // adapter and every handler use them.
        super.onCreate(savedInstanceState)
        context = application as EmtApp
        dataService = context.getOrInitDataService()!!
        try {
            context.favorites = dataService.findFavoritas()
        } catch (e: SQLException) {
            AppLog.logException(TAG, e)
        }
        setContentView(R.layout.mis_paradas_activity)
        setToolbarTitle(getString(R.string.mis_paradas))
        // cargarFavoritas must run before actualizarTiemposEspera, because the request sends the
        // codigosParada it fills.
        cargarFavoritas(context.favorites)
        // Wait times are requested only when there is at least one favourite and a network
        // connection.
        if (context.favorites.size > 0) {
            if (TransitUtils.isNetworkConnected(context)) {
                actualizarTiemposEspera()
            } else {
                DialogHelper.getInstance().showNoInternetToast(this)
            }
        }


        val lista = findViewById<ListView>(android.R.id.list)
        // A new adapter is created only when the list has none; otherwise the existing adapter is
        // refilled.
        if (lista.adapter == null) {
            // The adapter gets its own copy, so its clear-and-fill never empties
            // context.favorites.
            adapter = FavoritasArrayAdapter(this, context.favorites.toMutableList())
            lista.adapter = adapter
            lista.emptyView = findViewById(android.R.id.empty)
            lista.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->

                    if (tiposVista[position].equals("P")) {
                        try {
                            val info = Intent(context, InformacionParadaActivity::class.java)
                            val paradaActiva = dataService.findParada(adapter!!.getItem(position)!!.codParada)
                            info.putExtra("paradaActiva", paradaActiva)
                            startActivity(info)

                        } catch (e: SQLException) {
                            AppLog.logException(TAG, e)
                            navigateToMain()
                        }
                    } else {
                        try {
                            val info = Intent(context, InformacionLineaActivity::class.java)
                            // The line is looked up by the code shown in the tapped row, not
                            // through the adapter item.
                            val numLinea = view.findViewById<TextView>(R.id.tvNumLinea)
                            val lineaActiva = dataService.findLineaByUserCod(numLinea.text.toString())
                            info.putExtra("lineaActiva", lineaActiva)
                            startActivity(info)

                        } catch (e: SQLException) {
                            AppLog.logErrorWithException(TAG, "onCreate", e)
                            navigateToMain()
                        } catch (e: Exception) {
                            AppLog.logErrorWithException(TAG, "onCreate", e)
                            navigateToMain()
                        }
                    }
                }

        } else {
            (lista.adapter as FavoritasArrayAdapter).updateFavoritas(context.favorites)
        }


    }

    /**
     * Método CallBack que rellena la lista de paradas favoritas con las respuesta recibida en la
     * llamada al servicio para obtener los minutos de espera de las paradas y lineas de la lista
     * de favoritas
     */
    override fun onResponse(call: Call<List<MinutosEspera>>, response: Response<List<MinutosEspera>>) {
        // Only a non-empty reply replaces minutosEspera, so an empty reply keeps the previous
        // times on screen. Either way the refresh icon stops one second later.
        if (!response.body().isNullOrEmpty()) {
            minutosEspera = response.body()
            actualizarListaFavoritas()
        }
        Handler().postDelayed({ stopRefreshIcon() }, 1000)
    }

    /**
     * On failure the previous wait times stay, and the icon is reset one second later.
     */
    override fun onFailure(call: Call<List<MinutosEspera>>, t: Throwable) {
        AppLog.logError(TAG, "CallBack.onFailure", "Error: ${t.message}")
        Handler().postDelayed({ clearRefreshIcon() }, 1000)
    }

    /**
     * Solicita al servicio los minutos de espera de las paradas favoritas.
     */
    @SuppressLint("NewApi")
    fun actualizarTiemposEspera() {
        try {
            // The request is asynchronous and reports back to this activity. It uses the stop
            // codes from the most recent cargarFavoritas call.
            EmtCoreClient(this).getEsperasAsync(codigosParada, this)
        } catch (e: EmtCoreClient.ClientException) {
            e.printStackTrace()
            clearRefreshIcon()
        }

    }

    /**
     * Método que se encarga de transformar la lista de favoritos (con lineas y/o paradas)
     * en una sóla lista de paradas, cada una con una lista asociada de las líneas favoritas
     * para esa parada.
     *
     * @param favoritos La lista de paradas/líneas favoritas que hay
     */
    private fun cargarFavoritas(favoritos: List<Favorita>?) {
        // A null list leaves all previous state untouched. Each stop row must come before its
        // lines, because a line is attached to the last stop seen, and a line with no stop before
        // it makes p!! throw.
        if (favoritos != null) {
            paradasFavoritas.clear()
            codigosParada.clear()
            lineasIds.clear()
            var p: ParadaEntry? = null
            for (f in favoritos) {
                val esParada = f.id?.endsWith("/")

                // A favourite whose id ends in "/" is a stop; any other id, including null, is a
                // line of the preceding stop.
                if(true == esParada) {
                    p = ParadaEntry(f.codParada)
                    paradasFavoritas.add(p)
                    val codParada = f.codParada
                    if (codParada != null) {
                        codigosParada.add(codParada)
                    }
                } else {
                    p!!.addLinea(f.codLinea)
                    val codLinea = f.codLinea
                    if (codLinea != null) {
                        lineasIds.add(codLinea)
                    }
                }
            }
        }
    }

    private var adapter: FavoritasArrayAdapter? = null

    /**
     * Looks up entries by code string; each helper acts only on the first entry with a matching
     * stop code.
     */
    companion object FavoritasListHelper {
        private fun contieneLineaPorCodigo(
            lista: List<ParadaEntry>?,
            codParada: String,
            codLinea: String
        ): Boolean {
            if (lista != null) {
                var encontrado = lista.firstOrNull { parada -> parada.codigo == codParada }
                // Only the first entry with that stop code is checked for the line.
                if (encontrado != null) return encontrado.lineas.any { it == codLinea }
            }
            return false
        }

        private fun eliminarParadaPorCodigo(lista: MutableList<ParadaEntry>?, codParada: String) {
            if (lista != null) {
                val encontrado = lista.firstOrNull { it.codigo == codParada }
                if (encontrado != null) lista.remove(encontrado)
            }
        }

        private fun quitarLineaPorCodigo(lista: List<ParadaEntry>, codParada: String, codLinea: String) {
            // Does nothing when no entry has that stop code.
            lista.firstOrNull { it.codigo == codParada }?.removeLinea(codLinea)
        }

        fun contieneLinea(
            lista: List<ParadaEntry>,
            codParada: Long?,
            codLinea: Long?
        ): Boolean {
            return contieneLineaPorCodigo(lista, codParada.toString(), codLinea.toString())
        }

        fun eliminarParada(lista: MutableList<ParadaEntry>, codParada: Long?) {
            eliminarParadaPorCodigo(lista, codParada.toString())
        }

        fun quitarLinea(lista: List<ParadaEntry>, codParada: Long?, codLinea: Long?) {
            quitarLineaPorCodigo(lista, codParada.toString(), codLinea.toString())
        }
    }

    private fun contieneParadaPorCodigo(lista: List<ParadaEntry>?, codParada: String): Boolean {
        // True when any entry has the code; a null list counts as not found.
        val encontrado = lista?.any { parada -> parada.codigo == codParada } ?: false
        AppLog.debugDetails(
            TAG,
            "contieneParada",
            "No existe la parada " + codParada + " en la lista de favoritos"
        )
        return encontrado
    }

    fun contieneParada(lista: List<ParadaEntry>, codParada: Long?): Boolean {
        return contieneParadaPorCodigo(lista, codParada.toString())
    }

    /**
     * Reloads the favourites from the repository, keeps the previous context.favorites if the
     * reload fails, and gives the adapter a fresh copy. paradasFavoritas is not rebuilt here.
     */
    fun actualizarListaFavoritas() {
        try {
            context.favorites = dataService.findFavoritas()
        } catch (e: SQLException) {
            AppLog.logException(TAG, e)
        }
        val aux = ArrayList<Favorita>(context.favorites)
        val lista: ListView = findViewById(android.R.id.list)
        if (lista.adapter == null) {
            adapter = FavoritasArrayAdapter(this, aux)
            lista.adapter = adapter
        } else {
            val adapter = lista.adapter as FavoritasArrayAdapter
            adapter.updateFavoritas(aux)
        }
    }

    /**
     * Appends the line to the stop's entry, or creates the entry when the stop is absent. The line
     * is not checked for duplicates.
     */
    private fun actualizarLineaFavoritaPorCodigo(lista: MutableList<ParadaEntry>?, codParada: String, codLinea: String) {
        val encontrado = lista?.firstOrNull { it.codigo == codParada }
        if(null != encontrado) {
            encontrado.addLineaNombre(codLinea)
        } else {
            val p = ParadaEntry(codParada)
            p.addLineaNombre(codLinea)
            lista!!.add(p)
        }
    }

    fun actualizarLineaFavorita(lista: MutableList<ParadaEntry>, codParada: Long?, codLinea: Long?) {
        actualizarLineaFavoritaPorCodigo(lista, codParada.toString(), codLinea.toString())
    }

    /**
     * Método Override que se ejecuta cuando se despliega el menú contextual de la actividad
     * e incluye la opción para recargar las líneas mostradas
     *
     * @param menu El menú que se despliega de la opción
     * @return True, ya que implementamos un listener en el botón.
     */
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The refresh action is added only if favourites existed when the menu was created.
        val numFavpritos = context.favorites.size.toLong()
        if (numFavpritos > 0) {
            val inflater = menuInflater
            inflater.inflate(R.menu.menu_activity_refresh, menu)
            val theme = ThemeHelper.getInstance()
            theme.applyMenuTheme(this@MisParadasActivity, menu)
            refreshIcon = menu.findItem(R.id.action_refresh).actionView as ImageView

            // A partir de API 22 se usa otro recurso para el icono de recarga
            if (Build.VERSION.SDK_INT >= 22) {
                refreshIcon?.setImageResource(2131231074)
            } else {
                refreshIcon?.setImageResource(R.drawable.ico_recargar_top)
            }
            val d: Drawable? = refreshIcon?.drawable
            if (d != null) {
                theme.applyToDrawable(this@MisParadasActivity, d, themeColor)
            }
            // A tap starts the rotation, reloads the favourites and requests new waits. The
            // rotation is stopped by stopRefreshIcon or clearRefreshIcon once the reply arrives or
            // fails.
            val rotation = AnimationUtils.loadAnimation(this, R.anim.refresh)
            refreshIcon?.setOnClickListener { v ->
                refreshIcon?.startAnimation(rotation)
                if (TransitUtils.isNetworkConnected(context)) {
                    try {
                        context.favorites = dataService.findFavoritas()
                    } catch (e: SQLException) {
                        AppLog.logError(TAG, "onCreateOptionsMenu", "intentando actualizar una parada favorita que seguramente ya no existe.")
                    }
                    refreshIcon?.startAnimation(rotation)
                    refreshIcon?.contentDescription=getString(R.string.btn_actualizando)
                    actualizarTiemposEspera()
                    AnalyticsTracker.getInstance().trackButton(this, AnalyticsTracker.ButtonEvent.REFRESH_BUS_STOPS, null)

                } else {
                    DialogHelper.getInstance().showNoInternetToast(this)
                    clearRefreshIcon()
                }
            }
        }
        // Returns true even when no items were added, so the menu is still shown.
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean { // Handle item selection
        return when (menuItem.itemId) {
            // The refresh work is done by the action view's click listener, so selecting the item
            // only reports it as handled.
            R.id.action_refresh -> true
            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    public override fun onPause() {
        super.onPause()
        paused = true
    }

    public override fun onResume() {
        super.onResume()
        // paused is cleared only after a successful reload, so a failed reload is retried on the
        // next resume.
        if (paused) {
            try {
                val lista = dataService.findFavoritas()
                cargarFavoritas(lista)
                // The adapter is refilled from the reloaded list, and cargarFavoritas rebuilds
                // paradasFavoritas and the code lists.
                adapter!!.updateFavoritas(lista)
                paused = false
            } catch (e: SQLException) {
                AppLog.logError(TAG, "onResume", "intentando actualizar las paradas favoritas.")
            }
        }
    }

    /**
     * Loads notices for the favourite lines and stops. avisos is null when there are no stop
     * codes, and a database error leaves avisos unchanged.
     */
    override fun loadContent() {
        try {
            if (lineasIds == null && codigosParada == null) {
                avisos = null
            } else {
                val lineas: Array<Long> = lineasIds.toTypedArray()
                val paradas: Array<Long> = codigosParada.toTypedArray()
                avisos = if( paradas.isNotEmpty() )
                    dataService.findAvisosByLineasAndParadas(lineas, paradas, null)
                else
                    null
            }
        } catch (e: SQLException) {
        }
    }

    /**
     * Redraws every row so that the notice buttons reflect the notice state.
     */
    override fun showUnreadAviso() {
        super.showUnreadAviso()
        if (adapter != null) {
            adapter!!.setNotifyOnChange(false)
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Used when the request fails or there is no network; it restores the idle description.
     */
    private fun clearRefreshIcon(){
        if (null != refreshIcon) {
            refreshIcon?.clearAnimation()
            refreshIcon?.contentDescription = getString(R.string.recargar_informacion)
        }
    }

    /**
     * Used after a reply; it does the same as clearRefreshIcon.
     */
    private fun stopRefreshIcon(){
        if (null != refreshIcon) {
            refreshIcon?.clearAnimation()
            refreshIcon?.contentDescription = getString(R.string.recargar_informacion)
        }
    }

    val TAG: String = MisParadasActivity::class.java.simpleName
    /**
     * The application object, assigned in onCreate. Every later use depends on that assignment.
     */
    lateinit var context: EmtApp
}
