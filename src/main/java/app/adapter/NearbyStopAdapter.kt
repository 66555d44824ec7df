/*
 * Renders each nearby stop with its waiting times, building one inner row per TiempoLinea inside
 * the stop's list_lineas container. For each waiting time, the direction from findSentido picks
 * which headsign to show. The vehicle type picks the icon and the spoken vehicle label. A content
 * description and a click action are attached to each row. The route given to the constructor
 * decides what a tap does. Without one, it opens the line's stop list. With one, the tapped stop
 * becomes the route's origin, the route is saved, and tracking starts.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.core.TransitUtils
import app.dialogs.DialogHelper
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.activities.ListaParadasLineaTrayectoActivity
import es.beldevo.emt.activities.SeguimientoActivity
import es.beldevo.emt.model.Parada
import es.beldevo.emt.model.TiempoLinea
import es.beldevo.emt.model.Trayecto
import java.sql.SQLException

class NearbyStopAdapter(activity: BaseActivity, items: List<Parada>, ctx: EmtApp, route: Trayecto?) : AbstractCachedLineAdapter<Parada>(activity, R.layout.parada_cercana_item, items, ctx) {

    /**
     * This field is declared before the init block, so its null initializer runs first and init
     * then overwrites it with the constructor argument.
     */
    private var route: Trayecto? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var view: View? = convertView

        // The same inflater builds both the stop view and every inner line row.
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if (view == null) {
            view = inflater.inflate(R.layout.parada_cercana_item, null)
        }

        // Load data
        val item = getItem(position)
        // Only stops with at least one waiting time are drawn. Otherwise the else branch blanks
        // the recycled view.
        if (item != null && !item.esperas!!.isEmpty()) {
            val codParada = item.codParada!!

            val tvNumParada = view!!.findViewById<TextView>(R.id.tvNumParada)
            tvNumParada.text = codParada.toString()

            val tvDetalleParada = view.findViewById<TextView>(R.id.tvDetalleParada)
            tvDetalleParada.text = item.nombreParada

            val lineList: List<TiempoLinea>? = item.esperas
            val llLineas = view.findViewById<LinearLayout>(R.id.list_lineas)
            // A recycled view still holds the previous stop's line rows, so they are cleared
            // before new ones are added.
            llLineas.removeAllViews()
            if (lineList != null) {

                var estilo_linea: Int
                var vehicleType: Int? = null
                var tipoBus: String
                val n = lineList.size
                for (i in 0 until n) {
                    val time = lineList[i]
                    try {
                        // A SQLException maps to -1, which falls through to the " --- " headsign
                        // below.
                        estilo_linea = db!!.findSentido(time.codigoParada, time.codigoLinea)
                    }
                    catch (e: SQLException) {
                        e.printStackTrace()
                        estilo_linea = -1
                    }
                    vehicleType = time.codigoTipoVehiculo

                    // inflate UI
                    val lineaVi = inflater.inflate(R.layout.linea_parada_cercana_item, null)
                    val linea = findLine(app, time.codigoLinea)
                    val tvTextoLinea = lineaVi.findViewById<TextView>(R.id.tvTextoLinea)
                    // Direction 2 shows cabeceraIda and 1 shows cabeceraVuelta. Any other value,
                    // including the -1 error case, shows " --- ".
                    when (estilo_linea) {
                        2 -> {
                            tvTextoLinea.text = linea?.cabeceraIda
                        }
                        1 -> {
                            tvTextoLinea.text = linea?.cabeceraVuelta
                        }
                        else -> {
                            tvTextoLinea.text = " --- "
                        }
                    }

                    val tvNumLinea = lineaVi.findViewById<TextView>(R.id.tvNumLinea)
                    // The line must be found by findLine, or the assertion throws.
                    tvNumLinea.text = linea!!.userCodLinea

                    val tvEspera = lineaVi.findViewById<TextView>(R.id.tvEspera)
                    tvEspera.text = TransitUtils.formatWaitingTime(activity, time.tiempo)

                    // Icono de linea
                    val iv = lineaVi.findViewById<ImageView>(R.id.ivBus)
                    val icoEstilo: Int
                    // Type 1 is mini, 2 is articulated, and anything else, including null, is a
                    // normal bus. The label also goes into the spoken description.
                    when (vehicleType) {
                        1 -> {
                            icoEstilo = R.drawable.ic_bus_mini
                            tipoBus = activity.getString(R.string.tipo_bus_mini)
                        }
                        2 -> {
                            icoEstilo = R.drawable.ic_bus_articulado
                            tipoBus = activity.getString(R.string.tipo_bus_articulado)
                        }
                        else -> {
                            icoEstilo = R.drawable.ic_bus_blue
                            tipoBus = activity.getString(R.string.tipo_bus_normal)
                        }
                    }

                    val img = ContextCompat.getDrawable(activity, icoEstilo)
                    // mutate gives this row its own drawable state, so the multiply tint in the
                    // high-contrast theme does not leak to other users of the same resource.
                    if (activity.themeResId == R.style.AppTheme_MuyAltoContraste) {
                        img!!.mutate().setColorFilter(activity.themeColor, PorterDuff.Mode.MULTIPLY)
                    }

                    iv.setImageDrawable(img)
                    llLineas.addView(lineaVi)
                    // When the flag is null, no content description is set. True uses the circular
                    // text without a headsign, and false includes the headsign.
                    if (linea.hasStopsWithCodeTwo() != null) {
                        if (linea.hasStopsWithCodeTwo()!!) {
                            lineaVi.contentDescription = String.format(activity.getString(R.string.paradas_cercanas_activity_item_linea_circular),
                                    tvNumLinea.text.toString(),
                                    codParada,
                                    item.nombreParada,
                                    tipoBus,
                                    (TransitUtils.getWaitingTimeText(activity, time.tiempo)))
                        } else {
                            lineaVi.contentDescription = String.format(activity.getString(R.string.paradas_cercanas_activity_item_linea_no_circular),
                                    tvNumLinea.text.toString(),
                                    tvTextoLinea.text.toString(),
                                    codParada,
                                    item.nombreParada,
                                    tipoBus,
                                    (TransitUtils.getWaitingTimeText(activity, time.tiempo)))
                        }
                    }

                    DialogHelper.getInstance().setAccessibilityLabel(lineaVi, activity.getString(R.string.action_seleccionar))
                    // The listener keeps this row's time and item, so each row opens or tracks its
                    // own vehicle.
                    lineaVi.setOnClickListener { v ->
                        if (route == null) {
                            val linesIntent = Intent(app, ListaParadasLineaTrayectoActivity::class.java).apply {
                                putExtra("lineaActiva", findLine(app, time.codigoLinea))
                                putExtra("parada", item.codParada)
                                putExtra("vehiculo", time.codigoVehiculo)
                            }
                            activity.startActivity(linesIntent)
                        }
                        else {
                            // A failed save is only logged, and tracking does not start.
                            // Tracking needs both network and GPS; otherwise a toast or a dialog
                            // is shown instead.
                            route?.origen = item
                            // The route is saved before tracking starts, and a SQLException ends
                            // the tap without going further.
                            try {
                                db?.saveTrayecto(route!!)
                            }
                            catch (e: SQLException) {
                                e.printStackTrace()
                                return@setOnClickListener
                            }
                            if (TransitUtils.isNetworkConnected(activity)) {
                                if (TransitUtils.isGpsEnabled(this@NearbyStopAdapter.app)) {
                                    val requestIntent = Intent(app, SeguimientoActivity::class.java).apply {
                                        putExtra("trayecto", route)
                                        putExtra("vehiculo", time.codigoVehiculo)
                                    }
                                    activity.startActivity(requestIntent)
                                    // finishAffinity closes this activity and the ones below it in
                                    // the task, leaving the tracking screen on its own.
                                    activity.finishAffinity()
                                }
                                else DialogHelper.getInstance().showGpsDisabledDialog(activity)
                            }
                            else DialogHelper.getInstance().showNoInternetToast(activity)
                        }
                    }

                    // A divider 1 dp high goes between rows but not after the last one, so 3 lines
                    // get 2 dividers.
                    if (i < n - 1) { // Draw divider to the next line
                        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                TransitUtils.dpToPx(1))
                        val v2 = View(activity)
                        v2.layoutParams = params
                        v2.setBackgroundColor(ContextCompat.getColor(activity, R.color._ColorGrisClaro))
                        llLineas.addView(v2)
                    }
                }
            }
        } else {
            // Clears a recycled view so that no stale stop data shows for items without waiting
            // times.
            view!!.findViewById<TextView>(R.id.tvNumParada).text = ""
            view.findViewById<TextView>(R.id.tvDetalleParada).text = ""
            view.findViewById<LinearLayout>(R.id.list_lineas).removeAllViews()
        }

        return view!!
    }

    /**
     * Stores the constructor's route, which the click handlers read when a row is tapped.
     */
    init {
        this.route = route
    }
}
