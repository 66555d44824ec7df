/*
 * Shows a user's saved journeys (Trayecto) as swipeable rows in a RecyclerView, or a single
 * empty-state row when there are none. onCreateViewHolder and onBindViewHolder both pick the
 * layout by checking whether the first entry is null. Binding fills the line, the two stops and
 * the alias, builds an accessibility description, and wires the click handlers. Deletion runs
 * through removeJourney in two ways: a confirm dialog from the delete icon, or the swipe-revealed
 * delete button. Either way, JourneyListener is told first, and then the shared list and the swipe
 * item manager are updated.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import org.apache.commons.lang3.StringUtils
import app.viewholder.JourneyViewHolder
import com.daimajia.swipe.SwipeLayout
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.model.Trayecto
import ui.listeners.TripCallback

/**
 * The adapter keeps the caller's MutableList itself rather than a copy, so adding the placeholder,
 * setJourneys and removeJourney all change the caller's list too.
 */
class JourneyAdapter(
    private val baseActivity: BaseActivity,
    private val trayectos: MutableList<Trayecto?>,
    private val listener: JourneyListener,
    private val editListener: TripCallback
) : RecyclerSwipeAdapter<JourneyViewHolder>() {

    /**
     * Holds the most recently inflated empty-state view so that onBindViewHolder can fill in its
     * text.
     */
    private var footerView: View? = null

    /**
     * Recycled holders are bound many times, so this set makes sure each holder gets exactly one
     * HolderSwipeListener; HashSet.add returns false for a holder that is already in the set.
     */
    private val swipeListenerHolders = HashSet<JourneyViewHolder>()

    /**
     * The three format strings are read once here and used by String.format when building the
     * row's content description.
     */
    private val routeFormat: String = baseActivity.getString(R.string.journey_route_and_direction)
    private val originFormat: String = baseActivity.getString(R.string.journey_origin_bus_stop)
    private val destinoFormat: String = baseActivity.getString(R.string.journey_destino_bus_stop)

    init {
        // An empty list holds a single null entry so that the empty-state row is shown
        if (trayectos.isEmpty()) {
            trayectos.add(null)
        }
        // The ids come from getItemId, which returns the row position, so they are not declared stable.
        setHasStableIds(false)
    }

    /**
     * With the empty placeholder in place this returns 1, so the empty-state row still gets a
     * slot.
     */
    override fun getItemCount(): Int {
        return trayectos.size
    }

    /**
     * Only the first entry is checked. A null there makes every position type 1 (the empty row),
     * and otherwise every position is type 0; onCreateViewHolder uses the same two values.
     */
    override fun getItemViewType(position: Int): Int {
        return if (trayectos[0] == null) {
            1
        } else {
            0
        }
    }

    /**
     * The swipe library uses this id to find the SwipeLayout inside each row.
     */
    override fun getSwipeLayoutResourceId(position: Int): Int {
        return R.id.swipe
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * There are two branches: a real journey row gets full binding, and the placeholder only
     * updates the empty-state footer text.
     */
    override fun onBindViewHolder(holder: JourneyViewHolder, position: Int) {

        if (trayectos.size > 0 && trayectos[0] != null) {

            val trayecto = trayectos[position]
            val alias = trayecto?.alias
            val linea = trayecto?.linea
            val origen = trayecto?.origen
            val destino = trayecto?.destino
            val sentido = trayecto?.sentido
            val info = trayecto?.info
            // These hold the user-entered line code and stop codes taken from info. They are used
            // when the linked line or stop objects are null.
            var codLineaUsuario: String?
            var cabeceraOrigen: String?
            var cabeceraDestino: String?

            if (info != null) {

                // info holds "line|origin|destination" as entered by the user
                val partes = info.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                // For example, "12|100|200" gives "12", "100" and "200", and "12||200" keeps the
                // empty middle part. "12|100|" loses its trailing empty part through
                // dropLastWhile, leaves only two parts, and falls through to the null case.
                if (partes.size == 3) {
                    codLineaUsuario = StringUtils.defaultString(partes[0], "")
                    cabeceraOrigen = StringUtils.defaultString(partes[1], "")
                    cabeceraDestino = StringUtils.defaultString(partes[2], "")
                } else {

                    // The chained assignment makes all three values null.
                    codLineaUsuario = null
                    cabeceraOrigen = codLineaUsuario
                    cabeceraDestino = codLineaUsuario
                }
            } else {

                codLineaUsuario = null
                cabeceraOrigen = codLineaUsuario
                cabeceraDestino = codLineaUsuario
            }

            // The line code shown comes from the linked line when there is one, and otherwise from
            // the code the user typed.
            holder.lineView?.let { lineView ->
                if (linea != null) {
                    lineView.text = linea.userCodLinea
                } else {
                    lineView.text = codLineaUsuario
                }
            }

            // A sentido of 1 shows origin on top and destination below with an up arrow. Any other
            // value, including null, swaps the icons and stops and shows a down arrow.
            if (sentido == 1) {

                holder.destinyIcon?.setImageResource(
                    ThemeHelper.getInstance().getResourceFromAttr(
                        baseActivity,
                        baseActivity.themeResId,
                        R.attr.ThemeDrawableJourneyListDestinyBusStop
                    )
                )

                holder.originIcon?.setImageResource(
                    ThemeHelper.getInstance().getResourceFromAttr(
                        baseActivity,
                        baseActivity.themeResId,
                        R.attr.ThemeDrawableJourneyListOriginBusStop
                    )
                )

                holder.arrowIcon?.setImageResource(
                    ThemeHelper.getInstance().getResourceFromAttr(
                        baseActivity,
                        baseActivity.themeResId,
                        R.attr.ThemeDrawableJourneyListArrowUp
                    )
                )

                // Each stop slot tries three sources in order: the stop object, then the
                // user-entered code with a blank name, then "??" with an unknown-stop label.
                if (origen != null) {
                    holder.origenCodeView?.text = origen.codParada.toString()
                    holder.origenNameView?.text = origen.nombreParada
                } else {
                    if (StringUtils.isEmpty(cabeceraOrigen)) {
                        holder.origenCodeView?.text = "??"
                        holder.origenNameView?.text = baseActivity.getString(R.string.origen_desconocido)
                    } else {
                        holder.origenCodeView?.text = cabeceraOrigen
                        holder.origenNameView?.text = ""
                    }
                }

                if (destino != null) {
                    holder.destinoCodeView?.text = destino.codParada.toString()
                    holder.destinoNameView?.text = destino.nombreParada
                } else {
                    if (StringUtils.isEmpty(cabeceraDestino)) {
                        holder.destinoCodeView?.text = "??"
                        holder.destinoNameView?.text = baseActivity.getString(R.string.destino_desconocido)
                    } else {
                        holder.destinoCodeView?.text = cabeceraDestino
                        holder.destinoNameView?.text = ""
                    }
                }

            } else {

                holder.destinyIcon?.setImageResource(
                    ThemeHelper.getInstance().getResourceFromAttr(
                        baseActivity,
                        baseActivity.themeResId,
                        R.attr.ThemeDrawableJourneyListOriginBusStop
                    )
                )

                holder.originIcon?.setImageResource(
                    ThemeHelper.getInstance().getResourceFromAttr(
                        baseActivity,
                        baseActivity.themeResId,
                        R.attr.ThemeDrawableJourneyListDestinyBusStop
                    )
                )

                holder.arrowIcon?.setImageResource(
                    ThemeHelper.getInstance().getResourceFromAttr(
                        baseActivity,
                        baseActivity.themeResId,
                        R.attr.ThemeDrawableJourneyListArrowDown
                    )
                )

                // In this branch the destination fills the top (origen*) views and the origin
                // fills the bottom (destino*) views.
                if (destino != null) {
                    holder.origenCodeView?.text = destino.codParada.toString()
                    holder.origenNameView?.text = destino.nombreParada
                } else {
                    if (StringUtils.isEmpty(cabeceraDestino)) {
                        holder.origenCodeView?.text = "??"
                        holder.origenNameView?.text = baseActivity.getString(R.string.destino_desconocido)
                    } else {
                        holder.origenCodeView?.text = cabeceraDestino
                        holder.origenNameView?.text = ""
                    }
                }

                if (origen != null) {
                    holder.destinoCodeView?.text = origen.codParada.toString()
                    holder.destinoNameView?.text = origen.nombreParada
                } else {
                    if (StringUtils.isEmpty(cabeceraOrigen)) {
                        holder.destinoCodeView?.text = "??"
                        holder.destinoNameView?.text = baseActivity.getString(R.string.origen_desconocido)
                    } else {
                        holder.destinoCodeView?.text = cabeceraOrigen
                        holder.destinoNameView?.text = ""
                    }
                }
            }

            // The alias is always set, even to an empty string, so a recycled row never keeps the
            // alias from an earlier journey.
            if (alias != null) {
                holder.aliasView?.text = alias
            } else {
                holder.aliasView?.text = ""
            }

            var contentDescription: String? = null
            try {
                // A full description needs a known line and at least one known stop. This is the
                // same condition that makes the row open the journey rather than show an alert.
                if (linea != null && (origen != null || destino != null)) {
                    val routeDirectionText = String.format(
                        routeFormat,
                        if (alias != null && alias.isNotEmpty()) alias else "",
                        linea.userCodLinea,
                        if (sentido == 1) linea.cabeceraIda else linea.cabeceraVuelta
                    )

                    // A missing stop uses the name text already written above. That view depends
                    // on sentido because of the swap, so this code must run after the stop views
                    // are filled.
                    val originText = if (origen != null) {
                        String.format(originFormat, origen.codParada, origen.nombreParada)
                    } else {
                        (if (sentido == 1) holder.origenNameView else holder.destinoNameView)?.text.toString()
                    }

                    val destinoText = if (destino != null) {
                        String.format(destinoFormat, destino.codParada, destino.nombreParada)
                    } else {
                        (if (sentido == 1) holder.destinoNameView else holder.origenNameView)?.text.toString()
                    }

                    contentDescription = routeDirectionText + originText + destinoText
                } else if (info != null) {
                    if (linea == null) {
                        val pattern = baseActivity.getString(R.string.journey_not_available_line)
                        contentDescription = String.format(pattern, if (alias != null && alias.isNotEmpty()) alias else "", codLineaUsuario)
                    } else if (origen == null && !StringUtils.isEmpty(cabeceraOrigen)) {
                        val pattern = baseActivity.getString(R.string.journey_not_available_origin)
                        contentDescription = String.format(pattern, if (alias != null && alias.isNotEmpty()) alias else "", codLineaUsuario, cabeceraOrigen)
                    } else if (destino == null && !StringUtils.isEmpty(cabeceraDestino)) {
                        val pattern = baseActivity.getString(R.string.journey_not_available_destiny)
                        contentDescription = String.format(pattern, if (alias != null && alias.isNotEmpty()) alias else "", codLineaUsuario, cabeceraDestino)
                    } else {
                        contentDescription = null
                    }
                }
            } catch (exception: Exception) {
                contentDescription = null
            }

            // A null description leaves whatever contentDescription the row view already had.
            if (contentDescription != null) {
                holder.itemView.contentDescription = contentDescription
            }

            // The click lambda captures this read-only copy of the description.
            val finalContentDescription = contentDescription
            // Rows that have a line and a stop open the journey through the listener. Incomplete
            // rows show an alert whose message is the description built above.
            if (linea != null && (origen != null || destino != null)) {
                holder.rowLayout?.setOnClickListener { view -> onJourneySelected(this, trayecto, view) }
            } else {
                holder.rowLayout?.setOnClickListener { view -> showAlert(this, finalContentDescription, view) }
            }

            holder.editIconButton?.contentDescription = baseActivity.getString(R.string.trayectos_content_description_editar_alias_btn) + " " + StringUtils.defaultString(alias)
            DialogHelper.getInstance().setAccessibilityLabel(holder.editIconButton, baseActivity.getString(R.string.action_edit))
            holder.editIconButton?.setOnClickListener { view -> onEditClicked(this, trayecto, view) }

            holder.deleteIconButton?.contentDescription = baseActivity.getString(R.string.delete_journey) + " " + StringUtils.defaultString(alias)
            DialogHelper.getInstance().setAccessibilityLabel(holder.deleteIconButton, baseActivity.getString(R.string.action_delete))
            holder.deleteIconButton?.setOnClickListener { view -> onDeleteClicked(this, holder, trayecto, view) }

            // Both icons are enabled again on every bind because HolderSwipeListener disables them
            // while a row is swiped open, and the holder may have been left that way.
            holder.editIconButton?.setEnabled(true)
            holder.deleteIconButton?.setEnabled(true)

            // Registers the swipe listener only the first time this holder is seen.
            if (swipeListenerHolders.add(holder)) {
                holder.swipeLayout?.addSwipeListener(HolderSwipeListener(holder))
            }

            holder.deleteButton?.contentDescription = baseActivity.getString(R.string.delete_journey) + " " + StringUtils.defaultString(alias)
            DialogHelper.getInstance().setAccessibilityLabel(holder.deleteButton, baseActivity.getString(R.string.action_delete))
            holder.deleteButton?.setOnClickListener { view -> onSwipeDeleteClicked(holder, this, trayecto, view) }

            // Registers this row's swipe layout with the library's item manager for this position.
            mItemManger.bindView(holder.itemView, position)

        } else if (footerView != null) {
            // Fills the empty-state view saved in onCreateViewHolder; when footerView is still
            // null, nothing is done.
            val footer = footerView!!.findViewById<TextView>(R.id.text)
            footer.setText(R.string.no_trayectos)
            footerView!!.contentDescription = baseActivity.getString(R.string.no_trayectos)
        }
    }
    /**
     * Type 0 inflates a swipe row and any other type inflates the empty-state layout. The empty
     * view is also kept in footerView.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, itemType: Int): JourneyViewHolder {
        return if (itemType == 0) {
            val rowItemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.trayecto_swipe_item, viewGroup, false)
            JourneyViewHolder(rowItemView)
        } else {
            footerView = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_emtpy_item, viewGroup, false)
            JourneyViewHolder(footerView!!)
        }
    }

    /**
     * A null argument leaves the list as it was, but still asks the view to redraw everything.
     */
    fun setJourneys(journeys: List<Trayecto?>?) {

        if (journeys != null) {
            trayectos.clear()
            trayectos.addAll(journeys)
        }
        notifyDataSetChanged()
    }

    /**
     * The host implements this to open a chosen journey and to act on a removal. onJourneyRemoved
     * is called before the row leaves the list.
     */
    interface JourneyListener {

        fun onJourneySelected(trayecto: Trayecto?)
        fun onJourneyRemoved(trayecto: Trayecto?)
    }

    /**
     * The position comes from holder.adapterPosition, which is -1 when the holder is no longer
     * bound to a position; the early return ignores that case.
     */
    private fun removeJourney(swipeLayout: SwipeLayout?, trayecto: Trayecto?, position: Int) {

        if (position < 0) return

        // Removes this layout from the item manager's set of shown layouts before the row goes
        // away.
        mItemManger.removeShownLayouts(swipeLayout)

        listener.onJourneyRemoved(trayecto)

        trayectos.removeAt(position)

        notifyItemRemoved(position)
        // Rows from the removed index onward are rebound because getItemId derives ids from
        // positions, and those positions have all moved down by one.
        notifyItemRangeChanged(position, trayectos.size)

        // Closes any other rows left swiped open after the list has shifted.
        mItemManger.closeAllItems()
    }

    /**
     * While a row is swiped open, its edit and delete icons are disabled, which leaves the
     * revealed delete button as the only action. Closing the row enables them again.
     */
    private class HolderSwipeListener internal constructor(private val holder: JourneyViewHolder) : SwipeLayout.SwipeListener {

        override fun onStartOpen(layout: SwipeLayout) {

            // empty

        }

        override fun onClose(layout: SwipeLayout) {

            holder.editIconButton?.setEnabled(true)
            holder.deleteIconButton?.setEnabled(true)
        }

        override fun onStartClose(layout: SwipeLayout) {

            // empty

        }

        override fun onOpen(layout: SwipeLayout) {

            holder.editIconButton?.setEnabled(false)
            holder.deleteIconButton?.setEnabled(false)
        }

        override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {

            // empty
        }

        override fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float) {

            // empty
        }
    }

    /**
     * These helpers take the adapter explicitly, and the click lambdas in onBindViewHolder call
     * them with this.
     */
    companion object {

        // just an alias
        private fun removeAt(adapter: JourneyAdapter, swipeLayout: SwipeLayout?, trayecto: Trayecto?, position: Int) {
            adapter.removeJourney(swipeLayout, trayecto, position)
        }

        /**
         * Shows the given text in a message dialog titled with the "atencion" string.
         */
        private fun showAlert(adapter: JourneyAdapter, msg: String?, v: View) {
            val dialogHelper = DialogHelper.getInstance()
            val bActivity = adapter.baseActivity
            dialogHelper.showMessage(bActivity, bActivity.getString(R.string.atencion), msg)
        }

        private fun onJourneySelected(adapter: JourneyAdapter, trayecto: Trayecto?, v: View) {
            adapter.listener.onJourneySelected(trayecto)
        }

        /**
         * Hands the journey to the edit callback.
         */
        private fun onEditClicked(adapter: JourneyAdapter, trayecto: Trayecto?, v: View) {
            adapter.editListener.onTripSelected(trayecto!!)
        }

        /**
         * The adapter position is read only when the user confirms, not when the icon is clicked,
         * so it reflects any rows removed in the meantime.
         */
        private fun onDeleteClicked(adapter: JourneyAdapter, holder: JourneyViewHolder, trayecto: Trayecto?, v: View) {
            val dialogHelper = DialogHelper.getInstance()

            val activity = adapter.baseActivity
            dialogHelper.showConfirmDialog(
                activity,
                activity.getString(R.string.atencion),
                adapter.baseActivity.getString(R.string.confirm_delete_journey),
                adapter.baseActivity.getString(R.string.si),
                adapter.baseActivity.getString(R.string.no),
                object : DialogCallback() {
                    override fun onConfirm() {
                        removeAt(adapter, holder.swipeLayout, trayecto, holder.adapterPosition)
                    }
                })
        }

        /**
         * Deletes without a confirm dialog. The swipe layout starts closing with animation, and
         * the row is removed straight away at the holder's current position.
         */
        private fun onSwipeDeleteClicked(holder: JourneyViewHolder, adapter: JourneyAdapter, tr: Trayecto?, v: View) {

            val swipeLayout = holder.swipeLayout

            swipeLayout?.close(true)

            adapter.removeJourney(holder.swipeLayout, tr, holder.adapterPosition)
        }
    }

}
