/*
 * Shows upcoming bus arrivals near the user, found by one of three routes: stop codes from a
 * beacon scan, the device location, or a line passed in the launching intent. onCreate picks the
 * route. Beacon results arrive through scanListener, which queries those stops or falls back to
 * location, and location falls back to the line-selection screen. Every network query reports back
 * to this activity as a retrofit Callback, and requestType records which query is pending, so an
 * empty result can move on to the next fallback. onResponse drops null entries, filters by
 * direction and destination when the intent carries them, and fills the list.
 */
package es.beldevo.emt.activities

import app.adapter.NearbyLinesAdapter
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import beacon.BeaconScanner
import beaconmodel.Beacon
import app.core.AppLog
import app.core.TransitUtils
import app.database.TransitRepository
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.dialogs.PromptCallback
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.TiempoLinea
import es.beldevo.emt.model.Trayecto
import java.sql.SQLException
import app.net.EmtCoreClient
import app.ui.getBluetoothAdapter
import app.ui.hasBluetoothScanPermission
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ListaAutobusesCercanosActivity : BaseActivity(), Callback<List<TiempoLinea>> {
    private val TAG = ListaAutobusesCercanosActivity::class.java.simpleName
    /**
     * Controls whether onResume starts the scanner again. It is cleared once the screen moves to a
     * location search or to line selection, so coming back to the activity does not restart
     * scanning and send new stop queries.
     */
    private var resumeScan: Boolean = true
    /**
     * Null until Bluetooth scanning is usable. It is set in onCreate or onActivityResult, and
     * stopScanning and onResume do nothing while it is null.
     */
    private var beaconScan: BeaconScanner? = null
    private var bluetoothAdapter: BluetoothAdapter? = null

    // 1: paradas detectadas por beacons, 2: autobuses de una linea, 3: autobuses por coordenadas
    private var requestType: Int = 0

    /**
     * Taken from the application in onCreate. getStopNames, getDestinationIndex and
     * filterByDirection all read stop and line data through it.
     */
    lateinit var dataService: TransitRepository
    private lateinit var autobusesCercanosListView: ListView
    lateinit var ladapter: NearbyLinesAdapter
    private lateinit var otroAutobusBtn: Button
    private var app: EmtApp? = null
    private var progressBar: ProgressBar? = null

    /**
     * Request code passed to TransitUtils.requestBluetoothEnable and matched in onActivityResult.
     */
    companion object {
        const val REQUEST_ENABLE_BT = 1234
    }

    /**
     * The same instance is added in onResume and removed in stopScanning, so it must stay a single
     * object. Only onMinorsFound acts: an empty list falls back to a location search, and
     * otherwise the detected codes go to requestBusesAtStops.
     */
    private var scanListener: BeaconScanner.ScanListener =
        object : BeaconScanner.ScanListener {
            override fun onScanCycleEnd() {}
            override fun onNotifyBeacons(value: List<Beacon?>) {}
            override fun onCancelBeacons(value: List<Beacon?>) {}
            override fun onMinorsFound(beaconsDetected: List<String>) {
                AppLog.debug(TAG, "BeaconScan.ScanOfBeaconsListener.onBusesDetected")

                if (beaconsDetected.isEmpty()) {
                    searchNearbyBuses()
                } else {
                    requestBusesAtStops(beaconsDetected)
                }
            }
        }

    /**
     * Sets requestType to 3 before the call, so showNoBusesError sends an empty result to line
     * selection. An exception while building or sending the request shows the generic error
     * dialog.
     */
    private fun requestBusesAtCoordinates(latitud: Double, longitud: Double) {
        try {
            requestType = 3
            EmtCoreClient(this).getBusesProximosAsync(latitud, longitud, this)
        } catch (ex: Exception) {
            AppLog.logException(TAG, ex)
            showGenericError()
        }
    }

    /**
     * Keeps the order of the non-null entries and logs each null it drops. For example, [a, null,
     * b] becomes [a, b].
     */
    private fun filterNonNull(list: List<TiempoLinea?>): List<TiempoLinea> {
        val newList = ArrayList<TiempoLinea>()
        for (autobus in list) {
            if (autobus != null) {
                newList.add(autobus)
            } else AppLog.debug(TAG, "autobus null")
        }
        return newList
    }

    /**
     * Returns stop codes, not names, as strings, in the order findParadaLineas gives them for the
     * trayecto's line and direction. An SQLException is only printed, so the list may be partial
     * or empty. filterByDestination compares positions in this list with getDestinationIndex.
     */
    private fun getStopNames(trayecto: Trayecto): List<String> {
        val stops: MutableList<String> = java.util.ArrayList()

        try {
            val paradaLineas = dataService.findParadaLineas(trayecto.linea!!.codLinea, trayecto.sentido)
            for (paradaLinea in paradaLineas) {
                stops.add(paradaLinea.parada!!.codParada.toString())
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return stops
    }

    /**
     * Clears resumeScan and stops scanning so that no more beacon cycles fire. It then queries by
     * the application's last location. With no location, it goes to line selection, which finishes
     * this activity.
     */
    fun searchNearbyBuses() {
        resumeScan = false
        stopScanning()
        val location = app!!.location
        if (location != null) {
            requestBusesAtCoordinates(location.latitude, location.longitude)
        } else {
            openLineSelection()
        }
    }

    /**
     * requestType 1 makes an empty result fall back to searchNearbyBuses. Scanning stops before
     * the request so that later scan cycles send no more queries. resumeScan stays set, so
     * onResume starts scanning again.
     */
    fun requestBusesAtStops(codparadas: List<String>) {
        try {
            requestType = 1
            stopScanning()
            EmtCoreClient(this).getInfobusesAsync(codparadas, this)
        } catch (ex: Exception) {
            AppLog.logException(TAG, ex)

            showGenericError()
        }
    }

    /**
     * Starts line selection with the "linea" extra, resets requestType, clears resumeScan and
     * finishes this activity.
     */
    private fun openLineSelection() {
        val intent = Intent(applicationContext, SeleccionLineaTrayectoActvity::class.java)
        intent.putExtra("linea", true)
        startActivity(intent)
        requestType = 0
        resumeScan = false
        finish()
    }

    /**
     * requestType 2 makes an empty result show the no-buses dialog. A null linea or userCodLinea
     * throws inside the try and ends in the generic error dialog.
     */
    private fun requestLineBuses(linea: Linea?) {
        try {
            requestType = 2
            EmtCoreClient(this).getBusesAsync(linea!!.userCodLinea!!, this)
        } catch (ex: Exception) {
            AppLog.logException(TAG, ex)
            showGenericError()
        }
    }

    /**
     * Confirming the dialog goes back to TrayectoActivity through openTrayecto.
     */
    fun showGenericError() {
        DialogHelper.getInstance().showConfirmDialog(
            this as android.app.Activity,
            "Error de conexi\u00F3n",
            getString(R.string.se_produjo_error),
            getString(R.string.aceptar),
            null,
            object :
                DialogCallback() {
                override fun onConfirm() {
                    openTrayecto()
                }
            })
    }

    /**
     * Chains fallbacks by requestType: 1 leads to a location search, 3 leads to line selection,
     * and 0 or 2 hide the progress bar and show a dialog. Example: beacons find stops with no
     * buses, so 1 triggers a location search and sets 3; if that is also empty, line selection
     * opens.
     */
    private fun showNoBusesError() {
        if (requestType == 1) {
            searchNearbyBuses()
        } else if (requestType == 3) {
            openLineSelection()
        } else {
            progressBar!!.visibility = View.INVISIBLE
            DialogHelper.getInstance().showConfirmDialog(
                this as android.app.Activity,
                "Error",
                "No hay autobuses disponibles para este trayecto.",
                getString(R.string.aceptar),
                null,
                object :
                    DialogCallback() {
                    override fun onConfirm() {
                        openTrayecto()
                    }
                })
        }
    }

    /**
     * Reached only from onFailure. Like the other dialogs, confirming it returns to
     * TrayectoActivity.
     */
    private fun showConnectionError() {
        DialogHelper.getInstance().showConfirmDialog(
            this as android.app.Activity,
            "Error de conexión",
            "No se pudo establecer la conexión con el servidor",
            getString(R.string.aceptar),
            null,
            object :
                DialogCallback() {
                override fun onConfirm() {
                    openTrayecto()
                }
            })
    }

    /**
     * Keeps buses whose current stop comes at or before the destination in the line's stop list.
     * Example: for stops [10, 20, 30, 40] and destination 30, the index is 2, so a bus at 20
     * (index 1) is kept and a bus at 40 (index 3) is dropped. A stop missing from the list gives
     * indexOf -1, so that bus is kept.
     */
    private fun filterByDestination(list: List<TiempoLinea>, trayecto: Trayecto): List<TiempoLinea> {
        val newList = ArrayList<TiempoLinea>()

        val stopNames = getStopNames(trayecto)
        val indexDestino = getDestinationIndex(trayecto)

        AppLog.debug(TAG, "--------------- indexDestino --------------->>>" + indexDestino)
        for (autobus in list) {
            if (stopNames.indexOf(autobus.codigoParada.toString()) <= indexDestino) {
                AppLog.debug(TAG, "--------------- autobus(" + autobus.codigoVehiculo
                    + ") actual parada " + autobus.codigoParada + " ---index--->>>"
                    + stopNames.indexOf(autobus.codigoParada.toString()))
                newList.add(autobus)
            }
        }
        return newList
    }

    /**
     * Looks up each bus's direction from its stop and line code. When the lookup throws, the
     * direction stays -1, so the bus is dropped unless sentido is itself -1.
     */
    private fun filterByDirection(list: List<TiempoLinea>, sentido: Int): List<TiempoLinea> {
        val newList = ArrayList<TiempoLinea>()
        var autobusSentido: Int = -1

        for (autobus in list) {
            // Reset on every pass so that a failed lookup does not reuse the previous bus's
            // direction.
            autobusSentido = -1
            try {
                autobusSentido = dataService.findSentido(autobus.codigoParada, autobus.codigoLinea)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            if (autobusSentido == sentido) {
                newList.add(autobus)
            }
        }

        return newList
    }

    /**
     * Returns the destination's position in the trayecto's stop list. If the destination is not
     * found, or the query throws, it returns 0, and filterByDestination then keeps only buses at
     * the first stop or at stops not in the list.
     */
    private fun getDestinationIndex(trayecto: Trayecto): Int {
        var indexDestino = 0
        AppLog.debug(TAG, trayecto.destino!!.codParada.toString())
        try {
            val paradaslineas = dataService.findParadaLineas(trayecto.linea!!.codLinea, trayecto.sentido)

            for (parada in paradaslineas) {
                if (parada.parada!!.codParada == trayecto.destino!!.codParada) {
                    AppLog.debug(TAG, parada.parada!!.codParada!!.toString() + "es el destino")
                    indexDestino = paradaslineas.indexOf(parada)
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return indexDestino
    }

    /**
     * Hides the progress bar before the dialog, because no list will be shown.
     */
    override fun onFailure(call: Call<List<TiempoLinea>>, t: Throwable) {
        AppLog.logError(TAG, "CallBack.onFailure", "Error: " + t + "." + "message")
        progressBar!!.visibility = View.INVISIBLE

        // Mostrar alerta de error
        showConnectionError()
    }

    /**
     * A successful response that is empty, or that becomes empty after filtering, goes to
     * showNoBusesError, as does an unsuccessful status. Only a non-empty filtered list replaces
     * the adapter and hides the progress bar.
     */
    override fun onResponse(call: Call<List<TiempoLinea>>, response: Response<List<TiempoLinea>>) {
        if (response.isSuccessful) {
            val tiempoLineasRecibidos = response.body()!!

            if (tiempoLineasRecibidos.isNotEmpty()) {
                var tiempoLineas = filterNonNull(tiempoLineasRecibidos)
                // The "sentido" and "trayecto" extras are applied independently. When both are
                // present, the direction filter runs twice, the second time with the trayecto's
                // direction.
                if (intent.hasExtra("sentido")) {
                    tiempoLineas = filterByDirection(
                        tiempoLineas,
                        intent.extras!!.getInt("sentido")
                    )
                }

                var trayecto: Trayecto? = null
                if (intent.hasExtra("trayecto")) {
                    trayecto = intent.extras!!.getSerializable("trayecto") as Trayecto
                    tiempoLineas = filterByDirection(tiempoLineas, trayecto.sentido)
                    tiempoLineas = filterByDestination(tiempoLineas, trayecto)
                }

                if (tiempoLineas.isNotEmpty()) {
                    // trayecto is null here unless the intent carried a "trayecto" extra.
                    ladapter = NearbyLinesAdapter(this, tiempoLineas, app!!, trayecto)
                    autobusesCercanosListView.adapter = ladapter
                    progressBar!!.visibility = View.INVISIBLE
                } else {
                    showNoBusesError()
                }
            } else {
                showNoBusesError()
            }
        } else {
            AppLog.logError(TAG, "onResponse", "tiemposLinea response unsuccessful")
            showNoBusesError()
        }
    }

    /**
     * Handles the reply to the Bluetooth enable request. If Bluetooth is now on, it gets the
     * scanner and starts it with the application. The listener is attached later in onResume,
     * provided resumeScan is still set. If Bluetooth is missing or still off, it only shows a
     * toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_ENABLE_BT) {
            bluetoothAdapter = getBluetoothAdapter(this)
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter!!.isEnabled) {
                    Toast.makeText(app, "Active el Bluetooth, para continuar.", Toast.LENGTH_LONG)
                        .show()
                } else {
                    beaconScan = BeaconScanner.getInstance()
                    beaconScan!!.start(app!!)
                }
            } else {
                Toast.makeText(app, "Active el Bluetooth, para continuar.", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * Coming from line selection ("linea" extra), it needs "lineaActiva", reloads that line from
     * the repository by codLinea, and finishes on any failure or if the extra is missing.
     * Otherwise, it uses beacons when scan permission holds (needed from Android 12) and
     * requestBluetoothEnable returns true. Failing that, it searches by location if fine-location
     * permission is granted, and opens line selection if not.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        app = application as EmtApp
        dataService = app!!.getOrInitDataService()!!

        setContentView(R.layout.activity_lista_autobuses_cercanos)
        setToolbarTitle(getString(R.string.autobuses_cercanos_activity_title))

        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar!!.visibility = View.VISIBLE

        // En caso de venir de Seleccion Linea
        if (intent.hasExtra("linea")) {
            if (intent.hasExtra("lineaActiva")) {
                var linea = intent.extras!!.getSerializable("lineaActiva") as Linea
                try {
                    linea = (application as? EmtApp)?.getOrInitDataService()
                        ?.findLineaByCod(linea.codLinea)!!
                    requestLineBuses(linea)
                } catch (e: Exception) {
                    finish()
                }
            } else {
                finish()
            }
        } else {
            // Si tiene permisos de buscar autobuses y bluetooth activado, se procede buscar
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && hasBluetoothScanPermission(
                                this
                            )))
                && TransitUtils.requestBluetoothEnable(
                    this,
                    REQUEST_ENABLE_BT
                )
            ) {
                // The scanner is only obtained here. onResume, which follows onCreate, starts it
                // and attaches scanListener.
                beaconScan = BeaconScanner.getInstance()
            } else {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    searchNearbyBuses()
                } else {
                    openLineSelection()
                }
            }
        }
        // onResponse reads this lateinit view, so it must be set before any response is handled.
        autobusesCercanosListView = findViewById(R.id.list)

        otroAutobusBtn = findViewById(R.id.btnOtroAutobus)
        otroAutobusBtn.setOnClickListener {
            // The prompt only opens once loading has ended, which is when the progress bar was
            // hidden. Input is numeric, up to 4 characters. Its result goes to the same callback
            // as an other-bus query (requestType 0), so an empty reply ends in the dialog.
            if (progressBar!!.visibility == View.INVISIBLE) {
                DialogHelper.getInstance().showPromptDialog(
                    this as android.app.Activity,
                    getString(R.string.promt_dialog_other_bus_title),
                    getString(R.string.promt_dialog_other_bus_message),
                    getString(R.string.promt_dialog_other_bus_hint),
                    InputType.TYPE_CLASS_NUMBER,
                    4,
                    true,
                    object : PromptCallback {
                        override fun onConfirm(value: String) {
                            try {
                                requestType = 0
                                EmtCoreClient(this@ListaAutobusesCercanosActivity).getInfobusAsync(
                                    value,
                                    this@ListaAutobusesCercanosActivity
                                )
                            } catch (ex: Exception) {
                                AppLog.logException(TAG, ex)
                                showGenericError()
                            }
                        }

                        override fun onCancel() {}
                    })
            }
        }
    }

    /**
     * Starts scanning only when a scanner exists and no fallback has cleared resumeScan. Because
     * onPause removes the listener, re-adding it here attaches it once per resume.
     */
    override fun onResume() {
        if (beaconScan != null && resumeScan) {
            beaconScan!!.start(this)
            beaconScan!!.addListener(scanListener)
        }
        super.onResume()
    }

    /**
     * Stops the scanner and detaches the listener before the activity is destroyed.
     */
    override fun onDestroy() {
        stopScanning()
        super.onDestroy()
    }

    /**
     * Stops the scanner and detaches the listener while the activity is not in the foreground.
     */
    override fun onPause() {
        stopScanning()
        super.onPause()
    }

    /**
     * Does nothing when no scanner was obtained.
     */
    private fun stopScanning() {
        beaconScan?.let {
            it.stop()
            it.removeListener(scanListener)
        }
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, an existing TrayectoActivity in the task is brought forward
     * and the activities above it, this one included, are cleared, rather than a new copy being
     * stacked.
     */
    private fun openTrayecto() {
        val intent = Intent(app, TrayectoActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
}
