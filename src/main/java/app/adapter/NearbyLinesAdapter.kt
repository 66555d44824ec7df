/*
 * Lists buses near a stop in a ListView, one row per TiempoLinea, showing the line heading, line
 * number, vehicle code and a vehicle-type icon. Each row gets its Linea through the inherited
 * cached findLine and its direction through db.findSentido. Tapping a row opens one of two
 * screens. Without a route it opens the line's stop list. With a route it opens live tracking of
 * that vehicle and closes the current activities.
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
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.core.TransitUtils
import app.dialogs.DialogHelper
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.activities.ListaParadasLineaTrayectoActivity
import es.beldevo.emt.activities.SeguimientoActivity
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.TiempoLinea
import es.beldevo.emt.model.Trayecto
import java.sql.SQLException

class NearbyLinesAdapter(
    activity: BaseActivity,
    items: List<TiempoLinea>,
    ctx: EmtApp,
    private var route: Trayecto?
) : AbstractCachedLineAdapter<TiempoLinea>(
    activity, R.layout.linea_parada_cercana_item, items, ctx
) {
    private val className: String = NearbyLinesAdapter::class.java.simpleName

    /**
     * Without a route the tap needs no checks. With one, network is checked first and then GPS,
     * and a failing check shows its own message instead of navigating.
     */
    private fun onItemClick(linea: Linea?, d: TiempoLinea, v: View?) {
        if (route == null) {
            val bus = Intent(this.app, ListaParadasLineaTrayectoActivity::class.java)
            bus.putExtra("lineaActiva", linea)
            bus.putExtra("vehiculo", d.codigoVehiculo)
            bus.putExtra("parada", d.codigoParada)
            bus.putExtra("dentro", true)
            activity.startActivity(bus)
        } else {
            if (TransitUtils.isNetworkConnected(this.activity)) {
                if (TransitUtils.isGpsEnabled(app)) {
                    val bus = Intent(app, SeguimientoActivity::class.java)
                    bus.putExtra("trayecto", route)
                    bus.putExtra("vehiculo", d.codigoVehiculo)
                    bus.putExtra("dentro", true)
                    activity.startActivity(bus)
                    // finishAffinity ends this activity and the ones below it in its task that
                    // share its affinity.
                    activity.finishAffinity()
                } else {
                    DialogHelper.getInstance().showGpsDisabledDialog(activity)
                }
            } else {
                DialogHelper.getInstance().showNoInternetToast(activity)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val vi: LayoutInflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (convertView == null) {
            // Rows are inflated without a parent and reused whenever the ListView passes one back.
            convertView = vi.inflate(R.layout.linea_parada_cercana_item, null)
        }

        val d = getItem(position)
        if (d != null) {
            val linea = findLine(app, d.codigoLinea)
            val textoLinea = convertView!!.findViewById<View?>(R.id.tvTextoLinea) as TextView
            try {
                // Direction 1 shows the return heading and any other value shows the outbound one;
                // a database error shows a placeholder instead.
                if (db.findSentido(d.codigoParada, d.codigoLinea) == 1) {
                    textoLinea.setText(linea!!.cabeceraVuelta)
                } else {
                    textoLinea.setText(linea!!.cabeceraIda)
                }
            } catch (eSql: SQLException) {
                eSql.printStackTrace()
                textoLinea.setText(" --- ")
            }
            val textoCodLinea = convertView.findViewById<View?>(R.id.tvNumLinea) as TextView
            textoCodLinea.setText(linea!!.userCodLinea)

            val textoEspera = convertView.findViewById<View?>(R.id.tvEspera) as TextView
            // Shows the vehicle code as a plain integer, for example 42 as "42".
            textoEspera.setText(String.format("%d", d.codigoVehiculo))
            val iconoBus = convertView.findViewById<View?>(R.id.ivBus) as ImageView
            var busIcon = R.drawable.ic_bus_blue
            var busIconDescription = activity.getString(R.string.tipo_bus_normal)

            // Type 1 picks the mini bus icon and type 2 the articulated one; null or any other
            // value keeps the standard icon. The matching description is used in the content
            // description below.
            if (d.codigoTipoVehiculo != null && d.codigoTipoVehiculo == 1) {
                busIcon = R.drawable.ic_bus_mini
                busIconDescription = activity.getString(R.string.tipo_bus_mini)
            } else if (d.codigoTipoVehiculo != null && d.codigoTipoVehiculo == 2) {
                busIcon = R.drawable.ic_bus_articulado
                busIconDescription = activity.getString(R.string.tipo_bus_articulado)
            }

            val drawable = ContextCompat.getDrawable(activity, busIcon)

            // mutate gives this drawable its own state, so the multiply tint of the
            // very-high-contrast theme does not carry over to other uses of the same resource.
            if (activity.themeResId == R.style.AppTheme_MuyAltoContraste) {
                drawable!!.mutate()
                    .setColorFilter(activity.themeColor, PorterDuff.Mode.MULTIPLY)
            }

            iconoBus.setImageDrawable(drawable)

            // Only true or false set a content description here, and null leaves the view's
            // existing one. The circular form leaves out the heading text.
            val circular = linea.hasStopsWithCodeTwo()
            if (circular == true) {
                convertView.setContentDescription(
                    String.format(
                        activity.getString(R.string.autobuses_cercanos_activity_item_linea_circular),
                        busIconDescription,
                        d.codigoVehiculo,
                        textoCodLinea.getText().toString()
                    )
                )
            } else if (circular == false) {
                convertView.setContentDescription(
                    String.format(
                        activity.getString(R.string.autobuses_cercanos_activity_item_linea_no_circular),
                        busIconDescription,
                        d.codigoVehiculo,
                        textoCodLinea.getText().toString(),
                        textoLinea.getText().toString()
                    )
                )
            }

            DialogHelper.getInstance()
                .setAccessibilityLabel(convertView, activity.getString(R.string.action_seleccionar))
            // The listener captures this row's line and item, so it is replaced on each getView
            // call when a view is recycled.
            convertView.setOnClickListener(View.OnClickListener { v: View? ->
                onItemClick(
                    linea,
                    d,
                    v
                )
            })
        }
        return convertView!!
    }
}
