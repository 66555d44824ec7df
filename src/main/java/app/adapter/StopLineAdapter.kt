/*
 * Shows the stops of a line as rows, each with a toggle, so the user can choose an origin stop and
 * a destination stop. Rows are recycled, so onBindViewHolder first puts each row back to its
 * default colors, background and clickability, and then applies the ParadaLinea flags checkable,
 * origin, destiny, invisible and checked. Changing the toggle of a checkable row, directly or by
 * tapping the row, calls StopCheckListener.onStopChecked. The adapter never edits the list itself,
 * so the listener has to update the flags and refresh the rows. Each bind ends with
 * updateAccessibility, which scans the whole list to choose the spoken description and action
 * label.
 */
package app.adapter

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.model.ParadaLinea

/**
 * lines is nullable, but getItemCount, onBindViewHolder and updateAccessibility all read it with
 * !!, so it must be non-null before the RecyclerView queries the adapter.
 */
class StopLineAdapter(private val activity: BaseActivity, var lines: List<ParadaLinea>?, private val listener: StopCheckListener) : RecyclerView.Adapter<StopLineAdapter.StopViewHolder>() {
    init {
        // Stable ids here are simply the positions; see getItemId.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StopViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.parada_trayecto_item, parent, false)
        return StopViewHolder(view)
    }

    override fun onBindViewHolder(holder: StopViewHolder, position: Int) {
        // Removing the listener first keeps the isChecked assignment below from firing
        // onStopChecked when a recycled row has its checked state restored.
        holder.toggleButton.setOnCheckedChangeListener(null)
        val parada = lines!![position]
        // The steps up to the checkable test reset every visual and interaction property, so no
        // state carries over from the item this holder showed before.
        holder.rowView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.white))
        // On API 22 and later, text color comes from a theme attribute of the activity's theme. On
        // older versions it uses the colors captured from the freshly inflated layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            holder.numberView.setTextColor(ThemeHelper.getInstance().getThemeColor(activity, activity.themeResId,
                    R.attr.ThemeColorTextoAzulMuyOscuro
            ))
            holder.detailView.setTextColor(ThemeHelper.getInstance().getThemeColor(activity, activity.themeResId,
                    R.attr.ThemeColorTextoAzulMuyOscuro
            ))
        } else {
            holder.numberView.setTextColor(holder.defaultNumberColors)
            holder.detailView.setTextColor(holder.defaultDetailColors)
        }
        holder.toggleButton.background = holder.defaultToggleBackground
        holder.toggleButton.isFocusable = true
        holder.toggleButton.isClickable = true
        holder.itemView.isClickable = true
        holder.itemView.isFocusable = true
        // parada.parada must be non-null, or the !! throws during binding.
        holder.numberView.text = parada.parada!!.codParada.toString()
        holder.detailView.text = parada.parada!!.nombreParada.toString()
        // A null checked value is shown as unchecked.
        holder.toggleButton.isChecked = if (parada.checked == null) false else parada.checked!!
        holder.toggleButton.visibility = View.VISIBLE
        holder.nonSelectableIcon.visibility = View.GONE
        // In both branches origin must be non-null. destiny is read only when origin is false, and
        // then it must also be non-null.
        if (parada.checkable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Origin takes precedence: a stop flagged both origin and destiny gets the origin
                // drawable. A stop flagged neither keeps the default background restored above.
                if (parada.origin!!) {
                    holder.toggleButton.background = ThemeHelper.getInstance().getThemedDrawable(activity, activity.themeResId,
                            R.attr.ThemeDrawableJourneyToggleButtonOriginBusStop
                    )
                } else if (parada.destiny!!) {
                    holder.toggleButton.background = ThemeHelper.getInstance().getThemedDrawable(activity, activity.themeResId,
                            R.attr.ThemeDrawableJourneyToggleButtonDestinyBusStop
                    )
                }
            } else {
                if (parada.origin!!) {
                    holder.toggleButton.background = ContextCompat.getDrawable(activity, R.drawable.toggle_button_origin_dark_blue)
                } else if (parada.destiny!!) {
                    holder.toggleButton.background = ContextCompat.getDrawable(activity, R.drawable.toggle_button_destiny_dark_blue)
                }
            }
            // The listener is attached only after isChecked was set, so binding itself never
            // reports a change.
            holder.toggleButton.setOnCheckedChangeListener { _, isChecked -> handleCheckChanged(parada, holder, isChecked) }
            holder.itemView.isEnabled = true
            // A row tap flips the toggle, which fires the listener above. Both input paths
            // therefore end in the same callback.
            holder.itemView.setOnClickListener { handleRowClick(parada, holder) }
        } else {
            // A non-checkable origin stays greyed out but keeps the origin drawable, so the chosen
            // origin stays visible. A non-checkable destination keeps the white row and the
            // default colors.
            if (parada.origin!!) {
                holder.rowView.setBackgroundColor(ContextCompat.getColor(activity, R.color._ColorFilaBlancaDesactvada))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    holder.numberView.setTextColor(ThemeHelper.getInstance().getThemeColor(activity,
                            activity.themeResId,
                            R.attr.ThemeColorTextoAzulMuyOscuroOff
                    ))
                    holder.detailView.setTextColor(ThemeHelper.getInstance().getThemeColor(activity,
                            activity.themeResId,
                            R.attr.ThemeColorTextoAzulMuyOscuroOff
                    ))
                } else {
                    holder.numberView.setTextColor(ContextCompat.getColor(activity, R.color._ColorTextoAzulMuyOscuroOff))
                    holder.detailView.setTextColor(ContextCompat.getColor(activity, R.color._ColorTextoAzulMuyOscuroOff))
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    holder.toggleButton.background = ThemeHelper.getInstance().getThemedDrawable(activity,
                            activity.themeResId,
                            R.attr.ThemeDrawableJourneyToggleButtonOriginBusStop
                    )
                } else {
                    holder.toggleButton.background = ContextCompat.getDrawable(activity, R.drawable.toggle_button_origin_dark_blue)
                }
            } else if (!parada.destiny!!) {
                holder.rowView.setBackgroundColor(ContextCompat.getColor(activity, R.color._ColorFilaBlancaDesactvada))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    holder.numberView.setTextColor(ThemeHelper.getInstance().getThemeColor(activity,
                            activity.themeResId,
                            R.attr.ThemeColorTextoAzulMuyOscuroOff
                    ))
                    holder.detailView.setTextColor(ThemeHelper.getInstance().getThemeColor(activity,
                            activity.themeResId,
                            R.attr.ThemeColorTextoAzulMuyOscuroOff
                    ))
                } else {
                    holder.numberView.setTextColor(ContextCompat.getColor(activity, R.color._ColorTextoAzulMuyOscuroOff))
                    holder.detailView.setTextColor(ContextCompat.getColor(activity, R.color._ColorTextoAzulMuyOscuroOff))
                }
                holder.nonSelectableIcon.visibility = View.VISIBLE
            }
            if (parada.invisible) {
                // INVISIBLE keeps the toggle's space in the layout, so the row's alignment does
                // not change.
                holder.toggleButton.visibility = View.INVISIBLE
            }
            holder.toggleButton.isFocusable = false
            holder.toggleButton.isClickable = false
        }
        // This must run last, because it reads the stop number and name set above and may override
        // the enabled, clickable and focusable values set earlier.
        updateAccessibility(holder, position)
    }

    override fun getItemCount(): Int {
        return lines!!.size
    }

    /**
     * Ids equal positions, so an id stays with a position, not with an item, when items are
     * inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The isChecked argument is ignored. The listener gets the holder's position at callback time,
     * not the position from when the row was bound.
     */
    private fun handleCheckChanged(parada: ParadaLinea, holder: StopViewHolder, isChecked: Boolean) {
        listener.onStopChecked(parada, holder.adapterPosition)
    }

    private fun handleRowClick(parada: ParadaLinea, holder: StopViewHolder) {
        // Only checkable rows flip. The resulting checked change then goes through
        // handleCheckChanged.
        if (parada.checkable) {
            holder.toggleButton.isChecked = !holder.toggleButton.isChecked
        }
    }

    /**
     * Picks the row's contentDescription and accessibility action from the item's own flags and,
     * for unselected checkable stops, from whether an origin and a destination already exist
     * anywhere in the list.
     */
    private fun updateAccessibility(holder: StopViewHolder, position: Int) {
        val linea = lines!![position]
        holder.itemView.isClickable = true
        holder.itemView.isFocusable = true
        if (linea.checkable) {
            if (linea.origin!!) {
                holder.itemView.contentDescription = String.format(
                        activity.getString(R.string.paradas_linea_trayecto_parada_origen),
                        holder.numberView.text.toString(), holder.detailView.text.toString())
                DialogHelper.getInstance().setAccessibilityLabel(holder.itemView, activity.getString(R.string.action_desseleccionar))
            } else if (!linea.destiny!!) {
                // Find out whether an origin and a destination have already been chosen
                var hasOrigin = false
                var hasDest = false
                // The scan runs on each bind and needs non-null origin and destiny on every item.
                // Example: if stop 3 is the origin and no destination exists, an unselected
                // checkable row is labelled "select as destination".
                for (temp in lines!!) {
                    if (!hasOrigin && temp.origin!!) {
                        hasOrigin = true
                    }
                    if (!hasDest && temp.destiny!!) {
                        hasDest = true
                    }
                }
                if (!hasOrigin) {
                    holder.itemView.contentDescription = String.format(
                            activity.getString(R.string.paradas_linea_trayecto_parada),
                            holder.numberView.text.toString(), holder.detailView.text.toString())
                    DialogHelper.getInstance().setAccessibilityLabel(holder.itemView,
                            activity.getString(R.string.action_seleccionar_como_origen))
                } else if (!hasDest) {
                    holder.itemView.contentDescription = String.format(
                            activity.getString(R.string.paradas_linea_trayecto_parada),
                            holder.numberView.text.toString(), holder.detailView.text.toString())
                    DialogHelper.getInstance().setAccessibilityLabel(holder.itemView,
                            activity.getString(R.string.action_seleccionar_como_destino))
                } else {
                    holder.itemView.contentDescription = String.format(
                            activity.getString(R.string.paradas_linea_trayecto_parada_no_seleccionable),
                            holder.numberView.text.toString(), holder.detailView.text.toString())
                    // Once both ends are chosen, an unselected checkable row is announced as not
                    // selectable and disabled. The next bind re-enables it through the resets in
                    // onBindViewHolder.
                    holder.itemView.isEnabled = false
                    holder.itemView.isClickable = false
                    holder.itemView.isFocusable = false
                }
            } else {
                holder.itemView.contentDescription = String.format(
                        activity.getString(R.string.paradas_linea_trayecto_parada_destino),
                        holder.numberView.text.toString(), holder.detailView.text.toString())
                DialogHelper.getInstance().setAccessibilityLabel(holder.itemView,
                        activity.getString(R.string.action_desseleccionar))
            }
        } else {
            if (linea.origin!!) {
                holder.itemView.contentDescription = String.format(
                        activity.getString(R.string.paradas_linea_trayecto_parada_origen_no_des_seleccionable),
                        holder.numberView.text.toString(), holder.detailView.text.toString())
            } else if (linea.destiny!!) {
                holder.itemView.contentDescription = String.format(
                        activity.getString(R.string.paradas_linea_trayecto_parada_destino_no_des_seleccionable),
                        holder.numberView.text.toString(), holder.detailView.text.toString())
            } else {
                holder.itemView.contentDescription = String.format(
                        activity.getString(R.string.paradas_linea_trayecto_parada_no_seleccionada_no_seleccionable),
                        holder.numberView.text.toString(), holder.detailView.text.toString())
            }
            // Non-checkable rows are always disabled and removed from focus, whatever their origin
            // or destination role.
            holder.itemView.isEnabled = false
            holder.itemView.isClickable = false
            holder.itemView.isFocusable = false
        }
    }

    /**
     * Called with the tapped item and its adapter position. The implementer must change the flags
     * and notify the adapter for the rows to update.
     */
    interface StopCheckListener {
        fun onStopChecked(parada: ParadaLinea, position: Int)
    }

    /**
     * Looks up the row's child views once per inflated row. It also stores their initial colors
     * and the toggle's original background, which onBindViewHolder uses to reset recycled rows.
     */
    inner class StopViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
        val numberView: TextView
        val detailView: TextView
        val toggleButton: ToggleButton
        val nonSelectableIcon: View

        init {
            numberView = rowView.findViewById<TextView>(R.id.tvNumParada)
            detailView = rowView.findViewById<TextView>(R.id.tvDetalleParada)
            toggleButton = rowView.findViewById<ToggleButton>(R.id.tbParadaSeleccionada)
            nonSelectableIcon = rowView.findViewById(R.id.ivParadaNoSeleccionable)
        }

        /**
         * Kotlin runs initializers in declaration order, so the init block above has already
         * assigned the views that these properties read.
         */
        val defaultNumberColors = numberView.textColors
        val defaultDetailColors = detailView.textColors
        val defaultToggleBackground = toggleButton.background
    }
}
