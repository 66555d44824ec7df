/*
 * Shows one transit line's stops for one direction at a time. It marks the stop nearest the user
 * and the stops where live buses are reported, and links to the map, timetable, notice and stop
 * screens. onCreate loads the line and both stop lists from the local repository. onResume queues
 * a network request for the line's buses and rebuilds the list, and onResponse stores the buses
 * and rebuilds it again. Location updates recompute the nearest stops but redraw only after a move
 * of more than 25 m. The shared field sentido (1 or 2) decides which list the adapter shows, which
 * list a tapped row is read from and which bus direction counts as present.
 */
package es.beldevo.emt.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationListener
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.core.AnalyticsTracker
import app.core.AppLog
import app.core.TransitUtils
import app.database.TransitRepository
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Autobus
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.ParadaLinea
import java.sql.SQLException
import java.util.Locale
import ui.listeners.LineClickListener
import ui.listeners.StopClickListener
import app.net.EmtCoreClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Also serves as the location listener and as the Retrofit callback for the bus request that
 * refreshBuses queues.
 */
class InformacionLineaActivity : ParadaDemandableActivity(), LocationListener, Callback<List<Autobus>> {

    private val logTag = InformacionLineaActivity::class.java.simpleName

    /**
     * Repository set in onCreate; every stop, line and notice query in this activity goes through
     * it.
     */
    private var database: TransitRepository? = null

    /**
     * Last known position used by findNearestStopId. It is seeded from the app in onCreate and
     * replaced by onLocationChanged.
     */
    private var currentLocation: Location? = null
    /**
     * Position at the last location-triggered rebuild. It is null until the first rebuild, so the
     * first distance is measured from the app's stored location.
     */
    private var refreshBaseline: Location? = null
    /**
     * Stop lists per direction. The row position of the list on screen is used directly as an
     * index into the matching one of these lists.
     */
    private var paradasIda: List<ParadaLinea>? = null
    private var paradasVuelta: List<ParadaLinea>? = null
    /**
     * Code of the nearest stop within MAX_DISTANCE_METERS for each direction, or null when none is
     * close enough or no location is known.
     */
    private var nearestStopIda: Long? = null
    private var nearestStopVuelta: Long? = null
    /**
     * Read from the ADemanda extra. When true, only active stops are loaded and the on-demand info
     * block is shown.
     */
    private var aDemanda = false
    private var refreshButton: ImageButton? = null

    /**
     * Set true when the line has no return terminus. The direction button is then hidden, and a
     * bus at a stop counts whatever its direction.
     */
    var esCircular = false
        private set
    var codLinea: Long? = null
        private set

    var linea: Linea? = null
        private set

    /**
     * Latest buses from the network. While null, rows leave their bus icon visibility as it was.
     */
    var autobuses: List<Autobus>? = null

    // 1 = ida, 2 = vuelta
    var sentido = 1
        private set

    // =====================================================================
    // UI setup
    // =====================================================================

    private fun updateSentidoButton(show: Boolean) {
        // The layout may lack this button, so a null lookup just leaves nothing to update.
        val button = findViewById<Button?>(R.id.buttonSentido)

        if (button == null) {
            return
        }

        if (show) {
            // The starting direction is 1, so the button offers the other direction and is
            // labelled with the return terminus.
            val toggleSentido = String.format("%s %s", getString(R.string.direccionA), this.linea!!.cabeceraVuelta)
            button.text = toggleSentido
            button.setOnClickListener { this.toggleSentido(button) }
            DialogHelper.getInstance().setAccessibilityLabel(button, "cambiar el sentido")
        } else {
            button.isEnabled = false
            button.visibility = View.GONE
        }
    }

    /**
     * Shows the opposite direction's stops with a new adapter, then flips sentido and relabels the
     * button. For example, with sentido 1 it displays the return list, sentido becomes 2, and the
     * label names cabeceraIda, the direction the next tap goes back to.
     */
    fun toggleSentido(button: Button?) {
        val paradasLinea = ArrayList<ParadaLinea>()
        var drawable: Drawable? = null
        var nearestStop: Long? = null

        if (this.sentido == 1) {
            drawable = if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                ThemeHelper.getInstance().getThemedDrawable(this, themeResId, R.attr.ThemeDrawableSentidoVuelta)
            } else {
                ContextCompat.getDrawable(this, 2131231036)
            }
            // Return stops are loaded lazily here if they are still null. A SQLException is only
            // logged.
            if (this.paradasVuelta == null) {
                // Has not retrieved Return stops before
                try {
                    this.paradasVuelta = database!!.findParadaLineas(this.codLinea, 2)
                } catch (e: SQLException) {
                    AppLog.logException(this.logTag, e)
                }
            }

            // Items are copied into a new list, so the list that updateItems clears belongs to the
            // adapter and is never a stored direction list.
            paradasLinea.addAll(this.paradasVuelta!!)
            nearestStop = this.nearestStopVuelta
        } else if (this.sentido == 2) {
            drawable = if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                ThemeHelper.getInstance().getThemedDrawable(this, themeResId, R.attr.ThemeDrawableSentidoIda)
            } else {
                ContextCompat.getDrawable(this, 2131231033)
            }
            paradasLinea.addAll(this.paradasIda!!)
            nearestStop = this.nearestStopIda
        }

        if (drawable != null) {
            button!!.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        }

        val app = this.app
        val listView = findViewById<ListView>(android.R.id.list)
        // The new adapter is given the nearest stop of the direction being shown.
        listView.adapter = ParadasLineaArrayAdapter(app!!, paradasLinea, nearestStop)
        listView.emptyView = findViewById(android.R.id.empty)
        // The handler reads sentido at tap time, after the flip below, so it indexes the list that
        // is on screen.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val i = Intent(app, InformacionParadaActivity::class.java)
            if (this@InformacionLineaActivity.sentido == 1) {
                i.putExtra("paradaActiva", this@InformacionLineaActivity.paradasIda!![position].parada)
            } else {
                i.putExtra("paradaActiva", this@InformacionLineaActivity.paradasVuelta!![position].parada)
            }
            startActivity(i)
        }
        // switches between 1 (ida) and 2 (vuelta)
        this.sentido = 3 - this.sentido
        // After the flip the label again names the direction that is not shown.
        if (this.sentido == 1) {
            button!!.text =
                String.format("%s %s", getString(R.string.direccionA), this.linea!!.cabeceraVuelta)
        } else if (this.sentido == 2) {
            button!!.text =
                String.format("%s %s", getString(R.string.direccionA), this.linea!!.cabeceraIda)
        }

    }

    /**
     * Wires the map, timetable and refresh buttons. refreshButton is kept in a field so the
     * network callbacks can stop its animation.
     */
    private fun setupOptionButtons() {
        val app = this.app
        findViewById<View>(R.id.contenedorOpciones).visibility = View.VISIBLE

        val ibOpcionesLocaliza = findViewById<ImageButton>(R.id.ibOpcionesLocaliza)
        val ibOpcionesHorarios = findViewById<ImageButton>(R.id.ibOpcionesHorarios)
        this.refreshButton = findViewById(R.id.ibOpcionesRecargar)

        // Each click first records an analytics event when the line has a user-facing code.
        ibOpcionesLocaliza.setOnClickListener {
            linea?.run {
                val app = getApplication() as EmtApp
                this.userCodLinea?.let { it1 ->
                    AnalyticsTracker.getInstance().trackButton(this@InformacionLineaActivity,
                        AnalyticsTracker.ButtonEvent.VIEW_BUS_STOPS_ON_THE_MAP, it1)
                }
            }

            System.out.print("------context: $app")

            // The map needs either play services or the secondary services. With neither, only a
            // toast is shown.
            if (!app!!.isPlayServicesAvailable && !app.isSecondaryServicesAvailable) {
                Toast.makeText(
                    app, getString(R.string.google_play),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                val i = Intent(app, LocalizadorActivity::class.java)
                // Passes the origen value and the line code to the map screen.
                i.putExtra("origen", 456)
                i.putExtra("cod_linea", this.codLinea)
                startActivity(i)
            }
        }

        ibOpcionesHorarios.setOnClickListener {
            linea?.run {
                val app = getApplication() as EmtApp
                this.userCodLinea?.let { it1 ->
                    AnalyticsTracker.getInstance().trackButton(this@InformacionLineaActivity,
                        AnalyticsTracker.ButtonEvent.SCHEDULE_TIMES, it1)
                }
            }

            // A no-timetable notice, when the line has one, is shown instead of opening the
            // timetable screen.
            var aviso: String? = null
            val resources = getResources()
            val locale = resources.configuration.locale
            if (this.linea != null && locale != null) {
                // Any English locale, with or without a country such as en-GB, gets the English
                // notice when one exists.
                if (locale.language == Locale.ENGLISH.language && this.linea!!.avisoSinHorarioEn != null) {
                    aviso = this.linea!!.avisoSinHorarioEn
                } else {
                    // Any other language, or English with no English notice, falls back to
                    // avisoSinHorarioEs.
                    aviso = this.linea!!.avisoSinHorarioEs
                }
            }

            if (!TextUtils.isEmpty(aviso)) {
                val titulo = getString(R.string.aviso)
                var textoLink: String? = null
                var listener: DialogCallback? = null
                val accionCancelar = getString(R.string.cancelar)

                var posicionLink = aviso!!.indexOf("http")
                if (posicionLink == -1) {
                    posicionLink = aviso.indexOf("www.")
                }

                if (posicionLink != -1) {
                    var link = aviso.substring(posicionLink)
                    val posicionSpace = link.indexOf(' ')
                    if (posicionSpace != -1) {
                        link = link.substring(0, posicionSpace)
                    }
                    if (!link.startsWith("http")) {
                        link = "http://$link"
                    }
                    aviso = getString(R.string.horario_especial)
                    textoLink = getString(R.string.abrir_horario_navegador)
                    listener = object : DialogCallback() {
                        override fun onConfirm() {
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                            startActivity(i)
                        }
                    }
                }

                // Without a link the dialog has no confirm label and gets an empty DialogCallback.
                DialogHelper.getInstance().showConfirmDialog(
                    this@InformacionLineaActivity,
                    titulo, aviso!!,
                    textoLink, accionCancelar, listener ?: DialogCallback()
                )

            } else {
                // With no notice, the timetable screen receives the line code, its names, both
                // termini and the circular flag.
                val intent = Intent(app, HorariosActivity::class.java)
                intent.putExtra("cod_linea", this@InformacionLineaActivity.codLinea)
                intent.putExtra("detalle_linea", this@InformacionLineaActivity.linea!!.nombreLinea)
                intent.putExtra(
                    "user_cod_linea",
                    this@InformacionLineaActivity.linea!!.userCodLinea
                )
                intent.putExtra("cabecera_ida", this@InformacionLineaActivity.linea!!.cabeceraIda)
                intent.putExtra(
                    "cabecera_vuelta",
                    this@InformacionLineaActivity.linea!!.cabeceraVuelta
                )
                intent.putExtra("es_circular", this@InformacionLineaActivity.esCircular)
                startActivity(intent)
            }
        }
        // A refresh starts a rotation and sets an "updating" description. onFailure undoes both,
        // onResponse undoes them after a delay, and refreshBuses undoes them at once when offline.
        refreshButton!!.setOnClickListener {
            linea?.run {
                val app = getApplication() as EmtApp
                this.userCodLinea?.let { it1 ->
                    AnalyticsTracker.getInstance().trackButton(this@InformacionLineaActivity,
                        AnalyticsTracker.ButtonEvent.REFRESH_BUS_STOPS_OF_THE_LINE, it1)
                }
            }
            // start rotate animation
            val rotation = AnimationUtils.loadAnimation(this@InformacionLineaActivity, R.anim.refresh)
            refreshButton!!.startAnimation(rotation)
            refreshButton!!.contentDescription = getString(R.string.btn_actualizando)

            this@InformacionLineaActivity.refreshBuses()
        }
    }

    /**
     * Treats a null or blank return terminus as a circular line, which hides the button and sets
     * esCircular. With no line loaded, the button is shown.
     */
    private fun updateSentidoVisibility() {
        if (this.linea != null) {
            val cabeceraVuelta = this.linea!!.cabeceraVuelta
            if (cabeceraVuelta == null) {
                updateSentidoButton(false)
                this.esCircular = true
            } else {
                // Trimming with it <= ' ' also strips control characters, so a value of only
                // spaces or tabs counts as blank.
                val cabeceraVueltaTrim = cabeceraVuelta.trim { it <= ' ' }
                if ("" == cabeceraVueltaTrim) {
                    updateSentidoButton(false)
                    this.esCircular = true
                } else {
                    updateSentidoButton(true)
                }
            }
        } else {
            updateSentidoButton(true)
        }

    }

    /**
     * Row adapter that draws one stop per row with its number, name, on-demand button, notice
     * button, bus icon and user icon. It also builds a spoken description for each row.
     */
    private inner class ParadasLineaArrayAdapter(
        context: Context, paradas: MutableList<ParadaLinea>,
        private var nearestStopId: Long?
    ) :
        ArrayAdapter<ParadaLinea>(context, R.layout.parada_item, paradas) {

        private val paradas: MutableList<ParadaLinea>
        /**
         * Index of the final row. It is fixed at construction and passed to hasBusAtStop.
         */
        private var lastIndex: Int
        private var tintColor: Int = -1

        init {
            this.paradas = paradas
            this.lastIndex = this.paradas.size - 1
            // Row icons are tinted with the activity's theme color.
            this.tintColor = this@InformacionLineaActivity.themeColor
        }

        /**
         * Replaces the rows in place and takes the nearest stop of the current direction from the
         * activity. Callers must refresh nearestStopIda and nearestStopVuelta first.
         */
        fun updateItems(aux: MutableList<ParadaLinea>) {
            this.paradas.clear()
            this.paradas.addAll(aux)
            this.nearestStopId = if (this@InformacionLineaActivity.sentido == 2) this@InformacionLineaActivity.nearestStopVuelta else this@InformacionLineaActivity.nearestStopIda
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v: View? = convertView
            // A row view supplied by the list is reused; otherwise a new row is inflated.
            if (convertView == null) {
                val vi = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                v = vi.inflate(R.layout.parada_item, null)
            }

            val pl: ParadaLinea? = this.paradas[position]

            if (pl != null) {
                val parada = pl.parada
                val numParada = parada!!.codParada

                // The spoken text is the parada string, the stop code, then the name. Each " - "
                // in the name becomes ", ", so "A - B" is read as "A, B".
                val accesibilityDescription = StringBuilder()
                accesibilityDescription.append(v!!.context.getString(R.string.parada))
                accesibilityDescription.append(' ')
                accesibilityDescription.append(numParada)
                accesibilityDescription.append(". ")
                val texoParada = Regex(" - ").replace(parada.nombreParada!!, ", ")
                accesibilityDescription.append(texoParada)
                accesibilityDescription.append(". ")

                v.findViewById<TextView>(R.id.tvNumParada).text = numParada.toString()

                v.findViewById<TextView>(R.id.tvDetalleParada).text = parada.nombreParada

                this@InformacionLineaActivity.bindOnDemandButton(
                    v, R.id.ibDemanda,
                    this@InformacionLineaActivity.linea, parada
                )

                // A stop with notices gets a StopClickListener. With no notices, or when the query
                // fails, the non-null assertions or the query throw, and the catch resets the
                // notice button.
                try {
                    val avisos = database!!.findAvisosByParada(parada.codParada, null)
                    var listener: StopClickListener? = null
                    if (avisos != null && avisos.size > 0) {
                        listener = StopClickListener(
                            this@InformacionLineaActivity, numParada
                        )
                    }
                    TransitUtils.bindAvisosButtonDarkBackground(
                        v, this@InformacionLineaActivity, R.id.ibAviso, avisos!!,
                        listener!!, false, parada.codParada.toString(), false
                    )
                } catch (e: Exception) {
                    TransitUtils.resetAvisoButtonById(
                        v, this@InformacionLineaActivity,
                        R.id.ibAviso
                    )
                }


                val ivBus = v.findViewById<ImageView>(R.id.ivBus)

                // The bus and user icons add text to the description only when they are shown.
                if (this@InformacionLineaActivity.autobuses != null) {
                    val isLastParada = (position == this.lastIndex)
                    if (hasBusAtStop(
                            this@InformacionLineaActivity.autobuses, numParada,
                            this@InformacionLineaActivity.esCircular, this@InformacionLineaActivity.sentido, isLastParada
                        )
                    ) {
                        // Tinting is applied only on API 22 and above; older versions show the
                        // icon untinted.
                        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            ivBus.setColorFilter(this.tintColor, PorterDuff.Mode.MULTIPLY)
                        }
                        ivBus.visibility = View.VISIBLE
                        accesibilityDescription.append(v.context.getText(R.string.hay_bus_en_parada))
                    } else {
                        ivBus.visibility = View.GONE
                    }
                }

                val ivUser = v.findViewById<ImageView>(R.id.ivUsuario)
                // The user icon marks only the row whose stop code equals nearestStopId.
                if (this.nearestStopId != null) {
                    if (numParada!! == this.nearestStopId) {
                        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            ivUser.setColorFilter(this.tintColor, PorterDuff.Mode.MULTIPLY)
                        }
                        ivUser.visibility = View.VISIBLE
                        accesibilityDescription.append(this@InformacionLineaActivity.getString(R.string.usuario_cerca_de_parada))
                    } else {
                        ivUser.visibility = View.INVISIBLE
                    }
                } else {
                    ivUser.visibility = View.INVISIBLE
                }

                v.contentDescription = accesibilityDescription.toString()
            }

            return v!!
        }
    }

    // =====================================================================
    // GPS
    // =====================================================================

    private fun findNearestStopId(paradaslinea: List<ParadaLinea>?): Long? {
        // Returns the code of the stop closest to currentLocation. For example, stops at 120 m and
        // 80 m give the 80 m stop, while a closest stop at 600 m gives null.
        val currentLocation = this.currentLocation
        var nearestStopId: Long? = 0L
        var nearestDistance = java.lang.Float.MAX_VALUE


        if (currentLocation != null && paradaslinea != null) {
            for (pl in paradaslinea) {
                val parada = Location("parada")
                parada.latitude = pl.parada!!.latitud!!
                parada.longitude = pl.parada!!.longitud!!

                // Location.distanceTo returns metres, so the comparison with MAX_DISTANCE_METERS
                // is in metres.
                val distance = parada.distanceTo(currentLocation)
                if (distance < nearestDistance) {
                    nearestStopId = pl.parada!!.codParada
                    nearestDistance = distance
                }
            }
        }
        // With no location, or an empty list, nearestDistance stays Float.MAX_VALUE, so the result
        // is null rather than the initial 0.
        return if (nearestDistance > InformacionLineaActivity.MAX_DISTANCE_METERS) null else nearestStopId
    }

    // =====================================================================
    // Refresh
    // =====================================================================

    @SuppressLint("NewApi")
    fun refreshBuses() {
        // Queues an asynchronous request for this line's buses with the activity as callback; the
        // result arrives in onResponse or onFailure.
        val app = this.app
        try {
            if (TransitUtils.isNetworkConnected(app!!)) {
                val client = EmtCoreClient(this)
                client.getBusesByLineaAsync(this.codLinea.toString(), this)

            } else {
                DialogHelper.getInstance().showNoInternetToast(this)
                refreshButton?.clearAnimation()
                refreshButton?.contentDescription = getString(R.string.btn_actualizar)
            }

        } catch (e: Exception) {
            AppLog.logException(logTag, e)
        } finally {
            // finally runs as soon as the request is queued or the offline toast is shown, not
            // when the buses arrive. The refresh icon is reset in onResponse, or right away when
            // offline.
            this.onRefreshDone()
        }
    }

    fun onRefreshDone() {
    }

    /**
     * Leaves autobuses unchanged and only stops the refresh animation.
     */
    override fun onFailure(call: Call<List<Autobus>>, throwable: Throwable) {
        refreshButton?.clearAnimation()
        refreshButton?.contentDescription = getString(R.string.btn_actualizar)
    }

    override fun onResponse(call: Call<List<Autobus>>, rsp: Response<List<Autobus>>) {
        // A response without a body sets autobuses to null, so the rebuilt rows leave their bus
        // icons as they were.
        this.autobuses = rsp.body()
        this.refreshStopList()
        // The refresh icon keeps spinning for 2000 ms after the list is rebuilt.
        Handler().postDelayed({
            refreshButton?.clearAnimation()
            refreshButton?.contentDescription = getString(R.string.btn_actualizar)
        }, 2000)
    }

    /**
     * Recomputes both nearest stops, then either creates the adapter on the first call or replaces
     * its rows, using the list for the current sentido. paradasIda must be loaded, and
     * paradasVuelta too when sentido is 2.
     */
    fun refreshStopList() {
        this.nearestStopIda = this.findNearestStopId(this.paradasIda)
        this.nearestStopVuelta = this.findNearestStopId(this.paradasVuelta)

        var nearestStop: Long?
        var paradasLinea: ArrayList<ParadaLinea>
        if (this.sentido == 2) {
            // A copy is passed because updateItems clears the adapter's list before refilling it.
            paradasLinea = ArrayList(this.paradasVuelta!!)
            nearestStop = this.nearestStopVuelta
        } else {
            paradasLinea = ArrayList(this.paradasIda!!)
            nearestStop = this.nearestStopIda
        }

        val listView = findViewById<ListView>(android.R.id.list)
        // The adapter and click handler are created once; later calls update the existing adapter
        // in place.
        if (listView.adapter == null) {
            val app = this.app
            listView.adapter = ParadasLineaArrayAdapter(
                app!!, paradasLinea,
                nearestStop
            )
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                val i = Intent(app, InformacionParadaActivity::class.java)
                if (this@InformacionLineaActivity.sentido == 1) {
                    i.putExtra(
                        "paradaActiva",
                        this@InformacionLineaActivity.paradasIda!![position].parada
                    )
                } else {
                    i.putExtra(
                        "paradaActiva",
                        this@InformacionLineaActivity.paradasVuelta!![position].parada
                    )
                }
                startActivity(i)
            }
        } else {
            (listView.adapter as ParadasLineaArrayAdapter).updateItems(paradasLinea)
        }
    }

    // =====================================================================
    // Lifecycle
    // =====================================================================

    @SuppressLint("NewApi")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.database = app!!.getOrInitDataService()
        val extras = intent.extras
        if (extras != null) {
            // The passed line is used only for its code, and the full record is reloaded from the
            // repository. A failing reload finishes the activity, and a missing repository leaves
            // linea null, so the block below fails and navigates to main.
            this.linea = extras.getSerializable("lineaActiva") as Linea
            try {
                val app = application as EmtApp
                val _database = app.getOrInitDataService()
                if (_database != null) {
                    this.linea = _database.findLineaByCod(this.linea!!.codLinea)
                } else {
                    this.linea = null
                }
            } catch (e: Exception) {
                finish()
            }
            this.aDemanda = extras.getBoolean("ADemanda", false)
        }

        // Any failure while building the screen, including a missing line, is logged and sends the
        // user to the main screen.
        try {
            this.codLinea = linea!!.codLinea
            this.currentLocation = app!!.location
            val userCodLinea = linea!!.userCodLinea
            val titulo = StringBuilder(getString(R.string.linea)).append(' ').append(
                userCodLinea
            )
            // The layout must be set before the findViewById calls below.
            setContentView(R.layout.informacion_linea_activity)
            setToolbarTitle(titulo.toString())
            if (this.aDemanda) {
                val bloque = findViewById<View?>(R.id.bloqueADemandaInfo)
                bloque?.visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.tvNumLinea).text = userCodLinea
            val tvDetalle = findViewById<TextView>(R.id.tvDetalleLinea)
            tvDetalle.text = linea!!.nombreLinea

            // accesibility
            val vContainerLine = findViewById<View>(R.id.cabecera_nivel_1)
            vContainerLine.contentDescription =
                resources.getString(R.string.linea) + " " + linea!!.userCodLinea + ". " +
                        Regex(" - ").replace(linea!!.nombreLinea!!, ", ")

            // Runs before any rows are drawn, so esCircular is already known when rows check
            // buses.
            this.updateSentidoVisibility()
            this.setupOptionButtons()


            try {
                // On-demand lines load only their active stops.
                if (!this.aDemanda) {
                    this.paradasIda = database!!.findParadaLineas(
                        this.codLinea,
                        1
                    )
                    this.paradasVuelta = database!!.findParadaLineas(
                        this.codLinea,
                        2
                    )
                } else {
                    this.paradasIda = database!!.findParadaLineasActivas(
                        this.codLinea,
                        1
                    )
                    this.paradasVuelta = database!!.findParadaLineasActivas(
                        this.codLinea,
                        2
                    )
                }
            } catch (e: SQLException) {
                AppLog.logException(logTag, e)
            }

            // Both lists are cast to ArrayList here; a repository result of another type fails the
            // cast and reaches the outer catch.
            TransitUtils.mirrorFirstStops(
                this.paradasIda as ArrayList<ParadaLinea>,
                this.paradasVuelta as ArrayList<ParadaLinea>
            )
        } catch (e: Exception) {
            AppLog.logException(logTag, e)
            navigateToMain()
        }

        // The line-detail analytics event is sent only when a line and its user-facing code exist.
        val lin = linea
        if (lin != null) {
            val app = application as EmtApp
            val userCodeLinea = lin.userCodLinea
            if (userCodeLinea != null) {
                AnalyticsTracker.getInstance().trackDetail(
                    this@InformacionLineaActivity,
                    AnalyticsTracker.DetailEvent.LINEA, userCodeLinea
                );
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_home, menu)
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) { // API >= 22
            ThemeHelper.getInstance().applyMenuTheme(this, menu)
        }

        return true
    }

    override fun onLocationChanged(location: Location) {
        val app = this.app
        // Skipped while the app has no stored location, so the baseline chosen below is never
        // null.
        if (app != null && app.location != null) {
            val results = FloatArray(1)
            val baseline = this.refreshBaseline ?: app.location!!
            Location.distanceBetween(
                baseline.latitude, baseline.longitude,
                location.latitude, location.longitude, results
            )

            this.currentLocation = location
            app.location = location
            // results[0] is the distance in metres from the location of the last rebuild, or from
            // the previous app location before any rebuild. The list is
            // rebuilt only after a move of more than 25 m, so small GPS jitter does not redraw it.
            // The new location is stored on every call that reaches here.
            if (results[0] > 25) { // 25 meters
                this.refreshBaseline = location
                this.refreshStopList()
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        // The bus request is only queued here. refreshStopList draws the list right away without
        // new buses, and onResponse redraws it when they arrive.
        this.refreshBuses()
        this.refreshStopList()

        try {
            var listener: LineClickListener? = null
            // avisos is filled by loadContent. A non-empty list gets a LineClickListener;
            // otherwise the non-null assertions throw and the catch resets the line's notice
            // button.
            if (avisos != null) {
                if (!avisos!!.isEmpty()) {
                    listener = LineClickListener(this@InformacionLineaActivity, linea!!.codLinea)
                }
            }
            val view = findViewById<View>(android.R.id.content)
            TransitUtils.bindAvisosButton(
                view, this@InformacionLineaActivity, R.id.ibOpcionesAvisoLinea, avisos!!,
                listener!!, true, linea!!.userCodLinea!!
            )
        } catch (e: Exception) {
            val view = findViewById<View>(android.R.id.content)
            TransitUtils.resetAvisoButtonById(view, this@InformacionLineaActivity, R.id.ibOpcionesAvisoLinea)
        }
    }

    override fun loadContent() {
        try {
            // A SQLException is swallowed, leaving avisos with its previous value.
            this.avisos = database!!.findAvisosByLinea(this.codLinea, null)
        } catch (e: SQLException) {
        }

    }

    override fun showUnreadAviso() {
        super.showUnreadAviso()
        // Redraws every stop row, so each row's notice button is bound again.
        val listView = findViewById<ListView>(android.R.id.list)
        val adapter = listView.adapter
        if (adapter is ParadasLineaArrayAdapter) {
            adapter.setNotifyOnChange(false)
            adapter.notifyDataSetChanged()
        }
    }

    companion object {

        /**
         * Stops farther than this many metres from the user get no nearest-stop marker.
         */
        private val MAX_DISTANCE_METERS = 500

        /**
         * True when any bus reports codParIni equal to the stop code and, unless the line is
         * circular, runs in the direction shown. For example, a bus at stop 123 with sentido 2
         * marks stop 123 when viewing direction 2, or on a circular line in either direction, but
         * not in direction 1 of a non-circular line.
         */
        fun hasBusAtStop(
            autobuses: List<Autobus>?, codParada: Long?,
            esCircular: Boolean, sentido: Int, isLastParada: Boolean
        ): Boolean {
            // A null bus list, or one with no match, returns false.
            if (autobuses != null) {

                for (autobus in autobuses) {
                    if (autobus.codParIni == codParada) {
                        if (esCircular || (autobus.sentido == sentido)) {
                            return true
                        }
                    }
                }
            }
            return false
        }
    }
}
