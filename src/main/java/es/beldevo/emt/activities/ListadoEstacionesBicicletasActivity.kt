/*
 * Shows bike stations fetched from a network service, sorted by each station's distance from the
 * user, and lets the user open them on a map. onCreate reads the last location from the
 * application object and wires the header buttons. Every onResume starts an asynchronous request,
 * and its callback then checks the response, rewrites the escaped XML as JSON, maps it to
 * Registros through Gson, fills in distances, sorts the stations, stores them in stations and
 * refreshes the list. The stations field is shared by the locate button, the list adapter and the
 * map hand-off, which copies it into the application object before starting LocalizadorActivity
 * and finishing this screen. Each branch of the callback hides the progress bar, and each failure
 * opens an error dialog whose confirm button closes the activity.
 */
package es.beldevo.emt.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson
import com.google.gson.JsonParser

import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.EstacionBicicletas
import es.beldevo.emt.model.Registros

import app.core.AppLog
import app.core.TransitUtils
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import retrofit2.Callback
import retrofit2.Call
import retrofit2.Response
import app.net.EmtCoreClient
import app.xml.XmlJsonConverter

import java.io.IOException
import java.util.Collections

class ListadoEstacionesBicicletasActivity : BaseActivity() {

    /**
     * Log tag passed to AppLog in loadStations and in the network callback.
     */
    val TAG = ListadoEstacionesBicicletasActivity::class.java.simpleName
    /**
     * Set in onCreate from the application object, which also holds the service flags and the
     * stations handed to the map screen.
     */
    lateinit var context: EmtApp
    private var adapter: EstacionesBicicletasArrayAdapter? = null
    /**
     * Stays null until the first successful response. The locate button and the row click treat
     * null or empty as not loaded and show a toast instead.
     */
    var stations: MutableList<EstacionBicicletas>? = null
    private var alertDialog: AlertDialog? = null
    /**
     * Read once in onCreate and not updated by this class, so distances are measured from the
     * location known when the screen was created.
     */
    var lastLocation: Location? = null
        private set

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = application as EmtApp
        lastLocation = context.location
        setContentView(R.layout.listado_estaciones_bicicletas_activity)
        setToolbarTitle(getString(R.string.bici))
        bindButtons()
    }

    public override fun onResume() {
        super.onResume()
        // Reloads on every resume, so coming back from the info or map screen fetches current bike
        // counts.
        loadStations()
    }

    private fun showErrorDialog(error: String) {
        // A response that arrives after the user has left is dropped without a dialog, because a
        // dialog cannot be shown on a finishing or destroyed activity.
        if (!isDestroyed && !isFinishing) {
            alertDialog = DialogHelper.getInstance().buildAlertDialog(this,
                    getString(R.string.se_produjo_error), error,
                    getString(R.string.aceptar), null,
                    object : DialogCallback() {
                        override fun onConfirm() {
                            // Confirming the error closes the screen rather than retrying the
                            // request.
                            finish()
                        }
                    })
            alertDialog!!.show()
        }
    }

    @SuppressLint("NewApi")
    fun loadStations() {
        // Only errors thrown while starting the request are caught here. Network errors arrive
        // later in onFailure of networkCallback.
        try {
            EmtCoreClient(this).getEstacionesBicicletasAsync(networkCallback)
        } catch (e: Exception) {
            AppLog.logException(TAG, e)
        }
    }

    /**
     * Writes the straight-line distance in metres from lastLocation into distanciaDesdeElUsuario.
     * A station without coordinates, or a call with a null location, leaves the station unchanged.
     */
    private fun computeDistance(stationBicicletas: EstacionBicicletas?, currentLocation: Location?) {
        if (stationBicicletas != null && currentLocation != null
                && stationBicicletas.latitud != null && stationBicicletas.longitud != null) {
            // The provider text is only a label. distanceTo uses nothing but the coordinates.
            val location = Location("estBicis")
            location.latitude = stationBicicletas.latitud!!.toDouble()
            location.longitude = stationBicicletas.longitud!!.toDouble()
            stationBicicletas.distanciaDesdeElUsuario = location.distanceTo(lastLocation!!)
        }
    }

    private fun bindButtons() {
        findViewById<ImageButton>(R.id.imageButtonInfo).setOnClickListener {
            startActivity(Intent(context, InfoEstacionBicicletasActivity::class.java))
        }
        findViewById<ImageButton>(R.id.imageButtonLocaliza).setOnClickListener {
            if (stations == null || stations!!.isEmpty()) {
                Toast.makeText(context,
                        getString(R.string.error_consultando_estaciones_bicicletas),
                        Toast.LENGTH_LONG).show()
            } else {
                // The map needs one of the two location services. If neither is available, a toast
                // is shown and the list stays open.
                if (context.isPlayServicesAvailable || context.isSecondaryServicesAvailable) {
                    val i = Intent(context, LocalizadorActivity::class.java)
                    // selectedStation is cleared here, while a row click sets it to that row's
                    // station.
                    context.selectedStation = null
                    context.stations = stations!!
                    i.putExtra("origen", 147)
                    startActivity(i)
                    overridePendingTransition(0, 0)
                    // Finishing after the hand-off removes this screen from the back stack.
                    finish()
                } else {
                    Toast.makeText(context, R.string.google_play, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private var networkCallback: Callback<String> = object : Callback<String> {

        override fun onFailure(call: Call<String>, throwable: Throwable) {
            AppLog.logError(TAG, "CallBack.onFailure", "Error: ${throwable}.message")
            showErrorDialog(getString(R.string.message_error_conexion))
            hideProgress()
        }

        override fun onResponse(call: Call<String>, msgRsp: Response<String>) {

            try {

                // Only a 200 response whose non-empty body contains CodigoError="0" is parsed. A
                // 200 with a null or empty body shows an error dialog and hides the progress bar.
                if (200 == msgRsp.code()) {
                    if (!msgRsp.body().isNullOrEmpty()) {
                        if (msgRsp.body()!!.isNotEmpty()) {
                            // A body with any other CodigoError value opens the unexpected-error
                            // dialog without being parsed.
                            if (msgRsp.body()!!.contains("CodigoError=\"0\"")) {
                                // A parsing or mapping failure throws here and is caught at the
                                // end of this method.
                                val registros = parseXmlResponse(msgRsp.body()!!)
                                registros.refreshStations()

                                val userLocation = lastLocation

                                // Distances are filled for every station with coordinates before
                                // the sort below reads them.
                                registros.estacionBicicletas?.forEach {
                                    computeDistance(it, userLocation)
                                }

                                // Sorts using EstacionBicicletas' own Comparable ordering.
                                Collections.sort(registros.estacionBicicletas)

                                // The safe cast leaves stations null when the parsed list is not a
                                // MutableList.
                                stations = registros.estacionBicicletas as? MutableList<EstacionBicicletas>
                                // updateList reads stations, so it must run after this assignment.
                                updateList()
                                hideProgress()

                            } else {
                                showErrorDialog(getString(R.string.error_inesperado))
                                hideProgress()
                            }
                        }
                    } else {
                        showErrorDialog(getString(R.string.no_exito_consultando_estaciones_bicicletas))
                        hideProgress()
                    }
                } else {
                    showErrorDialog(getString(R.string.no_exito_consultando_estaciones_bicicletas))
                    hideProgress()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showErrorDialog(getString(R.string.error_inesperado))
                hideProgress()
            }
        }
    }

    /**
     * The payload is XML escaped inside an outer string element. Only &lt; and &gt; are unescaped,
     * so "&lt;Registros&gt;" becomes "<Registros>", while other entities such as &amp; stay as
     * they are.
     */
    @Throws(IOException::class)
    private fun parseXmlResponse(xml: String): Registros {
        // Sustituimos las entidades escapadas por los caracteres de las etiquetas

        var xmlFormatted = Regex("&lt;").replace(xml, "<")
        // Runs on the output of the "<" step. Neither replacement creates the other's pattern, so
        // their order does not matter.
        xmlFormatted = Regex("&gt;").replace(xmlFormatted, ">")

        // The stripping below depends on the converter's exact output. replace removes every
        // occurrence, so the wrapper prefix and every "}}}" run are deleted. For example, the
        // prefix followed by {"a":1}}}} becomes {"a":1}.
        val json = xmlToJson(xmlFormatted)

        // Eliminamos los nodos contenedores para quedarnos con los registros
        val jsonFormatted = json
                .replace("{\"string\":{\"ESTACIONES_LISTADO_EMT\":{\"Registros\":", "")
                .replace("}}}", "")

        return jsonToRegistros(jsonFormatted)
    }

    @Throws(IOException::class)
    fun jsonToRegistros(jsonString: String): Registros {
        // JsonParser checks that the text is valid JSON before Gson maps it, so malformed text
        // throws here.
        val json = JsonParser().parse(jsonString)
        val gson = Gson()
        // Gson matches JSON keys to Registros fields by name and ignores keys that have no
        // matching field.
        return gson.fromJson(json, Registros::class.java)
    }

    private fun xmlToJson(xml: String): String {
        // Each path starts at the string and ESTACIONES_LISTADO_EMT wrappers whose JSON prefix
        // parseXmlResponse removes afterwards. CodigoError can be skipped because onResponse has
        // already checked it in the raw text.
        val json = XmlJsonConverter.Builder(xml)
                .forceList("/string/ESTACIONES_LISTADO_EMT/Peticiones")
                .forceList("/string/ESTACIONES_LISTADO_EMT/Peticiones/Peticion")
                .skipTag("/string/xmlns")
                .skipTag("/string/ESTACIONES_LISTADO_EMT/CodigoError")
                .skipTag("/string/ESTACIONES_LISTADO_EMT/DescripcionError")
                .skipTag("/string/ESTACIONES_LISTADO_EMT/Retorno")
                .build()
        return json.toString()
    }

    fun updateList() {
        val lv = findViewById<ListView>(android.R.id.list)
        // The adapter is created on the first load only. Later loads copy the new stations into
        // the existing adapter's list.
        if (lv.adapter == null) {
            // ArrayAdapter is built with stations!!, so this first call needs a non-null list.
            adapter = EstacionesBicicletasArrayAdapter(context, stations)
            lv.adapter = adapter
            // The ListView shows the empty view whenever the adapter has no rows.
            lv.emptyView = findViewById(android.R.id.empty)
        } else {
            (lv.adapter as EstacionesBicicletasArrayAdapter).updateStations(stations)
        }
    }

    fun hideProgress() {
        findViewById<ProgressBar>(R.id.pbBicicletas).visibility = View.GONE
    }

    /**
     * The adapter keeps the list it was constructed with, and ArrayAdapter is backed by that same
     * list, so editing it in place changes the rows that are shown.
     */
    private inner class EstacionesBicicletasArrayAdapter(private val app: EmtApp, private val stations: MutableList<EstacionBicicletas>?) : ArrayAdapter<EstacionBicicletas>(app, R.layout.estacion_bicis_item, stations!!) {

        fun updateStations(items: MutableList<EstacionBicicletas>?) {
            // Clears and refills the list in place, so the backing list holds the new rows before
            // notifyDataSetChanged redraws them.
            this.stations!!.clear()
            this.stations.addAll(items!!)
            this.notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            // A recycled row is reused. A new row is inflated only when convertView is null.
            if (view == null) {
                val vi = this@ListadoEstacionesBicicletasActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = vi.inflate(R.layout.estacion_bicis_item, null)
            }

            val estacion = stations!![position]
            if (estacion != null) {
                view!!.findViewById<TextView>(R.id.tvNombreEstacion).text = estacion.nombre
                val tvIdEstacion = view.findViewById<TextView>(R.id.tvIdEstacion)
                // Shows idExterno when it is present, otherwise the numeric id.
                if (estacion.idExterno != null) {
                    tvIdEstacion.text = estacion.idExterno
                } else {
                    tvIdEstacion.text = estacion.getId().toString()
                }
                val tvDistancia = view.findViewById<TextView>(R.id.tvDistancia)
                val builder = StringBuilder()
                // Below 1000 the value is shown in metres: 850 gives the formatted 850 followed by
                // " m". Otherwise it is divided by 1000: 2350 gives the formatted 2.35 followed by
                // " km".
                if (estacion.distanciaDesdeElUsuario < 1000) {
                    builder.append(TransitUtils.formatNumber(estacion.distanciaDesdeElUsuario.toFloat()))
                    builder.append(" m")
                } else {
                    builder.append(TransitUtils.formatNumber(estacion.distanciaDesdeElUsuario.toFloat() / 1000))
                    builder.append(" km")
                }
                tvDistancia.text = builder.toString()
                // numOcupadas fills the bikes field and numLibres fills the free docks field.
                view.findViewById<TextView>(R.id.tvNumBicis).text = estacion.numOcupadas.toString()
                view.findViewById<TextView>(R.id.tvNumPlazas).text = estacion.numLibres.toString()

                // The listener is set on every bind, replacing the one from the row's earlier use,
                // so the captured estacion matches the row on screen.
                view.setOnClickListener {
                    if (stations != null && stations.isNotEmpty()) {
                        if (app.isPlayServicesAvailable || app.isSecondaryServicesAvailable) {
                            val i = Intent(app, LocalizadorActivity::class.java)
                            app.selectedStation = estacion
                            // Hands over the adapter's list, which is the one updateStations
                            // refreshes in place.
                            app.stations = stations
                            i.putExtra("origen", 147)
                            this@ListadoEstacionesBicicletasActivity.startActivity(i)
                            overridePendingTransition(0, 0)
                            finish()
                        } else {
                            Toast.makeText(
                                    app,
                                    getString(R.string.google_play),
                                    Toast.LENGTH_LONG)
                                    .show()
                        }
                    } else {
                        Toast.makeText(app,
                                getString(R.string.error_consultando_estaciones_bicicletas),
                                Toast.LENGTH_LONG).show()
                    }
                }
                // Gives the row an accessibility label naming its action, viewing the station on
                // the map.
                DialogHelper.getInstance().setAccessibilityLabel(view, getString(R.string.action_ver_en_mapa))
            }

            return view!!
        }
    }
}
