/*
 * Lists the bus stops near the user, with their arrival times. Each onResume shows the progress
 * bar and starts fused location updates. The first location result queries the repository for
 * nearby stops and sorts them by distance. When a "trayecto" extra is present, the stops are
 * narrowed to that route's line, and times are then requested with this activity as the Retrofit
 * callback. onResponse matches the times to stops by stop code, filters them by line and direction
 * when a trayecto is set, drops stops without times and fills the list. Errors and empty results
 * show a dialog that leads to TrayectoActivity.
 */
package es.beldevo.emt.activities

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import app.adapter.NearbyStopAdapter
import app.core.AppLog
import app.core.TransitUtils
import app.database.TransitRepository
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.net.EmtCoreClient
import app.ui.updateDistanceToUser
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.Parada
import es.beldevo.emt.model.ParadaLinea
import es.beldevo.emt.model.TiempoLinea
import es.beldevo.emt.model.Trayecto
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.sql.SQLException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the Retrofit callback itself, so the arrival-time request started in requestTiempos
 * reports back to onResponse or onFailure on this instance.
 */
class ListaParadasCercanasActivity : BaseActivity(), Callback<List<TiempoLinea>> {
    private var app: EmtApp? = null

    private var repository: TransitRepository? = null

    private var progressBar: ProgressBar? = null

    /**
     * State shared between the location callback, which fills and sorts it, and onResponse, which
     * filters it further and hands it to the adapter; onResponse assumes it was already set.
     */
    private var paradas: MutableList<Parada>? = null

    private var adapter: NearbyStopAdapter? = null

    private var listView: ListView? = null

    /**
     * Stays null unless the launching intent carries a "trayecto" extra; the line and direction
     * filters and the adapter read it.
     */
    private var trayecto: Trayecto? = null

    // ------ Fused Location -----------
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback

    private fun initLocation(){
        // Relies on app having been set in onCreate, which runs before onResume calls this.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(app!!)

        // Asks for a new fix every 1000 ms, with the fastest interval also 1000 ms.
        locationRequest = LocationRequest().apply {
            setInterval(1000)
            setFastestInterval(1000)
            setPriority(100)
        }

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult?) {
                AppLog.debug(TAG, "Location: ${result?.locations?.get(0)?.latitude} ${result?.locations?.get(0)?.longitude}")
                if (result != null) {
                    // Queries around the first location in the batch, while sortByDistance below
                    // measures distances from the last one.
                    paradas = queryParadasNear(
                        result.locations[0]?.latitude,
                        result.locations[0].longitude
                    )

                    sortByDistance(paradas!!, result.locations.last())
                    if (intent.hasExtra("trayecto")) {
                        // The extra only supplies the identifier; the trayecto is reloaded from
                        // the data service, and the activity is finished if that lookup throws.
                        trayecto =
                            intent.extras?.getSerializable("trayecto") as Trayecto
                        try {
                            trayecto = (application as EmtApp).getOrInitDataService()?.findTrayectoById(trayecto!!.identificador)
                        } catch (ex: Exception) {
                            finish()
                        }
                        // Keeps only nearby stops that appear in the trayecto line's stop list,
                        // still in distance order.
                        paradas = filterParadasByLinea(
                            paradas!!,
                            trayecto!!.linea!!
                        )
                    }
                    // Times are requested only for a non-empty list; otherwise the spinner is
                    // hidden at once, because no response will arrive to hide it.
                    if (paradas!!.size > 0) {
                        AppLog.logError(TAG, "LocationCallback.onLocationResult", "---->>>>>" + paradas!!.size)
                        requestTiempos(toIdStrings(paradas!!))
                    } else {
                        progressBar?.visibility = View.GONE
                        showNoBusesDialog()
                    }
                } else {
                    // A null result sends the user to line selection; CLEAR_TOP with SINGLE_TOP
                    // reuses an existing instance of that activity and closes the ones above it.
                    val openSelectionActivityIntent = Intent(
                        applicationContext,
                        SeleccionLineaTrayectoActvity::class.java
                    )
                    openSelectionActivityIntent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    startActivity(openSelectionActivityIntent)
                    finish()
                }

                // Unregisters after handling a single result, so each resume performs one lookup
                // rather than one every second.
                stopLocationUpdates()

            }
        }
    }

    /**
     * Returns the line's stops for the trayecto's direction, or an empty list on SQLException;
     * findDestinoIndex and filterParadasByTrayecto treat the list indices as positions along the
     * route.
     */
    private fun getParadasByTrayecto(trayecto: Trayecto): List<ParadaLinea> {
        var paradasLinea = mutableListOf<ParadaLinea>()
        try {
            paradasLinea =
                repository!!.findParadaLineas(trayecto.linea!!.codLinea, trayecto.sentido)
        } catch (e: SQLException) {
            AppLog.logErrorWithException(TAG, "getParadasByTrayecto", e)
        }
        AppLog.debug(TAG, paradasLinea.size.toString())
        return paradasLinea
    }

    /**
     * Asynchronous: the request returns immediately and the result arrives later in onResponse or
     * onFailure.
     */
    private fun requestTiempos(paradas: List<String>) {
        try {
            EmtCoreClient(this).getTiemposLineaAsync(paradas, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openLineaSelection(view: View) {
        val openSelectionActivityIntent = Intent(
            applicationContext,
            SeleccionLineaTrayectoActvity::class.java
        )
        openSelectionActivityIntent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        startActivity(openSelectionActivityIntent)
    }

    /**
     * Sets distanceToUser on every stop, then sorts them nearest first; a list of zero or one
     * stops is left unsorted.
     */
    private fun sortByDistance(paradas: MutableList<Parada>, location: Location?) {
        for(parada in paradas){
            parada.updateDistanceToUser(location?.latitude, location?.longitude)
        }
        if(paradas.size > 1){
            paradas.sortWith(DistanceComparator())
        }
    }

    private class DistanceComparator : Comparator<Parada> {
        /**
         * compareValues orders a null distance before any non-null one, so stops without a
         * distance come first.
         */
        override fun compare(a: Parada, b: Parada) = compareValues(a.distanceToUser, b.distanceToUser)
    }

    /**
     * Removes, in place through the iterator, the times whose line code differs from the
     * trayecto's; with no trayecto, every time that has a non-null line code is removed.
     */
    private fun filterByLinea(tiempos: MutableList<TiempoLinea>) {
        var i = tiempos.iterator()

        while (i.hasNext()) {
            val t = i.next()
            if (t.codigoLinea != trayecto?.linea?.codLinea) {
                i.remove()
            }
        }
    }
    /**
     * Keeps the times whose direction, looked up per stop and line, equals position. A failed
     * lookup leaves s at -1, so that time is dropped unless position is -1. For example, with
     * position 1, a time whose lookup returns 2 is dropped.
     */
    private fun filterByPosition(tiempos: List<TiempoLinea>, position: Int): MutableList<TiempoLinea> {
        var aux: MutableList<TiempoLinea> = ArrayList<TiempoLinea>()
        var s = -1
        for (t in tiempos) {
            s = -1
            try {
                s = repository!!.findSentido(t.codigoParada, t.codigoLinea)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            if (s == position) {
                aux.add(t)
            }
        }
        return aux
    }

    /**
     * Returns the route's own Parada objects for the nearby stops whose index is at or before the
     * destination's. For example, with the destination at index 5, a nearby stop at index 3 is
     * kept and one at index 7 is dropped. If the destination is not found, the index is -1 and
     * nothing is kept.
     */
    private fun filterParadasByTrayecto(
        paradas: List<Parada>,
        trayecto: Trayecto?
    ): MutableList<Parada> {
        val parada = findDestinoIndex(trayecto)
        var paradasEnTrayecto = ArrayList<Parada>()
        AppLog.debug(TAG, paradasEnTrayecto.size.toString())
        val paradasLinea = getParadasByTrayecto(trayecto!!)

        for (p in paradas) {
            for (aux in paradasLinea) {
                if (TransitUtils.areEqual(p.codParada, aux.parada!!.codParada!!)) {
                    AppLog.debug(TAG, "parada cercana: " + p.codParada!!)
                    // only stops up to the destination
                    if (paradasLinea.indexOf(aux) <= parada) {
                        paradasEnTrayecto.add(aux.parada as Parada)
                    }
                }
            }
        }
        return paradasEnTrayecto
    }

    /**
     * Must run after onResponse has assigned esperas to every stop, because it dereferences
     * esperas with !!.
     */
    private fun removeParadasWithoutTiempos(paradas: MutableList<Parada>) {

        val i = paradas.iterator()
        while (i.hasNext()) {
            val p: Parada = i.next()
            if (p.esperas!!.isEmpty()) {
                i.remove()
            }
        }
    }

    /**
     * Has a single accept button; confirming opens TrayectoActivity without finishing this
     * activity.
     */
    private fun showNoBusesDialog() {
        DialogHelper.getInstance().showConfirmDialog(
            this,
            getString(R.string.paradas_cercanas_activity_title_no_buses),
            getString(R.string.paradas_cercanas_activity_message_no_buses),
            resources.getString(R.string.aceptar),
            null,
            object : DialogCallback() {
                override fun onConfirm() {
                    val nextActivity = Intent(app, TrayectoActivity::class.java)
                    startActivity(nextActivity)
                }

            }
        )
    }

    /**
     * Rebuilds the client, request and callback on every resume; the null looper delivers the
     * callbacks on the calling thread, which is the main thread here.
     */
    private fun startLocationUpdates() {
        initLocation()
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            null
        )
    }

    /**
     * Called both from the location callback and from onPause, and in each case removes the
     * callback most recently registered.
     */
    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Converts the stop codes to the string form that the times request takes.
     */
    private fun toIdStrings(paradas: List<Parada>): List<String> {
        val idStrings = mutableListOf<String>()
        for (p in paradas) {
            idStrings.add(p.codParada.toString())
        }
        return idStrings
    }

    /**
     * Keeps the input order, so distance sorting survives; a stop listed more than once in the
     * line's stops is added once per match.
     */
    private fun filterParadasByLinea(paradas: List<Parada>, linea: Linea): MutableList<Parada> {

        val newParadas = mutableListOf<Parada>()
        val paradasEnLinea = linea.getParadasLinea()
        for (p in paradas) {
            for (plEnLinea in paradasEnLinea) {
                if (plEnLinea.parada!!.codParada == p.codParada) {
                    newParadas.add(p)
                }
            }
        }
        return newParadas
    }

    /**
     * Passes the same 0.008f value as both extent arguments around the position. Returns null when
     * the query throws SQLException or when the result cannot be cast to a mutable list.
     */
    private fun queryParadasNear(lat: Double?, lon: Double): MutableList<Parada>? {
        val distance = 0.008f
        var p: List<Parada>?
        try {
            p = repository!!.findParadasCercanas(
                lat,
                lon,
                distance,
                distance
            )
        } catch (e: SQLException) {
            e.printStackTrace()
            p = null
        }
        return p as? MutableList<Parada>
    }

    /**
     * Returns the index of the last route stop whose code matches the trayecto's destination, or
     * -1 when there is none or the route is empty.
     */
    private fun findDestinoIndex(trayecto: Trayecto?): Int {
        val paradaLineas = getParadasByTrayecto(trayecto!!)
        var position = -1
        if (paradaLineas.isNotEmpty()) {
            for (aux in paradaLineas) {
                if (TransitUtils.areEqual(aux.parada!!.codParada, trayecto.destino!!.codParada!!)) {
                    position = paradaLineas.indexOf(aux)
                }
            }
        }
        AppLog.debug(TAG, position.toString() + " es el destino")
        return position
    }

    /**
     * Hides the spinner and shows a connection-error dialog whose confirm button opens
     * TrayectoActivity.
     */
    override fun onFailure(call: Call<List<TiempoLinea>>, t: Throwable) {
        AppLog.logError(
            TAG,
            "CallBack.onFailure",
            "Error: $t.message"
        )

        progressBar!!.visibility = View.GONE
        DialogHelper.getInstance().showConfirmDialog(
            this,
            getString(R.string.title_error_conexion),
            getString(R.string.message_error_conexion),
            resources.getString(R.string.aceptar),
            null,
            object : DialogCallback() {
                override fun onConfirm() {
                    val settingsActivityIntent = Intent(app, TrayectoActivity::class.java)
                    startActivity(settingsActivityIntent)
                }

            }
        )
    }

    override fun onResponse(call: Call<List<TiempoLinea>>, response: Response<List<TiempoLinea>>) {
        if (response.isSuccessful) {

            val responseBody: List<TiempoLinea> = response.body() as List<TiempoLinea>

            if (responseBody.isNotEmpty()) {

                // With a trayecto, narrows the nearby stops to those on the route before its
                // destination; this replaces the nearby Parada objects with the route's own
                // objects.
                if (intent.hasExtra("trayecto")) {
                    AppLog.debug(TAG, paradas?.size.toString())

                    paradas = paradas?.let { filterParadasByTrayecto(it, trayecto) }

                }

                // Gives each stop the times whose stop code matches its own; with a trayecto,
                // those times are narrowed further to the trayecto's line and direction.
                for (p in paradas!!) {
                    var tiempos: MutableList<TiempoLinea> = java.util.ArrayList()

                    for (aux in responseBody) {

                        if (TransitUtils.areEqual(aux.codigoParada, p.codParada!!)) {

                            tiempos.add(aux)
                        }
                    }

                    if (intent.hasExtra("trayecto")) {
                        filterByLinea(tiempos)
                        tiempos = filterByPosition(tiempos, trayecto!!.sentido)
                    }

                    p.esperas = tiempos
                }

                // Stops that ended up with no times are removed, so if every stop lacks times the
                // no-buses dialog is shown.
                removeParadasWithoutTiempos(paradas!!)

                if (paradas!!.isNotEmpty()) {
                    adapter = NearbyStopAdapter(this, paradas!!, app!!, trayecto)
                    listView!!.adapter = adapter
                    listView!!.isScrollContainer = false
                } else {
                    showNoBusesDialog()
                }
            } else {
                showNoBusesDialog()
            }

            // The spinner is hidden and the list shown whether or not any stops remained.
            progressBar?.visibility = View.GONE
            listView?.visibility = View.VISIBLE
        } else {
            AppLog.debug(TAG, "response not successful")
            showNoBusesDialog()

            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Sets app and repository before onResume runs, since the location callback and the filters
     * use them with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        app = application as EmtApp
        repository = app!!.getOrInitDataService()

        setContentView(R.layout.activity_lista_paradas_cercanas)
        setToolbarTitle(getString(R.string.paradas_cercanas_activity_title))

        progressBar = findViewById(R.id.progressBar)
        listView = findViewById(R.id.list)

        val listaParadasCercanasBtnAction: Button? = findViewById(R.id.btnOtraParada)
        if (listaParadasCercanasBtnAction != null) {
            DialogHelper.getInstance().setAccessibilityLabel(listaParadasCercanasBtnAction, getString(R.string.action_buscar))
            listaParadasCercanasBtnAction.setOnClickListener { view: View ->
                openLineaSelection(
                    view
                )
            }
        }
    }

    /**
     * Unregisters before the activity leaves the foreground, so no location result is handled
     * while paused.
     */
    override fun onPause() {
        stopLocationUpdates()
        super.onPause()
    }

    /**
     * Shows the spinner and hides the list until a response arrives, then restarts the location
     * lookup.
     */
    override fun onResume() {
        progressBar?.visibility = View.VISIBLE
        listView?.visibility = View.GONE
        startLocationUpdates()
        super.onResume()
    }

    companion object {
        val TAG = ListaParadasCercanasActivity::class.java.simpleName
    }
}
