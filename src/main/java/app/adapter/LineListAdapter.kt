/*
 * Renders one row per Linea with its user-facing code and name, and raises the adapter's isChecked
 * flag when the line has any warning not yet accepted. getView reuses convertView or inflates
 * linea_item, then asks the app's data service for the line's warnings. When showWarnings is on,
 * it binds the warnings button, and any failure in that lookup or binding resets the button
 * instead.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import es.beldevo.emt.R
import es.beldevo.emt.activities.BottonSheetBaseActivity
import es.beldevo.emt.model.Aviso
import es.beldevo.emt.model.Linea
import app.core.TransitUtils
import ui.listeners.LineClickListener

class LineListAdapter(private val activity: BottonSheetBaseActivity, private val lines: List<Linea>, private var showWarnings: Boolean) : SelectableArrayAdapter<Linea>(activity, R.layout.linea_item, lines) {

    private val tag = LineListAdapter::class.java.simpleName

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val vi: View
        if (convertView == null)
        {
            var mInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            vi = mInflater.inflate(R.layout.linea_item, parent, false)
        }
        else
        {
            vi = convertView
        }
        val o: Linea?
        o = lines[position]
        if (o != null) {

            val tvNumLinea = vi.findViewById(R.id.tvNumLinea) as TextView
            val tvDetalleLinea = vi.findViewById(R.id.tvDetalleLinea) as TextView
            var avisos: List<Aviso>? = null
            var avisosCount = 0
            try
            {
                avisos = (activity.app?.getOrInitDataService())?.findAvisosByLinea(o.codLinea, null)
                if (avisos != null && !avisos.isEmpty())
                {
                    for (aviso in avisos)
                    {
                        // Only warnings whose accepted flag is false are counted. For example, 3
                        // warnings with 1 accepted give a count of 2, which sets isChecked.
                        // Nothing in this method sets it back to false, so once one row sets it,
                        // it stays set.
                        avisosCount += if (aviso.isAceptadoFlag) 0 else 1
                    }
                    if (avisosCount > 0)
                    {
                        isChecked = true
                    }
                }
                if (showWarnings)
                {
                    var mLineWarningsClickListener: LineClickListener? = null
                    if (avisos != null && avisos.size > 0)
                    {
                        mLineWarningsClickListener = LineClickListener(activity, o.codLinea)
                    }
                    // When the line has no warnings, the avisos and listener assertions throw, and
                    // the catch below resets the button.
                    TransitUtils.bindAvisosButtonDarkBackground(vi,
                            activity,
                            R.id.ibOpcionAvisoLinea,
                            avisos!!,
                            mLineWarningsClickListener!!, true,
                            o.userCodLinea!!,
                            true)
                }
            }
            catch (ex: Exception)
            {
                TransitUtils.resetAvisoButtonById(vi, activity, R.id.ibOpcionAvisoLinea)
            }
            tvNumLinea.text = o.userCodLinea
            tvDetalleLinea.text = o.nombreLinea
            // Builds text such as "<linea> 12. Centro, Puerto" from the name "Centro - Puerto",
            // turning each " - " into ", " so the name reads as a list.
            vi.contentDescription = activity
                    .resources
                    .getString(R.string.linea
                    ) + " " + o.userCodLinea +
                    ". " + Regex(" - ")
                .replace(o.nombreLinea!!,
                    ", ")
        }
        return vi
    }
}
