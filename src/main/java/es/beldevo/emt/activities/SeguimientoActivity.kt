/*
 * Follows a bus trip while it is in progress. It builds or reuses the trip controller kept in
 * EmtApp.trajectoryController, shows that controller's stops in a list and on a map, and reacts to
 * local broadcasts about stop changes, waiting-time changes, bus positions, inside/outside
 * detection and the end of the trip. onCreate must create or reuse the controller before it builds
 * the map, header, vehicle text and adapter, because all of them read it. When tracing ends,
 * either by broadcast or by the stop button, a form is filled from the controller, tracing
 * resources are released and a survey dialog opens. A background task sends the survey and then
 * returns to MainActivity.
 */
package es.beldevo.emt.activities

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.ConnectionResult
import com.google.gson.JsonObject

import app.adapter.ParadasLineaSeguimientoArrayAdapter
import app.map.MapTrackingManager
import app.map.MapScreenController
import app.net.EmtCoreClient
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import app.core.AnalyticsTracker
import app.core.AppLog
import app.core.NotificationHelper
import app.core.PreferencesStore
import app.core.TransitUtils

import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Autobus
import es.beldevo.emt.model.FormularioSeguimiento
import es.beldevo.emt.model.ParadaLinea
import es.beldevo.emt.model.Trayecto
import es.beldevo.emt.service.beacons.BeaconReceiver
import es.beldevo.emt.service.localizacion.LocationReceiver
import es.beldevo.emt.service.seguimiento.BusSegunPlanificadorHandler
import es.beldevo.emt.service.seguimiento.TrayectoController

import java.util.ArrayList
import java.util.Calendar

/**
 * The location-client callbacks overridden below (onConnected, onConnectionFailed,
 * onConnectionSuspended) are declared by a supertype. This class only forwards onConnected to the
 * map controller.
 */
class SeguimientoActivity : AbstractLocalizableActivity() {

    /**
     * Set once in onCreate from the application object. createGestorMapa, enableBeacons and
     * startLocationReceiver dereference it with !!, so they must run after that assignment.
     */
    private var app: EmtApp? = null
    /**
     * Filled only when no controller exists yet. It is first read from the Intent extra "trayecto"
     * and then replaced by the data service's copy with the same identificador, which may be null.
     */
    private var trayecto: Trayecto? = null
    /**
     * Built only when a non-zero vehicle code and the trip's line are both present. Its presence
     * picks the first controller constructor in initTrayectoController.
     */
    private var autobus: Autobus? = null
    private var tvVehiculo: TextView? = null
    /**
     * The header view. Its height enters the scroll offset in onResume, and updateLineaHeader does
     * nothing while it is null.
     */
    private var cabecera: View? = null
    private var viewSwitcher: ViewSwitcher? = null
    /**
     * The wrapper of the stop button. Its measured height is subtracted from the screen height
     * when onResume computes scrollNum.
     */
    private var stopBtnWrapper: View? = null
    private var debugRelativeSeguimiento: RelativeLayout? = null
    /**
     * Shared by the vehicle text and the debug panel, so taps on either view add to the same
     * count. Seven taps raise it to 7, and the eighth tap toggles debug tracking and resets it to
     * 0.
     */
    private var debugClickCounter = 0
    /**
     * Created in setupAdapter with the starting stop index. Its currentPosition drives
     * scrollToCurrentStop, and the time-change branch writes into its items.
     */
    private var adapter: ParadasLineaSeguimientoArrayAdapter? = null
    /**
     * Declared with the broader map controller type, but createGestorMapa always assigns a
     * MapTrackingManager. That is what makes the casts in the bus-location branch hold.
     */
    private var gestorMapa: MapScreenController? = null
    /**
     * Action bar height in pixels, resolved from the theme in onCreate. It stays 0 if the
     * attribute does not resolve.
     */
    private var toolbarSize: Int = 0
    /**
     * Vertical space left for the list after the toolbar, header, stop button and a margin are
     * removed. It is recomputed on each onResume, and -1 tells scrollToCurrentStop to use a plain
     * scroll without an offset.
     */
    private var scrollNum: Int = 0
    /**
     * Both menu items stay null until onCreateOptionsMenu runs. The two view actions then keep
     * exactly one of them visible and enabled at a time.
     */
    private var menuItemMapa: MenuItem? = null
    private var menuItemList: MenuItem? = null

    // Respuestas de la encuesta final
    private var funcionamientoAnswered = false
    /**
     * Each Answered flag is set by its radio group listener when either option is picked. The
     * matching Ok flag records which option it was, and the survey is sent only once all three
     * Answered flags are true.
     */
    private var origenAnswered = false
    private var destinoAnswered = false
    private var funcionamientoOk = false
    private var llegadaOrigenOk = false
    private var llegadaDestinoOk = false

    /**
     * Position of the controller's current stop in its stop list when a controller is reused, or
     * -1. setupAdapter turns -1 into 0.
     */
    private var paradaIndex: Int = -1
    private var lv: ListView? = null

    /**
     * Set in onCreate from the line's hasStopsWithCodeTwo(), after initTrayectoController has run.
     * It keeps false when the controller or its line is null.
     */
    private var lineaIOrigenEsIgualAlDeVuelta: Boolean = false

    /**
     * 0 means that no vehicle was given. It becomes null when the Intent's "vehiculo" extra is
     * absent or is not a Long, because of the as? cast in initTrayectoController.
     */
    private var vehiculo: Long? = 0

    /**
     * Receives the seven actions listed in buildReceiverFilter through LocalBroadcastManager,
     * registered in onCreate, and dispatches on the action name. Every action first refreshes the
     * vehicle text when a bus code is present, and always refreshes the line header.
     */
    private val brSeguimientoActivity = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            AppLog.debug(tag, "BroadcastReceiver.onReceive") //$NON-NLS-1$

            // Broadcasts can still arrive while the activity is being torn down. The handler stops
            // here so that it never touches views of a finishing or destroyed activity.
            if (Build.VERSION.SDK_INT >= 18) {
                if (isDestroyed() || isFinishing()) {
                    return
                }
            }

            // A missing "busCode" extra reads as -1 and leaves the vehicle text as it is. For
            // example, a busCode of 1234 shows "1234".
            val busCode = if (intent != null) intent.getLongExtra("busCode", -1) else null
            if (busCode == null || busCode != -1L) {
                tvVehiculo!!.text = busCode.toString()
            }
            updateLineaHeader()

            when (intent?.getAction()) {
                "broadcast_trayectocontroller_fin_trayecto" -> {
                    AppLog.debugDetails(tag, "BroadcastReceiver.onReceive", "Fin de trayecto") //$NON-NLS-1$
                    // This flag lives in the companion object, so the ignore rule for time changes
                    // and detection broadcasts reaches every instance of this activity in the
                    // process.
                    tracingDisabled = true

                    // The form is built before releaseTracingResources, so it takes the line, bus
                    // and stops from the controller as they stand when the trip ends.
                    val formulario = getFormulario()

                    //Stop foreground
                    releaseTracingResources()

                    // Only the confirm callback opens the survey, and it passes along the form
                    // captured above.
                    DialogHelper.getInstance().showAlert(
                        this@SeguimientoActivity,
                        this@SeguimientoActivity.getString(R.string.app_name),
                        this@SeguimientoActivity.getString(R.string.alert_body_fin_de_seguimiento),
                        this@SeguimientoActivity.getString(R.string.aceptar),
                        null,
                        object : DialogCallback() {
                            override fun onConfirm() {
                                showSurveyDialog(formulario)
                            }
                        },
                        this@SeguimientoActivity.getString(R.string.cancelar_seguimiento),
                        this@SeguimientoActivity.getString(R.string.no_cancelar_seguimiento)
                    )
                }

                "broadcast_bussegunplanificador_cambio_tiempo" -> {
                    AppLog.debugDetails(tag, "BroadcastReceiver.onReceive", "Cambio tiempo parada") //$NON-NLS-1$

                    // Waiting-time changes are dropped once the trip has ended.
                    if (!tracingDisabled) {
                        val cambioTiempoParada =
                            intent?.extras?.get("cambioTiempoParada") as ParadaLinea
                        val cambioTiempoNuevo =
                            intent?.extras?.get("cambioTiempoParadaNuevo") as BusSegunPlanificadorHandler.Tiempo

                        AppLog.debugDetails(
                            tag,
                            "BroadcastReceiver.onReceive",
                            "CambioTiempoParada: " + cambioTiempoParada.parada?.codParada + " CambioTiempoParadaNuevo: " + cambioTiempoNuevo
                        ) //$NON-NLS-1$ //$NON-NLS-2$
                        // A linear search by stop code through the controller's stop list. The
                        // result is null when there is no controller or no list, -1 when the stop
                        // is not in the list, and otherwise its index.
                        val trayectoController = EmtApp.trajectoryController

                        val paradaLineaList: List<ParadaLinea>? =
                            trayectoController?.listaParadasTrayecto
                        var idxParadaLinea: Int? = null
                        if (trayectoController != null && paradaLineaList != null) {
                            idxParadaLinea = -1
                            var idx = 0
                            for (paradaLinea in paradaLineaList) {
                                if (paradaLinea.parada?.codParada == cambioTiempoParada.parada?.codParada) {
                                    idxParadaLinea = idx
                                    break
                                }
                                idx += 1
                            }
                        }

                        // Runs when the stop was found, or when there was no controller at all. In
                        // that second case paradaLinea stays null and only the list is redrawn.
                        // Example: with list codes 100, 101 and 102 and a change for 101, index 1
                        // is used as the adapter position and that row's waiting time is replaced.
                        if (idxParadaLinea == null || idxParadaLinea != -1) {
                            var paradaLinea: ParadaLinea? = null
                            if (idxParadaLinea != null) {
                                paradaLinea =
                                    adapter?.getItem(idxParadaLinea) as ParadaLinea?
                            }

                            // The new time is stored as the text from Tiempo.toString(), which is
                            // what the row shows.
                            paradaLinea?.tiempoEsperaSeguimiento = cambioTiempoNuevo.toString()

                            adapter?.notifyDataSetChanged()

                        }
                    }
                }

                "broadcast_trayectocontroller_cambio_avisos" -> {
                    AppLog.debugDetails(
                        tag,
                        "BroadcastReceiver.onReceive",
                        "Cambio avisos"
                    ) //$NON-NLS-1$

                    // Re-broadcasts a "next stop" text, built from the stop's code and name, as
                    // NOTIFICATION_TRACING with a "msg" extra. The local val intent hides the
                    // received intent from here on.
                    val paradaLinea = intent?.extras?.get("paradaLinea") as ParadaLinea

                    val intent = Intent("NOTIFICATION_TRACING")
                    intent.putExtra(
                        "msg",
                        String.format(
                            EmtApp.context!!.getString(R.string.alert_body_proxima_parada),
                            paradaLinea.parada?.codParada,
                            paradaLinea.parada?.nombreParada
                        )
                    )
                    LocalBroadcastManager.getInstance(EmtApp.context!!).sendBroadcast(intent)
                }

                "broadcast_trayectocontroller_cambio_parada" -> {
                    AppLog.debugDetails(tag, "BroadcastReceiver.onReceive", "Cambio parada") //$NON-NLS-1$

                    val paradaAntigua = intent?.extras?.get("paradaAntigua") as ParadaLinea
                    val paradaNueva = intent?.extras?.get("paradaNueva") as ParadaLinea

                    AppLog.debugDetails(
                        tag,
                        "BroadcastReceiver.onReceive",
                        "ParadaAntigua: " + paradaAntigua.parada?.nombreParada + " ParadaNueva: " + paradaNueva.parada?.nombreParada
                    ) //$NON-NLS-1$ //$NON-NLS-2$

                    val trayectoController = EmtApp.trajectoryController
                    // The controller's stop list decides whether the new stop is known. The
                    // messages below are produced only for stops in that list.
                    val paradaLineaList = trayectoController?.listaParadasTrayecto!!

                    // idx is increased before the comparison, so a match gives idx - 1. A match on
                    // the first stop makes idx 1 and idxParadaLinea 0.
                    var idxParadaLinea = -1
                    var idx = 0
                    for (paradaLinea in paradaLineaList) {
                        idx++
                        if (paradaLinea.parada?.codParada == paradaNueva.parada?.codParada) {
                            idxParadaLinea = idx - 1
                            break
                        }
                    }
                    if (idxParadaLinea != -1) {
                        val paradaLinea = EmtApp.trajectoryController?.listaParadasTrayecto?.get(idxParadaLinea)
                        // Messages are raised only for stops flagged as checked in the
                        // controller's list. Unchecked stops only lead to a redraw and a scroll.
                        val isCheckedParada = paradaLinea?.checked == true
                        if (isCheckedParada) {
                            val codParadaNueva = paradaNueva.parada?.codParada
                            val codParadaActual =
                                EmtApp.trajectoryController?.paradaActual?.parada?.codParada
                            val codParadaDestino =
                                EmtApp.trajectoryController?.paradaDestino?.parada?.codParada
                            val autobusEstado =
                                EmtApp.trajectoryController?.autobus?.estado
                            val autobusId = EmtApp.trajectoryController?.autobus?.codBus

                            val libMessage: String
                            // Bus arriving at the new stop: at the current stop the boarding
                            // prompt carries the bus id and the stop's wait, at the destination
                            // the getting-off prompt carries the same values, and at any other
                            // stop the next-stop text is used.
                            if (autobusEstado?.compareTo(Autobus.Estado.Llegando(paradaNueva)) == 0) {
                                if (codParadaNueva == codParadaActual) {
                                    libMessage = String.format(
                                        EmtApp.context!!.getString(R.string.alert_body_preparese_para_subir_bus_llegando),
                                        autobusId,
                                        paradaNueva.espera
                                    )
                                } else if (codParadaNueva == codParadaDestino) {
                                    libMessage =
                                        EmtApp.context!!.getString(R.string.alert_body_preparese_para_bajar_bus_llegando, autobusId, paradaNueva.espera)
                                } else {
                                    libMessage = String.format(
                                        EmtApp.context!!.getString(R.string.alert_body_proxima_parada),
                                        paradaNueva.parada?.codParada,
                                        paradaNueva.parada?.nombreParada
                                    )
                                }
                                showTracingMessage(libMessage)
                            } else if (autobusEstado?.compareTo(Autobus.Estado.En(paradaNueva)) == 0 &&
                                (codParadaNueva == codParadaActual || codParadaNueva == codParadaDestino)
                            ) {
                                var alertBody: String? = null
                                if (codParadaNueva == codParadaActual) {
                                    alertBody =
                                        EmtApp.context!!.getString(R.string.alert_body_preparese_para_subir)
                                }
                                if (codParadaNueva == codParadaDestino) {
                                    alertBody =
                                        EmtApp.context!!.getString(R.string.alert_body_preparese_para_bajar)
                                }
                                if (alertBody != null) {
                                    showTracingMessage(alertBody)
                                }
                            }
                        }
                    }

                    Autobus.Estado.En(paradaNueva)
                    // The list is redrawn and recentred with the longer 500 ms scroll, for checked
                    // and unchecked stops alike.
                    adapter?.notifyDataSetChanged()
                    scrollToCurrentStop(false)
                }

                "broadcast_bussegunemt_location" -> {
                    AppLog.debugDetails(
                        tag,
                        "BroadcastReceiver.onReceive",
                        "Bus según EMT location"
                    ) //$NON-NLS-1$

                    if (Build.VERSION.SDK_INT >= 18) {
                        if (isDestroyed() || isFinishing()) {
                            return
                        }
                    }

                    // The map is given a one-element list holding the received bus and then
                    // redraws its marker. The casts hold because createGestorMapa always builds a
                    // MapTrackingManager.
                    val autobus = intent?.extras?.get("bus") as Autobus
                    AppLog.debugDetails(
                        tag,
                        "BroadcastReceiver.onReceive",
                        String.format(
                            "Update bus %s %s", autobus.codBus!!.toString(),
                            "[" + autobus.latitud + "," + autobus.longitud + "]"
                        )
                    ) //$NON-NLS-1$

                    (gestorMapa as MapTrackingManager).setBuses(listOf(autobus))
                    (gestorMapa as MapTrackingManager).updateBusMarker(false)
                }
                "broadcast_trayectocontroller_deteccion_fuera" -> {
                    AppLog.debugDetails(
                        tag,
                        "BroadcastReceiver.onReceive",
                        "Detección fuera"
                    ) //$NON-NLS-1$
                    // Once the trip has ended, inside/outside detection results are not forwarded.
                    if (!tracingDisabled) {

                        // The controller's "dentroBus" result is forwarded unchanged as a
                        // CHECK_TRAVEL_INSIDE broadcast on this activity's LocalBroadcastManager.
                        val dentroBus = intent?.extras?.get("dentroBus") as Boolean
                        val intent = Intent("CHECK_TRAVEL_INSIDE")
                        intent.putExtra("dentroBus", dentroBus)
                        LocalBroadcastManager.getInstance(this@SeguimientoActivity)
                            .sendBroadcast(intent)
                    }
                }
                "debugdebugdebug" -> {
                    // The debug fields are filled only while the debug-tracking preference is on,
                    // and only for views found in the layout. Missing values show as 0 or "--".
                    if (PreferencesStore.getInstance(this@SeguimientoActivity)
                            .isDebugTrackingEnabled()
                    ) {
                        val data =
                            intent?.extras?.getSerializable("data") as TrayectoController.TrayectoControllerData?
                        if (data != null) {
                            val tvDebugUserData =
                                findViewById<TextView>(R.id.tvDebugUserData)
                            val tvDebugBusData =
                                findViewById<TextView>(R.id.tvDebugBusData)
                            val tvDebugDistanceData =
                                findViewById<TextView>(R.id.tvDebugDistanceData)
                            val tvDebugBusesData =
                                findViewById<TextView>(R.id.tvDebugBusesData)
                            val tvDebugOnBusData =
                                findViewById<TextView>(R.id.tvDebugOnBusData)
                            val tvDebugInsideOutCountBusData =
                                findViewById<TextView>(R.id.tvDebugInsideOutCountBusData)
                            val tvDebugParadaMasCercanaBusData =
                                findViewById<TextView>(R.id.tvDebugParadaMasCercanaBusData)

                            if (tvDebugUserData != null) {
                                // User position with six decimals and accuracy with two, for
                                // example "40.416775, -3.703790, 12.50 m". A missing coordinate
                                // prints as 0.000000.
                                tvDebugUserData.text = String.format(
                                    "%.6f, %.6f, %.2f m",
                                    data.latUser ?: 0.0f,
                                    data.lonUser ?: 0.0f,
                                    (data.locationPrecision)
                                )
                            }
                            if (tvDebugBusData != null) {
                                tvDebugBusData.text =
                                    String.format("%.6f, %.6f ", data.latBus, data.lonBus)
                            }
                            if (tvDebugDistanceData != null) {
                                tvDebugDistanceData.text = String.format(
                                    "%.2f metros",
                                    data.distance ?: 0.0f
                                )
                            }
                            if (tvDebugBusesData != null) {
                                tvDebugBusesData.text = data.detectedBuses ?: "--"
                            }
                            if (tvDebugOnBusData != null) {
                                tvDebugOnBusData.text = if (data.onBus != null) data.onBus.toString() else "--"
                            }
                            if (tvDebugInsideOutCountBusData != null) {
                                tvDebugInsideOutCountBusData.text =
                                    (data.insideOutCount ?: 0).toString()
                            }
                            if (tvDebugParadaMasCercanaBusData != null) {
                                // Shows the nearest stop's code followed by its source in
                                // parentheses, both read from BusSegunPlanificadorHandler's shared
                                // state. Either part is empty when missing.
                                tvDebugParadaMasCercanaBusData.text = String.format(
                                    "%s (%s)",
                                    (BusSegunPlanificadorHandler.nextStop?.parada?.codParada
                                        ?: "").toString(),
                                    BusSegunPlanificadorHandler.source ?: ""
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every finish() call releases tracing resources after the activity is marked finishing. This
     * covers onResume without a controller, a failed trip lookup and goToTrayecto.
     */
    override fun finish() {
        super.finish()
        releaseTracingResources()
    }

    /**
     * Does not call super. It opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears the
     * activities above MainActivity when an instance of it is already in the task.
     */
    override fun onBackPressed() {
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * gestorMapa is assigned in onCreate, and the !! relies on that having happened before the
     * location client connects.
     */
    override fun onConnected(bundle: Bundle?) {
        gestorMapa!!.connectLocationClient()
    }

    /**
     * The controller must exist before createGestorMapa, updateVehiculoText, updateLineaHeader and
     * setupAdapter run, because each of them reads EmtApp.trajectoryController.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.seguimiento_activity)

        app = application as EmtApp

        setToolbarTitle(getString(R.string.seguimiento_activity_title))
        setHomeContentDescription(getString(R.string.home))

        // Views
        tvVehiculo = findViewById(R.id.tvVehiculo)
        cabecera = findViewById(R.id.cabecera)
        viewSwitcher = findViewById(R.id.viewSwitcher)
        stopBtnWrapper = findViewById(R.id.stopBtnWrapper)
        lv = findViewById(android.R.id.list)
        debugRelativeSeguimiento = findViewById(R.id.relativeDebugSeguimiento)

        // TrajectoController
        initTrayectoController()

        createGestorMapa()

        updateVehiculoText()

        // The call returns null when there is no controller or no line. The flag then keeps its
        // default of false.
        if (EmtApp.trajectoryController?.linea?.hasStopsWithCodeTwo() != null) {
            lineaIOrigenEsIgualAlDeVuelta =
                EmtApp.trajectoryController?.linea?.hasStopsWithCodeTwo()!!
        }

        updateLineaHeader()
        setupAdapter()
        setupStopButton()

        // Any "dentro" extra, whatever its value, marks the controller's position as inside the
        // bus from the start.
        if (intent.hasExtra("dentro")) {
            val tc = EmtApp.trajectoryController
            if (tc != null) {
                tc.posicion = TrayectoController.BusPosition.DENTRO
            }
        }

        startLocationReceiver()

        // Iniciar los beacons
        Handler().postDelayed({ enableBeacons() }, 1000L)

        // Calculate toolbar size for scroll offset
        val styledAttributes =
            getTheme().obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
        toolbarSize = styledAttributes.getDimension(0, 0f).toInt()
        styledAttributes.recycle()

        // From here on, broadcasts for the filtered actions reach brSeguimientoActivity. The same
        // receiver is also stored on EmtApp.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(brSeguimientoActivity, IntentFilter(buildReceiverFilter()))

        EmtApp.tertiaryReceiver = brSeguimientoActivity

        setupClickListeners()
    }

    /**
     * At start only the map action is visible. The list action stays hidden and disabled until the
     * map action has been used.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_tracing, menu)
        ThemeHelper.getInstance().applyMenuTheme(this, menu)

        menuItemList = menu.findItem(R.id.action_view_list)
        menuItemMapa = menu.findItem(R.id.action_view_map)
        if (menuItemList != null) {
            menuItemList!!.isVisible = false
            menuItemList!!.isEnabled = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar home button does the same as the back button: it goes to MainActivity
            // with FLAG_ACTIVITY_CLEAR_TOP.
            android.R.id.home -> {
                val upIntent: Intent
                upIntent = Intent(applicationContext, MainActivity::class.java)
                upIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                startActivity(upIntent)

                return true
            }

            // A ViewSwitcher holds at most two children, and ViewAnimator wraps its index. So
            // showNext here and showPrevious below both switch to the other child, and the two
            // actions swap visibility each time.
            R.id.action_view_list -> {
                menuItemList!!.isVisible = false
                menuItemList!!.isEnabled = false
                viewSwitcher!!.showNext()
                menuItemMapa!!.isVisible = true
                menuItemMapa!!.isEnabled = true
                return true
            }

            R.id.action_view_map -> {
                menuItemMapa!!.isVisible = false
                menuItemMapa!!.isEnabled = false
                viewSwitcher!!.showPrevious()
                menuItemList!!.isVisible = true
                menuItemList!!.isEnabled = true
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Without a controller there is nothing to track, so the activity closes. That happens
        // when no initTrayectoController branch created one.
        if (EmtApp.trajectoryController == null) {
            finish()
        } else {
            // View heights are 0 until the first layout pass has run. Worked example: a 1920 px
            // screen, a 168 px toolbar, a 300 px header, a 150 px stop button and density 3
            // give 1920 - 168 - 300 - 150 - 72 = 1230. -1 means the header or the button is
            // missing, and it makes the scroll fall back to a plain one.
            scrollNum = getScreenHeight() - toolbarSize
            scrollNum = if (cabecera != null && stopBtnWrapper != null) {
                (scrollNum - cabecera!!.height - stopBtnWrapper!!.height) - (24 * getResources().displayMetrics.density).toInt()
            } else {
                -1
            }
            // Uses the shorter 200 ms scroll on resume.
            scrollToCurrentStop(true)
        }
    }

    /**
     * Connection failure and suspension leave the screen unchanged.
     */
    override fun onConnectionFailed(gmsResult: ConnectionResult?, hmsResult: com.huawei.hms.api.ConnectionResult?) {
    }

    override fun onConnectionSuspended(cause: Int) {

    }

    /**
     * Reutiliza el TrayectoController existente o crea uno nuevo desde el Intent.
     * Si hay controller previo, recalcula paradaIndex a partir del tamaño de su lista de paradas.
     * Si no hay controller, lo crea con los datos del Trayecto recibido.
     */
    private fun initTrayectoController() {
        // An existing controller is reused instead of building one from the Intent. paradaIndex
        // becomes the position of the controller's current stop in its list, or -1 when it is
        // not found, which setupAdapter turns into 0.
        val tc = EmtApp.trajectoryController
        if (tc != null) {
            AppLog.debugDetails(
                tag,
                "checkTrayectoController",
                "Seguimiento en SeguimientoActivity no es nulo"
            ) //$NON-NLS-1$

            val busiestStopsList =
                EmtApp.trajectoryController?.listaParadasTrayecto

            val lastBusAtStopValue: Int =
                busiestStopsList?.size!!
            // indexOf finds the current stop by equals in the controller's list. For example, a
            // current stop in third place gives paradaIndex 2.
            paradaIndex = busiestStopsList?.indexOf(tc.paradaActual) ?: -1
        } else {
            AppLog.debugDetails(
                tag,
                "checkTrayectoController",
                "El seguimiento es nulo, hay que crearlo"
            ) //$NON-NLS-1$
            // Any failure while reading the extras or looking up the trip ends up in finish().
            try {
                val extras = intent.extras
                trayecto = extras?.getSerializable("trayecto") as Trayecto

                // The trip passed in the Intent is used only for its identificador. All further
                // data comes from the copy found by the data service.
                trayecto =
                    (this.application as EmtApp).getOrInitDataService()?.findTrayectoById(trayecto?.identificador)
                vehiculo = intent.extras?.get("vehiculo") as? Long
            } catch (e: Exception) {
                e.printStackTrace()
                finish()
            }

            // A vehicle code of 0 means no bus. For example, vehiculo 0 leaves autobus null, while
            // vehiculo 5123 with a known line builds Autobus(line, 5123).
            if (vehiculo == null || vehiculo != 0L) {
                if (trayecto?.linea != null) {
                    autobus =
                        if (vehiculo == null) null else Autobus(
                            trayecto?.linea!!,
                            vehiculo!!
                        )
                }
            }

            // The outbound and return stop lists of the trip's line are fetched from the data
            // service and passed together to TransitUtils.mirrorFirstStops before one of them is
            // chosen.
            val busses: List<ParadaLinea>? =
                if (EmtApp.dataService != null) TransitUtils.getParadasIda(
                    EmtApp.dataService!!, trayecto?.linea?.codLinea!!
                ) else null
            val busses1: List<ParadaLinea>? =
                if (EmtApp.dataService != null) TransitUtils.getParadasVuelta(
                    EmtApp.dataService!!, trayecto?.linea?.codLinea!!
                ) else null

            TransitUtils.mirrorFirstStops(
                (busses as ArrayList<ParadaLinea>?)!!,
                (busses1 as ArrayList<ParadaLinea>?)!!
            )

            var busAtStop: ParadaLinea? = null
            var leaveStop: ParadaLinea? = null

            // Paradas de ida si la línea lo indica o el sentido es 1; si no, paradas de vuelta
            val busiestStopsList: List<ParadaLinea> =
                if (lineaIOrigenEsIgualAlDeVuelta || trayecto?.sentido == 1) {
                    busses!! //Usar la LineaIda
                } else {
                    busses1!! //Usar la LineaVuelta
                }

            // For both origin and destination the last stop with a matching code wins, so a code
            // listed twice resolves to its later entry.
            for (parada in busiestStopsList) {
                if (parada.parada?.codParada == trayecto?.origen?.codParada) busAtStop =
                    parada
                if (parada.parada?.codParada == trayecto?.destino?.codParada) leaveStop =
                    parada
            }

            AppLog.debugDetails(
                tag,
                "checkTrayectoController",
                "Linea-> " + trayecto?.linea?.codLinea
            ) //$NON-NLS-1$
            AppLog.debugDetails(
                tag,
                "checkTrayectoController",
                "OrigenParadaLinea-> " + trayecto?.origen?.codParada
            ) //$NON-NLS-1$
            AppLog.debugDetails(
                tag,
                "checkTrayectoController",
                "DestinoParadaLinea-> " + trayecto?.destino?.codParada
            ) //$NON-NLS-1$
            AppLog.debugDetails(
                tag,
                "checkTrayectoController",
                "Autobus-> " + autobus?.codBus
            ) //$NON-NLS-1$

            //Hay autobus, trayecto no nulo, hay la parada origen y destino
            if (autobus != null) {
                if (trayecto?.linea != null) {
                    if (busAtStop != null && leaveStop != null) {
                        // With a bus, line, origin and destination, this constructor is used, and
                        // the early return keeps the branches below from replacing it.
                        EmtApp.trajectoryController = (
                            TrayectoController(
                                autobus!!,
                                trayecto?.linea!!,
                                leaveStop,
                                busAtStop,
                                leaveStop
                            )
                        )
                        return
                    }
                }
            }

            //Hay trayecto, parada origen y parada destino, pero no autobus
            if (trayecto?.linea != null && busAtStop != null && leaveStop != null && autobus == null) {
                EmtApp.trajectoryController = (
                    TrayectoController(
                        trayecto?.linea!!,
                        busAtStop,
                        leaveStop
                    )
                )
            } else if (busAtStop != null && trayecto?.linea != null && leaveStop == null) {
                EmtApp.trajectoryController = (
                    TrayectoController(
                        busAtStop,
                        trayecto?.linea!!
                    )
                )
            } else if (leaveStop != null && (vehiculo == null || vehiculo != 0L) && busAtStop == null) {
                EmtApp.trajectoryController = (
                    if (vehiculo == null) null else TrayectoController(
                        leaveStop,
                        vehiculo!!
                    )
                )
            }
        }
    }

    /**
     * Opens the survey dialog. Its answers are stored in this activity's fields and merged into
     * the form captured when tracing ended.
     */
    private fun showSurveyDialog(infoSeguimiento: FormularioSeguimiento) {
        // Cuadro de diálogo que contiene la encuesta final.
        val builder = DialogHelper.getInstance().createBuilder(this@SeguimientoActivity)
        val inflater = this@SeguimientoActivity.layoutInflater
        val layout = inflater.inflate(R.layout.dialogo_encuesta, null)
        builder.setView(layout)

        val alertDialog = builder.create()
        // The dialog cannot be dismissed with back or by touching outside it. Only the cancel
        // button, the no-network send path and SurveySendTask close it.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()

        val bCancelar = layout.findViewById<Button>(R.id.btnCancelar)
        val bEnviar = layout.findViewById<Button>(R.id.btnEnviar)
        val mainScrollView = layout.findViewById<ScrollView>(R.id.scrollViewEncuesta)

        val radioGroup1 =
            layout.findViewById<RadioGroup>(R.id.radioGroupFuncionamientoCorrecto)
        val radioGroup2 = layout.findViewById<RadioGroup>(R.id.radioGroupAvisoLlegadaBus)
        val radioGroup3 =
            layout.findViewById<RadioGroup>(R.id.radioGroupAvisoLlegadaDestino)
        val txtComentarios = layout.findViewById<EditText>(R.id.txtComentarios)

        val rb1OptionYes = layout.findViewById<RadioButton>(R.id.radioButtonSiFuncionamiento)
        val rb1OptionNo = layout.findViewById<RadioButton>(R.id.radioButtonNoFuncionamiento)
        val rb2OptionYes = layout.findViewById<RadioButton>(R.id.radioButtonSiLlegadaBusOrigen)
        val rb2OptionNo = layout.findViewById<RadioButton>(R.id.radioButtonNoLlegadaBusOrigen)
        val rb3OptionYes = layout.findViewById<RadioButton>(R.id.radioButtonSiLlegadaBusDestino)
        val rb3OptionNo = layout.findViewById<RadioButton>(R.id.radioButtonNoLlegadaBusDestino)

        // The "No" option of the first question takes the initial focus.
        rb1OptionNo.requestFocus()

        // Al enfocar el comentario, se desplaza la vista hasta el final.
        txtComentarios.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    if (alertDialog.window != null) {
                        // The resize mode shrinks the dialog window when the keyboard opens. The
                        // scroll to the bottom is delayed 2500 ms so that it happens after the
                        // window has had time to resize.
                        alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                        Handler().postDelayed(
                            { mainScrollView.scrollTo(0, mainScrollView.bottom) },
                            2500
                        )
                    }
                }
            }

        // Each of the three groups records both that its question was answered and the yes/no
        // value. The ids are matched against the layout's radio buttons.
        radioGroup1.setOnCheckedChangeListener { group1, checkedButton ->
            when (checkedButton) {
                R.id.radioButtonSiFuncionamiento -> {
                    this.funcionamientoAnswered = true
                    this.funcionamientoOk = true
                }

                R.id.radioButtonNoFuncionamiento -> {
                    this.funcionamientoAnswered = true
                    this.funcionamientoOk = false
                }
            }
        }

        radioGroup2.setOnCheckedChangeListener { group2, checkedButton ->
            when (checkedButton) {
                R.id.radioButtonSiLlegadaBusOrigen -> {
                    this.origenAnswered = true
                    this.llegadaOrigenOk = true
                }

                R.id.radioButtonNoLlegadaBusOrigen -> {
                    this.origenAnswered = true
                    this.llegadaOrigenOk = false
                }
            }
        }

        radioGroup3.setOnCheckedChangeListener { group3, checkedId ->
            when (checkedId) {
                R.id.radioButtonSiLlegadaBusDestino -> {
                    this.destinoAnswered = true
                    this.llegadaDestinoOk = true
                }

                R.id.radioButtonNoLlegadaBusDestino -> {
                    this.destinoAnswered = true
                    this.llegadaDestinoOk = false
                }
            }
        }

        // Botón para cancelar las encuesta.
        bCancelar.setOnClickListener {
            // Cancelling logs a survey-cancelled event with the form's line and vehicle, closes
            // the dialog and goes back to TrayectoActivity.
            AnalyticsTracker.getInstance().trackJourney(
                this@SeguimientoActivity,
                AnalyticsTracker.JourneyEvent.JOURNEY_SURVEY_CANCELLED,
                infoSeguimiento.codigoLinea,
                infoSeguimiento.vehiculo
            )
            alertDialog.dismiss()
            goToTrayecto()
        }

        // Botón para enviar la encuesta.
        bEnviar.setOnClickListener {

            // The toast is prepared up front but shown only when at least one question is still
            // unanswered.
            val sinCompletar = getString(R.string.marca_todas_casillas)
            val toast = Toast.makeText(applicationContext, sinCompletar, Toast.LENGTH_SHORT)

            if (this@SeguimientoActivity.funcionamientoAnswered &&
                this@SeguimientoActivity.origenAnswered &&
                this@SeguimientoActivity.destinoAnswered
            ) {

                // Answers are stored as the strings "true" or "false".
                infoSeguimiento.setCampo1(this@SeguimientoActivity.funcionamientoOk.toString())
                infoSeguimiento.setCampo2(this@SeguimientoActivity.llegadaOrigenOk.toString())
                infoSeguimiento.setCampo3(this@SeguimientoActivity.llegadaDestinoOk.toString())

                // A comment is required only for the answers "not working", "bus arrival at origin
                // announced" and "arrival at destination announced". For example, No/Yes/Yes needs
                // text, while No/No/Yes or Yes/Yes/Yes does not.
                if (rb1OptionNo.isChecked && rb3OptionYes.isChecked && rb2OptionYes.isChecked) {
                    if (txtComentarios.text.length > 0) {
                        infoSeguimiento.comentarios = txtComentarios.text.toString()

                        // In the comment-required path, missing network shows a toast and keeps
                        // the dialog open so it can be sent again.
                        if (TransitUtils.isNetworkConnected(
                                this@SeguimientoActivity
                            )
                        ) {
                            SurveySendTask(
                                infoSeguimiento,
                                this@SeguimientoActivity,
                                alertDialog
                            ).execute()
                        } else {
                            DialogHelper.getInstance()
                                .showNoInternetToast(this@SeguimientoActivity)
                        }
                    } else {
                        val comentarioObligatorio =
                            getString(R.string.deja_comentario)
                        Toast.makeText(
                            applicationContext,
                            comentarioObligatorio,
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                } else {
                    // Without network the dialog closes and TrayectoActivity opens straight away.
                    // Otherwise SurveySendTask closes the dialog when it completes.
                    infoSeguimiento.comentarios = txtComentarios.text.toString()
                    if (TransitUtils.isNetworkConnected(
                            this@SeguimientoActivity
                        )
                    ) {
                        SurveySendTask(
                            infoSeguimiento,
                            this@SeguimientoActivity,
                            alertDialog
                        ).execute()
                    } else {
                        DialogHelper.getInstance()
                            .showNoInternetToast(this@SeguimientoActivity)
                        alertDialog.dismiss()
                        goToTrayecto()
                    }
                }
            } else {
                toast.show()
            }
        }
    }

    /**
     * Returns to TrayectoActivity with FLAG_ACTIVITY_CLEAR_TOP. The finish() call then also runs
     * releaseTracingResources through the overridden finish.
     */
    private fun goToTrayecto() {
        // Volvemos a TrayectoActivity
        val btnIntent = Intent(applicationContext, TrayectoActivity::class.java)
        btnIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        startActivity(btnIntent)
        finish()
    }

    /**
     * Obtiene la altura real de la pantalla en píxeles usando DisplayMetrics.
     * Necesario para calcular el offset del scroll centrado en la parada actual.
     */
    private fun getScreenHeight(): Int {
        // getRealMetrics gives the full display height, including areas taken by system bars.
        // onResume subtracts only the toolbar, header, stop button and margin from it.
        val metrics = DisplayMetrics()
        getWindowManager().defaultDisplay.getRealMetrics(metrics)
        return metrics.heightPixels
    }

    // Crea un objeto del tipo FormularioSeguimiento con los datos necesarios para enviarlo.
    private fun getFormulario(): FormularioSeguimiento {
        // Every controller-derived field is null when there is no controller at the time of the
        // call.
        val formulario = FormularioSeguimiento()
        formulario.codigoLinea = EmtApp.trajectoryController?.linea?.codLinea
        formulario.vehiculo = EmtApp.trajectoryController?.autobus?.codBus
        formulario.codParadaIni = EmtApp.trajectoryController?.paradaActual?.parada?.codParada
        formulario.codParadaFin =
            EmtApp.trajectoryController?.paradaDestino?.parada?.codParada
        formulario.plataforma = getString(R.string.plataforma)
        // Obtenemos la fecha actual con el formato "yyyy-MM-dd'T'HH:mm:ssZ" y se guarda.
        val date = Calendar.getInstance()
        // The timestamp uses the current local time and a numeric zone offset.
        formulario.fecha = TransitUtils.formatDate("yyyy-MM-dd'T'HH:mm:ssZ", date)
        // Se guarda la versión de la aplicación.
        formulario.versionName =
            TransitUtils.getPackageInfo2(applicationContext)!!.versionName + "-" + TransitUtils.getPackageInfo2(
                applicationContext
            )!!.versionCode
        // Latitude and longitude are null when the application has no location yet.
        val emtApp = application as EmtApp
        // Se guarda la latitud del dispositivo.
        formulario.latitud = emtApp.location?.latitude
        // Se guarda la longitud del dispositivo.
        formulario.longitud = emtApp.location?.longitude
        return formulario
    }

    // Envía el formulario de seguimiento en segundo plano.
    private class SurveySendTask(
        private val formularioSeguimiento: FormularioSeguimiento,
        private val context: Context?,
        private val alertDialog: AlertDialog
    ) :
        AsyncTask<Void?, Void?, String?>() {

        /**
         * Runs on the main thread before the background work and shows a "sending" toast.
         */
        @Deprecated("Deprecated in Java")
        override fun onPreExecute() {
            super.onPreExecute()
            if (context != null) {
                Toast.makeText(context, "Enviando datos...", Toast.LENGTH_SHORT).show()
            }
        }

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg voids: Void?): String? {
            var codigo: String? = null
            try {
                // Obtenemos el identificador guardado en preferencias.
                val firebaseId = PreferencesStore.getInstance(context)
                    .firebaseId
                if (firebaseId != null) {
                    // Obtenemos los comentarios.
                    val comentarios = formularioSeguimiento.comentarios
                    // Si existen los comentarios...
                    if (comentarios != null) {
                        // Asignamos todos los datos requeridos al formulario de seguimiento.
                        val form = FormularioSeguimiento(
                            formularioSeguimiento.codigoLinea,
                            formularioSeguimiento.vehiculo,
                            formularioSeguimiento.codParadaIni,
                            formularioSeguimiento.codParadaFin,
                            formularioSeguimiento.plataforma,
                            formularioSeguimiento.fecha,
                            formularioSeguimiento.versionName,
                            formularioSeguimiento.latitud,
                            formularioSeguimiento.longitud,
                            formularioSeguimiento.getCampo1(),
                            formularioSeguimiento.getCampo2(),
                            formularioSeguimiento.getCampo3()
                        )
                        // Aquí introducimos el identificador y los comentarios de la encuesta.
                        form.identificador = firebaseId
                        form.comentarios = comentarios
                        // Se envía el formulario:
                        val res: JsonObject? =
                            if (context != null) EmtCoreClient(context).getRespuestaFormularioSeguimiento(
                                form
                            ) else null
                        // Se obtiene una respuesta y guardamos el código.
                        if (res != null) {
                            // The response's "codigo" member is read as a string, and its absence
                            // gives null.
                            codigo = res.get("codigo")?.asString
                        }

                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Se retorna el código proporcionado por la respuesta. Este código es "00" si se envía
            // correctamente. Cualquier otro código indica el respectivo error.
            return codigo ?: return null
        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(codigo: String?) {
            if (context != null) {
                // Se comprueba el código y sacamos un mensaje por pantalla.
                if (codigo != null && codigo == "00") {
                    val mensaje = "Mensaje enviado."
                    Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show()
                    AnalyticsTracker.getInstance().trackJourney(
                        context,
                        AnalyticsTracker.JourneyEvent.JOURNEY_SURVEY_SENT,
                        this.formularioSeguimiento.codigoLinea,
                        this.formularioSeguimiento.vehiculo
                    )
                } else {
                    val mensaje = "Ha ocurrido un error."
                    Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show()
                }
                // Se cierra el diálogo y volvemos a MainActivity.
                alertDialog.dismiss()
                val intent = Intent(context, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                context.startActivity(intent)
            }
        }
    }

    /**
     * Each action here has a matching branch in the receiver's when. An action handled there but
     * missing here would never be delivered.
     */
    private fun buildReceiverFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction("broadcast_trayectocontroller_cambio_parada")
        filter.addAction("broadcast_trayectocontroller_deteccion_fuera")
        filter.addAction("broadcast_trayectocontroller_fin_trayecto")
        filter.addAction("broadcast_bussegunplanificador_cambio_tiempo")
        filter.addAction("broadcast_trayectocontroller_cambio_avisos")
        filter.addAction("broadcast_bussegunemt_location")
        filter.addAction("debugdebugdebug")
        return filter
    }

    /**
     * The adapter starts at paradaIndex, or at 0 when it is -1. For example, a reused controller
     * whose current stop is fifth starts at 4.
     */
    private fun setupAdapter() {
        adapter = ParadasLineaSeguimientoArrayAdapter(
            this,
            R.layout.parada_seguimiento_item,
            if (paradaIndex == -1) 0 else paradaIndex
        )
        if (lv != null) {
            lv!!.adapter = adapter
        }
    }

    private fun setupStopButton() {
        val stopBtn = findViewById<Button>(R.id.stopBtn)
        if (stopBtn != null) {
            // Confirming logs a journey-cancelled event, captures the form before
            // releaseTracingResources, and then opens the survey, in the same order as the
            // end-of-trip broadcast. The first two getFormulario calls only supply the event's
            // line and vehicle.
            stopBtn.setOnClickListener {
                DialogHelper.getInstance().showAlert(
                    this@SeguimientoActivity,
                    getString(R.string.app_name),
                    getString(R.string.alert_body_detener_seguimiento),
                    getString(R.string.si),
                    getString(R.string.no),
                    object : DialogCallback() {
                        override fun onConfirm() {
                            AnalyticsTracker.getInstance().trackJourney(
                                this@SeguimientoActivity,
                                AnalyticsTracker.JourneyEvent.JOURNEY_CANCELLED,
                                getFormulario().codigoLinea,
                                getFormulario().vehiculo
                            )
                            val formulario = getFormulario()
                            releaseTracingResources()
                            showSurveyDialog(formulario)
                        }
                    },
                    getString(R.string.cancelar_seguimiento),
                    getString(R.string.no_cancelar_seguimiento)
                )
            }
        }
    }

    private fun createGestorMapa() {
        // The direction flag is true only when the current stop's sentido is 1. The current and
        // destination stop codes are passed as they stand, null when unknown.
        gestorMapa = MapTrackingManager(
            app!!,
            this,
            null,
            EmtApp.trajectoryController?.linea?.codLinea,
            EmtApp.trajectoryController?.paradaActual?.sentido == 1,
            EmtApp.trajectoryController?.paradaActual?.parada?.codParada,
            EmtApp.trajectoryController?.paradaDestino?.parada?.codParada
        )
    }

    /**
     * Starts the beacon service only when a Bluetooth adapter exists and is enabled. On API 31 and
     * above it first returns if the BLUETOOTH_SCAN permission is missing; bluetoothOff only ever
     * records that case.
     */
    private fun enableBeacons() {
        //android api 31 bluetooth permisos

        var bluetoothOff = false
        var mBluetoothAdapter: BluetoothAdapter? = null
        if (Build.VERSION.SDK_INT >= 18) {

            if (Build.VERSION.SDK_INT >= 31) {

                bluetoothOff =
                    ContextCompat.checkSelfPermission(
                        app!!.applicationContext,
                        Manifest.permission.BLUETOOTH_SCAN
                    ) != PackageManager.PERMISSION_GRANTED
            }
            if (bluetoothOff) {
                return
            }

            // From API 18 the adapter comes from BluetoothManager, and below that from the default
            // adapter.
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE)
            mBluetoothAdapter = (bluetoothManager as BluetoothManager?)?.adapter
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        }

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

            val context = EmtApp.context
            if (context != null) {
                BeaconReceiver.startBeaconService(context)
            }
        }
    }

    private fun startLocationReceiver() {
        // Tracking starts when fine location is granted on API 23+, when coarse location is
        // granted, or on any API below 23.
        if ((Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(
                app!!.applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) ||
            (ContextCompat.checkSelfPermission(
                app!!.applicationContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) ||
            (Build.VERSION.SDK_INT < 23)
        ) {
            // EmtApp.context is cast to EmtApp, so it must hold the application object itself.
            LocationReceiver.startTracking(EmtApp.context as EmtApp)
        }
    }

    private fun updateVehiculoText() {
        if (tvVehiculo != null) {
            val vehiculo = EmtApp.trajectoryController?.autobus?.codBus
            // The bus code is formatted as a decimal integer.
            tvVehiculo!!.text = String.format("%d", vehiculo)
        }
    }

    /**
     * Sends the same text twice: as a tracking notification and as a NOTIFICATION_TRACING local
     * broadcast with a "msg" extra.
     */
    private fun showTracingMessage(msg: String) {
        // Send notification
        NotificationHelper.getInstance().showTrackingNotification(this@SeguimientoActivity.application as EmtApp, msg)

        // Also send local broadcast
        val intent = Intent("NOTIFICATION_TRACING")
        intent.putExtra("msg", String.format(msg))
        LocalBroadcastManager.getInstance(EmtApp.context!!).sendBroadcast(intent)
    }

    /**
     * Public so that code holding this activity can recentre the list. It returns when the list or
     * adapter does not exist yet, and the scrolling itself is posted to the UI thread.
     */
    fun scrollToCurrentStop(retrasoOffline: Boolean) {
        if (lv == null || adapter == null) {
            return
        }

        lv!!.isStackFromBottom = true

        runOnUiThread(Runnable {
            // With a valid scrollNum, the current row is placed scrollNum / 2 pixels below the
            // list's top. For example, 1230 gives 615 px, close to the middle of the free area.
            // The duration is 200 ms on resume and 500 ms after a stop change.
            if (scrollNum != -1) {
                if (adapter != null) {

                    val positionDelay: Int
                    if (retrasoOffline == true) {
                        positionDelay = 200
                    } else {
                        positionDelay = 500
                    }
                    val position =
                        adapter!!.currentPosition
                    if (lv != null) {
                        lv!!.smoothScrollToPositionFromTop(
                            position,  // position in the list
                            scrollNum / 2,  // y offset
                            positionDelay
                        )
                    }
                }
            } else if (adapter != null) {
                val position = adapter!!.currentPosition
                if (lv != null) {
                    lv!!.smoothScrollToPosition(position)
                }
            }

            // Runs whichever scroll branch was taken.
            if (adapter != null) {
                adapter!!.focusSelectedRow()
            }
        })
    }

    private fun setupClickListeners() {
        if (tvVehiculo != null) {
            // The eighth tap flips the stored debug-tracking preference and shows or hides the
            // debug panel to match. The counter is shared with the panel's listener below.
            tvVehiculo!!.setOnClickListener {
                if (debugClickCounter == 7) {
                    debugClickCounter = 0
                    PreferencesStore.getInstance(this@SeguimientoActivity)
                        .setDebugTrackingEnabled(
                            !PreferencesStore.getInstance(this@SeguimientoActivity)
                                .isDebugTrackingEnabled()
                        )
                    if (PreferencesStore.getInstance(this@SeguimientoActivity)
                            .isDebugTrackingEnabled()
                    ) {
                        if (debugRelativeSeguimiento != null) {
                            debugRelativeSeguimiento!!.visibility = View.VISIBLE
                        }
                    } else {
                        if (debugRelativeSeguimiento != null) {
                            debugRelativeSeguimiento!!.visibility = View.GONE
                        }
                    }
                } else {
                    debugClickCounter++
                }
            }
        }
        if (debugRelativeSeguimiento != null) {
            // Same toggle as on the vehicle text, so once the panel is visible, taps on it can
            // also hide it.
            debugRelativeSeguimiento!!.setOnClickListener {
                if (debugClickCounter == 7) {
                    debugClickCounter = 0
                    PreferencesStore.getInstance(this@SeguimientoActivity)
                        .setDebugTrackingEnabled(
                            !PreferencesStore.getInstance(this@SeguimientoActivity)
                                .isDebugTrackingEnabled()
                        )
                    if (PreferencesStore.getInstance(this@SeguimientoActivity)
                            .isDebugTrackingEnabled()
                    ) {
                        if (debugRelativeSeguimiento != null) {
                            debugRelativeSeguimiento!!.visibility = View.VISIBLE
                        }
                    } else {
                        if (debugRelativeSeguimiento != null) {
                            debugRelativeSeguimiento!!.visibility = View.GONE
                        }
                    }
                } else {
                    debugClickCounter++
                }
            }
        }
    }

    /**
     * Shows the line's user-facing code and the controller's line name. It runs in onCreate and on
     * every received broadcast.
     */
    private fun updateLineaHeader() {
        if (cabecera != null) {
            val tvLinea = findViewById<TextView>(R.id.tvNumLinea)
            val tvDescripcion = findViewById<TextView>(R.id.tvDireccionTrayecto)

            if (tvLinea != null) {
                tvLinea.text = EmtApp.trajectoryController?.linea?.userCodLinea
            }
            if (tvDescripcion != null) {
                tvDescripcion.text = EmtApp.trajectoryController?.lineaName
            }
        }
    }

    companion object {

        /**
         * The simple class name, used as the log tag throughout this class.
         */
        val tag: String = SeguimientoActivity::class.java.getSimpleName()

        /**
         * Process-wide and shared by all instances. This class only ever sets it to true, in the
         * end-of-trip branch, so later instances in the same process also skip time changes and
         * detection forwarding.
         */
        var tracingDisabled = false
    }
}
