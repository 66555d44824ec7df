package es.beldevo.emt.activities

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.adapter.StopLineAdapter
import app.core.AppLog
import app.core.TransitUtils
import app.database.TransitRepository
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper

import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.adapters.LinearLayoutManagerWithSmoothScroller
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.Parada
import es.beldevo.emt.model.ParadaLinea
import es.beldevo.emt.model.Trayecto

import java.sql.SQLException

import app.decoration.DividerItemDecoration

/**
 * Lets the user pick origin and destination stops on one direction of a line, stores the route if
 * it is new, and then opens tracking.
 */
class ListaParadasLineaTrayectoActivity : BottonSheetBaseActivity() {
    private var paradasVuelta: List<ParadaLinea>? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: StopLineAdapter? = null
    private var seleccionados = mutableListOf<Int>()
    private var selectedIndex = 0
    private val tag8 = "ListaParadasLineaTrayec"
    private var fromParada = false
    private var trayecto: Trayecto? = null
    lateinit var dataService: TransitRepository
    lateinit var linea: Linea
    private var lineaId: Long? = null
    private var vehiculo: Long = 0
    private var circular = false
    private var app3: EmtApp? = null
    private var sentido = 1
    private var paradasIda: List<ParadaLinea>? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as EmtApp
        app3 = app
        // The repository must be available; a null throws here.
        dataService = app.getOrInitDataService()!!

        if (intent.hasExtra("lineaActiva")) {
            val bundle = intent.extras
            linea = bundle!!.getSerializable("lineaActiva") as Linea
            // A null lookup result or any repository error makes finish() run.
            try {
                val repo: TransitRepository? = (application as? EmtApp)?.getOrInitDataService()
                // Retrieve the line using the repository; a missing line closes the screen
                val fetchedLinea = repo?.findLineaByCod(linea.codLinea)
                linea = fetchedLinea!!
            } catch (e: Exception) {
                finish()
            }
            lineaId = linea.codLinea
        }

        setContentView(R.layout.lista_paradas_linea_trayecto_activity)
        setToolbarTitle(getString(R.string.linea) + " " + linea.userCodLinea)

        // The stop lists must be loaded before the adapter is built and before the preselected
        // stop is searched for.
        loadParadas()

        val tvCabecera = findViewById<TextView>(R.id.tvCabecera)
        recyclerView = findViewById(R.id.recyclerView)

        // Divider setup
        if (Build.VERSION.SDK_INT >= 22) {
            recyclerView!!.addItemDecoration(
                DividerItemDecoration(
                    applicationContext,
                    ThemeHelper.getInstance().getThemeColor(this, themeResId, R.attr.ThemeColorAzul)
                )
            )
        } else {
            recyclerView!!.addItemDecoration(
                DividerItemDecoration(applicationContext, ContextCompat.getColor(this, R.color._ColorAzul))
            )
        }

        recyclerView!!.setHasFixedSize(true)

        val linearLayoutManager: RecyclerView.LayoutManager =
            LinearLayoutManagerWithSmoothScroller(app3!!)
        recyclerView!!.layoutManager = linearLayoutManager

        val listener = object : StopLineAdapter.StopCheckListener {
            override fun onStopChecked(item: ParadaLinea, position: Int) {
                if (fromParada) {
                    selectDestinationStop(position)
                } else {
                    selectStop(position)
                }
            }
        }

        adapter = StopLineAdapter(this, paradasIda, listener)

        if (intent.hasExtra("parada")) {
            fromParada = true
            val extras = intent.extras
            vehiculo = extras!!.getLong("vehiculo")
            val paradaId = intent.extras!!.getLong("parada")

            // The outbound list is searched first, so a stop that appears in both directions
            // resolves to sentido 1. Each call restarts selectedIndex, so only the list that
            // matched leaves a meaningful position.
            if (selectStopById(paradasIda!!, paradaId)) {
                adapter!!.lines = paradasIda
                sentido = 1
            } else if (selectStopById(paradasVuelta!!, paradaId)) {
                adapter!!.lines = paradasVuelta
                sentido = 2
            } else {
                AppLog.logError(tag8, "onCreate", "La parada seleccionada no pertenece a la línea")
                selectedIndex = -1
            }

            // In this mode the toggle button is swapped for a fixed label, so the direction cannot
            // be changed.
            findViewById<ViewSwitcher>(R.id.viewSwitcherSentido).showNext()
            updateDirectionLabel()
            // seleccionados is still empty here, so this registers the stop found above as the
            // locked origin at index 0 and disables the stops before it. A stop in neither list
            // locks nothing.
            if (selectedIndex >= 0) selectDestinationStop(selectedIndex)
        } else {
            initDirectionButton()
        }

        if (fromParada) {
            tvCabecera.setText(R.string.seleccione_parada_destino)
        }

        // With an empty outbound list no adapter is attached at startup.
        if (paradasIda!!.isNotEmpty()) {
            recyclerView!!.adapter = adapter
        }

        findViewById<Button>(R.id.btnConfirmarTrayecto).setOnClickListener {
            // In the "dentro" case the first stop has no origin flag, so a single selection alone
            // does not pass this check.
            if (seleccionados.size >= 1 && (hasOriginSelected() || hasDestinationSelected())) {
                trayecto = buildTrayecto()

                // A failed lookup is treated as a new route. The id is the one saveTrayecto derives
                // from the line and the two stops, so an existing route is found under it.
                trayecto?.identificador = linea.codLinea!! * 100000 * 100000 +
                        (trayecto?.origen?.codParada ?: 0L) * 100000 + (trayecto?.destino?.codParada ?: 0L)
                val trayectoOriginal = try {
                    dataService.findTrayectoById(trayecto?.identificador)
                } catch (e: Exception) {
                    null
                }

                if (trayectoOriginal == null) {
                    showCreateTrayectoDialog(trayecto)
                } else {
                    openSeguimiento()
                }
            } else {
                DialogHelper.getInstance().showConfirmDialog(
                    this, "Aviso", getString(R.string.seleccion_paradas_trayecto_alert_ko),
                    "OK", null, DialogCallback()
                )
            }
        }
    }

    /**
     * Helper para encontrar un ID de parada en una lista y configurar el estado inicial de la selección.
     * @return true si la parada se encontró en la lista proporcionada.
     */
    private fun selectStopById(list: List<ParadaLinea>, targetId: Long): Boolean {
        selectedIndex = 0

        // Iterate through the list to find the matching code
        for (item in list) {
            if (item.parada!!.codParada == targetId) {
                // Stop found: set checked and origin
                item.checked = true

                // Handle 'dentro' extra flag
                if (intent.hasExtra("dentro") && intent.extras!!.getBoolean("dentro")) {
                    AppLog.debug(tag8, "-------seguimiento desde dentro del autobús-------------")
                    return true
                }

                item.origin = true
                return true
            }
            // On a match selectedIndex equals the stop's position in the list; for example, a
            // match on the third item leaves it at 2. With no match it ends equal to the list
            // size.
            selectedIndex++
        }
        // Stop not found
        return false
    }

    /**
     * Actualiza el botón de sentido en la UI.
     */
    private fun updateDirectionButton(enabled: Boolean) {
        val buttonSentido: Button? = findViewById(R.id.buttonSentido)

        if (buttonSentido == null) {
            return // Exit if the button is not present
        }

        if (enabled) {
            // Check the current direction and set the corresponding text and icon
            if (sentido == 2) {
                // The label names the terminus of the opposite list: sentido 2 shows cabeceraIda
                // and sentido 1 shows cabeceraVuelta. The click handler and updateDirectionLabel
                // use the same mapping.
                val cabeceraText = String.format("%s %s", getString(R.string.direccionA), linea.cabeceraIda)
                buttonSentido.text = cabeceraText
                val drawable = if (Build.VERSION.SDK_INT >= 22) {
                    ThemeHelper.getInstance().getThemedDrawable(this, themeResId, R.attr.ThemeDrawableSentidoVuelta)
                } else {
                    ContextCompat.getDrawable(this, R.drawable.ic_sentido_vuelta)
                }
                drawable?.let {
                    buttonSentido.setCompoundDrawablesWithIntrinsicBounds(it, null, null, null)
                }
            } else if (sentido == 1) {
                val cabeceraText = String.format("%s %s", getString(R.string.direccionA), linea.cabeceraVuelta)
                buttonSentido.text = cabeceraText
                val drawable = if (Build.VERSION.SDK_INT >= 22) {
                    ThemeHelper.getInstance().getThemedDrawable(this, themeResId, R.attr.ThemeDrawableSentidoIda)
                } else {
                    ContextCompat.getDrawable(this, R.drawable.ic_sentido_ida)
                }
                drawable?.let {
                    buttonSentido.setCompoundDrawablesWithIntrinsicBounds(it, null, null, null)
                }
            }

            // Toggles the direction, reloads the stops and clears the selection
            buttonSentido.setOnClickListener {
                loadParadas()
                resetSelection()

                var newDrawable: Drawable? = null

                if (sentido == 2) {
                    // Toggle to IDA (Direction 1)
                    adapter!!.lines = paradasIda
                    sentido = 1
                    newDrawable = if (Build.VERSION.SDK_INT >= 22) {
                        ThemeHelper.getInstance().getThemedDrawable(this, themeResId, R.attr.ThemeDrawableSentidoIda)
                    } else {
                        ContextCompat.getDrawable(this, R.drawable.ic_sentido_ida)
                    }
                } else {
                    // Toggle to VUELTA (Direction 2)
                    adapter!!.lines = paradasVuelta
                    sentido = 2
                    newDrawable = if (Build.VERSION.SDK_INT >= 22) {
                        ThemeHelper.getInstance().getThemedDrawable(this, themeResId, R.attr.ThemeDrawableSentidoVuelta)
                    } else {
                        ContextCompat.getDrawable(this, R.drawable.ic_sentido_vuelta)
                    }
                }

                if (newDrawable != null) {
                    buttonSentido.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null)
                }

                // Set text based on the new 'sentido' state
                if (sentido == 1) {
                    val textA = String.format("%s %s", getString(R.string.direccionA), linea.cabeceraVuelta)
                    buttonSentido.text = textA
                } else if (sentido == 2) {
                    val textA = String.format("%s %s", getString(R.string.direccionA), linea.cabeceraIda)
                    buttonSentido.text = textA
                }

                // Reassigning the adapter forces a full rebind. It also attaches the adapter when
                // it was skipped at startup because the outbound list was empty.
                recyclerView!!.adapter = adapter
            }

            // Set accessibility label
            DialogHelper.getInstance().setAccessibilityLabel(buttonSentido, getString(R.string.action_cambiar_el_sentido))
        } else {
            val buttonSwitcher = findViewById<ViewSwitcher>(R.id.viewSwitcherSentido)
            buttonSwitcher?.visibility = View.GONE
            buttonSentido.isEnabled = false
            buttonSentido.visibility = View.GONE
        }
    }

    /**
     * Inicializa el botón de sentido.
     */
    private fun initDirectionButton() {
        // When the flag is null neither branch runs, so the button keeps its layout state and
        // circular stays false.
        if (linea.hasStopsWithCodeTwo() != null) {
            if (linea.hasStopsWithCodeTwo()!!) {
                // Single-direction line: the direction cannot be toggled
                updateDirectionButton(false)
                circular = true
            } else {
                updateDirectionButton(true)
            }
        }
    }

    /**
     * Actualiza la etiqueta de dirección.
     */
    private fun updateDirectionLabel() {
        val mTextSentido: TextView = findViewById(R.id.textViewSentido)
        val imageViewSentido: ImageView = findViewById(R.id.imageViewSentido)

        var drawable: Drawable? = null

        if (sentido == 2) {
            val cabeceraIda = String.format("%s %s", getString(R.string.direccionA), linea.cabeceraIda)
            mTextSentido.text = cabeceraIda

            drawable = if (Build.VERSION.SDK_INT >= 22) {
                ThemeHelper.getInstance().getThemedDrawable(this, themeResId, R.attr.ThemeDrawableSentidoVuelta)
            } else {
                ContextCompat.getDrawable(this, R.drawable.ic_sentido_vuelta)
            }
        } else {
            val cabeceraVuelta = String.format("%s %s", getString(R.string.direccionA), linea.cabeceraVuelta)
            mTextSentido.text = cabeceraVuelta

            drawable = if (Build.VERSION.SDK_INT >= 22) {
                ThemeHelper.getInstance().getThemedDrawable(this, themeResId, R.attr.ThemeDrawableSentidoIda)
            } else {
                ContextCompat.getDrawable(this, R.drawable.ic_sentido_ida)
            }
        }

        imageViewSentido.setImageDrawable(drawable)
    }

    /**
     * Construye el trayecto con los datos seleccionados.
     */
    private fun buildTrayecto(): Trayecto {
        var origen: Parada? = null
        var destino: Parada? = null

        // Single-direction lines always use the outbound stops
        val paradasSentido: List<ParadaLinea> = if (!circular && sentido != 1) {
            paradasVuelta!!
        } else {
            paradasIda!!
        }

        // If several items carry a flag, the last one wins. Every item needs non-null origin and
        // destiny, or the !! throws.
        for (linea in paradasSentido) {
            if (linea.origin!!) {
                origen = linea.parada
            }
            if (linea.destiny!!) {
                destino = linea.parada
            }
        }

        val t = Trayecto().apply {
            this.linea = this@ListaParadasLineaTrayectoActivity.linea
            this.origen = origen
            this.destino = destino
            this.sentido = this@ListaParadasLineaTrayectoActivity.sentido
        }

        try {
            // The alias is numbered one past the saved count; with 3 stored routes it becomes
            // "Alias 4". If the query fails the alias is left unset.
            t.alias = "Alias " + (dataService.findAllTrayectos().size + 1)

        } catch (e1: java.sql.SQLException) {
            e1.printStackTrace()
        }
        logTrayectos()
        return t
    }

    private fun loadParadas() {
        val serviceIda = EmtApp.dataService
        paradasIda = if (serviceIda != null) {
            linea.codLinea?.let { TransitUtils.getParadasIda(serviceIda, it) }
        } else {
            null
        }
        val serviceVuelta = EmtApp.dataService
        paradasVuelta = if (serviceVuelta != null) {
            linea.codLinea?.let { TransitUtils.getParadasVuelta(serviceVuelta, it) }
        } else {
            null
        }
        // Both lists must be non-null ArrayLists or the casts throw. mirrorFirstStops receives the
        // same list objects the adapter later shows.
        TransitUtils.mirrorFirstStops(
            (paradasIda as ArrayList<ParadaLinea>?)!!,
            (paradasVuelta as ArrayList<ParadaLinea>?)!!
        )
    }

    private fun saveTrayecto(trayecto: Trayecto?) {
        try {
            dataService.saveTrayecto(trayecto!!)
            logTrayectos()
        } catch (e: java.sql.SQLException) {
            e.printStackTrace()
        }
    }

    /**
     * Gestiona la selección/desselección de paradas durante el proceso inicial (cuando no hay parada).
     */
    fun selectStop(position: Int) {
        val currentlySelected = seleccionados.contains(position)
        val seleccionadosCount = seleccionados.size

        // seleccionados holds at most two adapter positions: [0] is the origin and [1] the
        // destination. Tapping a new stop when both are already set changes nothing but the
        // refresh and scroll.
        if (!currentlySelected) { // Selecting for the first time

            // 1. Handle Origin Selection (No stops selected yet)
            if (seleccionadosCount == 0) {

                seleccionados.add(position)

                adapter!!.lines?.get(seleccionados[0])?.checked = true
                adapter!!.lines?.get(seleccionados[0])?.origin = true

                // Disable stops before the origin if not circular
                if (!circular) {
                    adapter!!.lines!!.forEach { parada ->
                        val indexOfParada = adapter!!.lines?.indexOf(parada)!!
                        if (indexOfParada < position) {
                            parada.checkable = false
                        }
                    }
                }
            }

            // 2. Handle Direct Destination Selection (Origin is selected, no destination yet)
            else if (seleccionadosCount == 1) {

                // Add the new index for destination (index 1)
                seleccionados.add(position)

                adapter!!.lines?.get(seleccionados[1])?.checked = true
                adapter!!.lines?.get(seleccionados[1])?.destiny = true

                // Disable the origin stop's check box for further selection
                adapter!!.lines?.get(seleccionados[0])?.checkable = false
            }
        } else { // Deselecting an already selected stop

            adapter!!.lines?.get(position)?.checked = false

            val origenMarcado = adapter!!.lines?.get(position)?.origin!!

            // --- Case A: Deselecting the ORIGIN stop ---
            if (origenMarcado) {
                // Allow deselection only if it's the last selected stop (count is 1)
                if (seleccionadosCount == 1) {

                    adapter!!.lines?.get(position)?.origin = false

                    // Only reached with exactly one selection, so index 0 is the origin.
                    seleccionados.removeAt(0) // Remove the origin (index 0)

                    // Re-enable checkability for all if not circular
                    if (!circular) {
                        adapter!!.lines!!.forEach { parada -> parada.checkable = true }
                    }
                }
            }

            // --- Case B: Deselecting the DESTINATION stop ---
            else {
                if (adapter!!.lines?.get(position)?.destiny!!) {

                    adapter!!.lines?.get(position)?.destiny = false

                    // Re-enable checkability for the origin stop
                    adapter!!.lines?.get(seleccionados[0])?.checkable = true

                    // The destination is always stored at index 1 because it can only be added
                    // once an origin exists.
                    seleccionados.removeAt(1) // Remove the destination (index 1)
                }
            }
        }

        // Several rows change flags at once, so the whole list is refreshed.
        adapter!!.notifyDataSetChanged()

        recyclerView!!.smoothScrollToPosition(position)
    }

    /**
     * Gestiona la selección/desselección de paradas durante el proceso (cuando ya se entró desde una parada).
     */
    private fun selectDestinationStop(position: Int) {
        val containsSelection: Boolean = seleccionados.contains(position)

        if (!containsSelection) {
            // 1. Handle SELECTING a stop

            if (seleccionados.isEmpty()) {
                // The first stop is the origin and is locked

                seleccionados.add(position)

                adapter!!.lines?.get(position)!!.apply {
                    checkable = false
                    checked = true
                    origin = true

                    // Inside the bus the origin stop is hidden
                    if (intent.hasExtra("dentro") && intent.extras!!.getBoolean("dentro")) {
                        invisible = true
                        origin = false
                    }
                }

                // If not circular, disable preceding stops
                if (!circular) {
                    adapter!!.lines!!.forEach { parada ->
                        val indexOfParada = adapter!!.lines?.indexOf(parada)!!

                        if (indexOfParada < position) {
                            parada.checkable = false
                        }
                    }
                }
            } else if (seleccionados.size == 1) {
                // Selecting the new DESTINATION stop

                seleccionados.add(position)

                adapter!!.lines?.get(seleccionados[1])?.checked = true
                adapter!!.lines?.get(seleccionados[1])?.destiny = true

                // Disable the origin stop (at index 0) for further selection
                adapter!!.lines?.get(seleccionados[0])?.checkable = false
            }
        } else {
            // 2. Handle DESELECTING the destination stop
            adapter!!.lines?.get(position)?.checked = false
            adapter!!.lines?.get(position)?.destiny = false

            // The origin is locked non-checkable, so a tap on an already selected stop here can
            // only be the destination at index 1.
            seleccionados.removeAt(1)
        }

        adapter!!.notifyDataSetChanged()
        recyclerView!!.smoothScrollToPosition(position)
    }

    /**
     * Comprueba si se ha seleccionado una parada de destino.
     */
    private fun hasDestinationSelected(): Boolean {
        var selected = false
        // Only the list currently shown is scanned, so flags left on the other direction do not
        // count.
        for (linea in adapter!!.lines!!) {
            if (linea.destiny!!) {
                selected = true
            }
        }
        return selected
    }

    /**
     * Comprueba si se ha seleccionado una parada de origen.
     */
    private fun hasOriginSelected(): Boolean {
        var selected = false
        for (linea in adapter!!.lines!!) {
            if (linea.origin!!) {
                selected = true
            }
        }
        return selected
    }

    /**
     * Reinicia la selección de paradas.
     */
    private fun resetSelection() {
        seleccionados = mutableListOf()
    }

    /**
     * Muestra el diálogo de confirmación de creación de trayecto.
     */
    private fun showCreateTrayectoDialog(trayecto: Trayecto?) {
        // The route is saved before the dialog appears, so it stays stored whether the user
        // answers yes or no. If the route cannot be found after saving, a notice is shown instead.
        saveTrayecto(trayecto)
        val guardado = try {
            dataService.findTrayectoById(trayecto?.identificador)
        } catch (e: Exception) {
            null
        }
        if (guardado == null) {
            DialogHelper.getInstance().showConfirmDialog(
                this, "Aviso", "No se ha podido guardar el trayecto",
                "OK", null, DialogCallback()
            )
            return
        }

        DialogHelper.getInstance().showConfirmDialog(
            this,
            getString(R.string.dialog_creacion_trayecto_title),
            getString(R.string.dialog_creacion_trayecto_body),
            getString(R.string.alert_btn_si),
            getString(R.string.alert_btn_no),
            object : DialogCallback() {

                override fun onConfirm() {
                    openSeguimiento()
                }

                override fun onCancel() {
                    val intent = Intent(applicationContext, TrayectoActivity::class.java)
                    startActivity(intent)
                    // Declining also clears the task, leaving the route list as the only screen.
                    finishAffinity()
                }
            }
        )
    }

    /**
     * Imprime los trayectos guardados en el log.
     */
    private fun logTrayectos() {
        try {
            val list = dataService.findAllTrayectos()

            if (list != null) {
                for (t in list) {
                    // Debug dump of every saved route. Each one needs a line with a user code or
                    // the !! throws.
                    AppLog.debug(tag8, ")))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))")

                    AppLog.debug(
                        tag8,
                        "Línea" + t.linea!!.userCodLinea!!
                    )

                    val origenToPrint = t.origen

                    if (origenToPrint != null) {
                        AppLog.debug(
                            tag8,
                            "Origen" + origenToPrint.codParada!!
                        )
                    }

                    val destinoToPrint = t.destino
                    if (destinoToPrint != null) {
                        AppLog.debug(
                            tag8,
                            "Destino" + destinoToPrint.codParada!!
                        )
                    }

                    AppLog.debug(tag8, t.sentido.toString())
                    AppLog.debug(tag8, ")))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))")
                }
            } else {
                AppLog.debug(tag8, ")))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))")
                AppLog.debug(tag8, "ERROR")
                AppLog.debug(tag8, ")))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))")
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    /**
     * Abre la pantalla de seguimiento.
     */
    private fun openSeguimiento() {
        // A network connection is checked first and GPS second; each failure shows its own notice
        // and stays on this screen.
        if (TransitUtils.isNetworkConnected(this)) {

            if (TransitUtils.isGpsEnabled(app3!!)) {
                val intent = Intent(applicationContext, SeguimientoActivity::class.java)
                intent.putExtra("trayecto", trayecto)
                // vehiculo is 0 unless the screen was opened from a stop with the "parada" extra.
                intent.putExtra("vehiculo", vehiculo)

                // The flag is forwarded only when the extra is present and set to true.
                if (this.intent.hasExtra("dentro") && this.intent.extras!!.getBoolean("dentro")) {
                    intent.putExtra("dentro", true)
                }

                startActivity(intent)
                // finishAffinity clears this task, so going back from tracking does not return to
                // stop selection.
                finishAffinity()
            } else {
                DialogHelper.getInstance().showGpsDisabledDialog(this)
            }
        } else {
            DialogHelper.getInstance().showNoInternetToast(this)
        }
    }

    /**
     * Content comes from onCreate, so nothing is loaded here.
     */
    override fun loadContent() {
        // Do nothing
    }
}
