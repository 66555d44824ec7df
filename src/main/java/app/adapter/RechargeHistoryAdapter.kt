/*
 * Binds card recharge records to RecyclerView rows showing amount, time, date, split card number,
 * title, payment status, NFC operation and authorization. A list holding a single null entry
 * stands for no data: replaceItems inserts that null when the list ends up empty, getItemViewType
 * then switches rows to the empty layout, and onBindViewHolder fills its message according to
 * setShowNoDataText. Status colors are resolved once in the constructor, and the list passed in is
 * the one mutated on replacement.
 */
package app.adapter

import android.app.Activity
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.dialogs.ThemeHelper
import app.holder.RechargeViewHolder
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.model.RecargaTarjetaEMT

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class RechargeHistoryAdapter(activity: BaseActivity, items: MutableList<RecargaTarjetaEMT?>?) :
        RecyclerView.Adapter<RechargeViewHolder>() {

    private val activity: Activity = activity
    private val items: MutableList<RecargaTarjetaEMT?>? = items
    private val timeFormat = SimpleDateFormat("HH:mm")
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Captured once when the adapter is created; each row's date is compared against this moment
     * to decide whether to show the today label.
     */
    private val today: Calendar = GregorianCalendar.getInstance()
    /**
     * Set when the empty-layout holder is created and written to when the null placeholder row is
     * bound.
     */
    private var emptyView: View? = null
    private var showNoDataText = false
    private val colorPending: Int
    private val colorPaid: Int
    private val colorPreauthorized: Int
    private val colorRejected: Int

    init {
        setHasStableIds(true)

        // From API 22 the four status colors come from attributes of the activity's theme; below
        // that, fixed color resources are used.
        if (Build.VERSION.SDK_INT >= 22) {
            val instance = ThemeHelper.getInstance()
            colorPending = instance.getThemeColor(activity, activity.themeResId, R.attr.ThemeColorPendingPayment)
            colorPaid = instance.getThemeColor(activity, activity.themeResId, R.attr.ThemeColorPaidPayment)
            colorPreauthorized = instance.getThemeColor(activity, activity.themeResId, R.attr.ThemeColorPreauthorizedPayment)
            colorRejected = instance.getThemeColor(activity, activity.themeResId, R.attr.ThemeColorRejectedPayment)
        } else {
            colorPending = ContextCompat.getColor(activity, R.color._ColorPendingPaymentAltoContraste)
            colorPaid = ContextCompat.getColor(activity, R.color._ColorPaidPayment)
            colorPreauthorized = ContextCompat.getColor(activity, R.color._ColorPreauthorizedPayment)
            colorRejected = ContextCompat.getColor(activity, R.color._ColorRejectedPayment)
        }
    }

    override fun onBindViewHolder(holder: RechargeViewHolder, position: Int) {

        val item = items!![position]

        if (item != null) {

            // Holders are recycled, so every field is blanked first; a status not handled below,
            // for example 5, then leaves the status text empty instead of the previous row's.
            holder.cardNumberView()?.text = ""
            holder.titleView()?.text = ""
            holder.nfcView()?.text = ""
            holder.authorizationView()?.text = ""
            holder.amountView()?.text = ""
            holder.statusView()?.text = ""
            holder.timeView()?.text = ""
            holder.dateView()?.text = ""

            // The amount is divided by 100 and shown with two decimals, e.g. 1250 becomes 12.50 €,
            // with the separator from the default locale.
            holder.amountView()?.text = String.format("%.2f \u20ac", item.amount.toFloat() / 100)
            holder.timeView()?.text = timeFormat.format(Date(item.creationPaymentDate))

            val recargaFecha = Calendar.getInstance()
            recargaFecha.timeInMillis = item.creationPaymentDate

            // Equal year and day-of-year means today's calendar day; any other day is printed as
            // dd/MM/yyyy.
            if (recargaFecha.get(Calendar.YEAR) == today.get(Calendar.YEAR) && recargaFecha.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                holder.dateView()?.text = activity.resources.getString(R.string.historico_pagos_hoy)
            } else {
                holder.dateView()?.text = dateFormat.format(item.creationPaymentDate)
            }

            val patronPan = item.cardNumber
            // The card number is split before its last four characters, e.g. 1234567890 gives
            // 123456 and 7890, and both parts fill the string pattern.
            val troceadoPan = String.format(activity.resources.getString(R.string.patron_tarjeta_emt_cadenas), patronPan?.substring(0, patronPan.length - 4), patronPan?.substring(patronPan.length - 4))

            holder.cardNumberView()?.text = troceadoPan
            holder.titleView()?.text = item.titleName

            // Statuses 1 and 2 show the same paid text and color; 11, 13 and 14 all use the
            // rejected color, with 11 choosing its message by whether an NFC operation id exists.
            when (item.status) {
                0 -> {
                    holder.statusView()?.text = activity.resources.getString(R.string.historico_pago_no_realizado)
                    holder.statusView()?.setTextColor(colorPending)
                }
                1 -> {
                    holder.statusView()?.text = activity.resources.getString(R.string.historico_pago_realizado)
                    holder.statusView()?.setTextColor(colorPaid)
                }
                3 -> {
                    holder.statusView()?.text = activity.resources.getString(R.string.historico_pago_preautorizado)
                    holder.statusView()?.setTextColor(colorPreauthorized)
                }
                2 -> {
                    holder.statusView()?.text = activity.resources.getString(R.string.historico_pago_realizado)
                    holder.statusView()?.setTextColor(colorPaid)
                }
                4 -> {
                    holder.statusView()?.text = activity.resources.getString(R.string.historico_pago_rechazado)
                    holder.statusView()?.setTextColor(colorRejected)
                }
                11 -> {
                    if (item.uidOpNfc == null) {
                        holder.statusView()?.text = activity.resources.getString(R.string.historico_pago_fallido_autorizacion)
                    } else {
                        holder.statusView()?.text = activity.resources.getString(R.string.historico_pago_fallido_confirmacion)
                    }

                    holder.statusView()?.setTextColor(colorRejected)
                }
                13 -> {
                    holder.statusView()?.text = activity.resources.getString(R.string.historico_pago_fallido_preautorizacion)
                    holder.statusView()?.setTextColor(colorRejected)
                }
                14 -> {
                    holder.statusView()?.text = activity.resources.getString(R.string.historico_pago_fallido_anulacion)
                    holder.statusView()?.setTextColor(colorRejected)
                }
            }

            if (item.uidOpNfc == null) {
                holder.nfcView()?.text = activity.resources.getString(R.string.historico_recargas_nfc_no)
            } else {
                holder.nfcView()?.text = String.format(activity.resources.getString(R.string.historico_recargas_nfc_si), item.uidOpNfc)
            }

            // Shows authorization and record id, e.g. A1B2 / 42, or -- / 42 when there is no
            // authorization.
            if (item.autorizacion != null) {
                holder.authorizationView()?.text = String.format("%s / %d", item.autorizacion, item.id)
            } else {
                holder.authorizationView()?.text = String.format("-- / %d", item.id)
            }

        } else {
            // The message goes into the most recently created empty-layout view: true shows the
            // plain no-data text, false the text for a problem.
            if (emptyView != null) {
                if (showNoDataText) {
                    (emptyView?.findViewById(R.id.text) as TextView).setText(R.string.historico_recargas_no_hay_datos)
                } else {
                    (emptyView?.findViewById(R.id.text) as TextView).setText(R.string.historico_recargas_no_hay_datos_problema)
                }
            }
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RechargeViewHolder {
        // create a new view
        return if (viewType == 0) {
            val viewHolder = RechargeViewHolder(LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.list_item_recarga_tarjeta_emt, parent, false))

            viewHolder
        } else {
            // View type 1 is the placeholder; its view is kept so binding can set its message.
            val viewHolder = RechargeViewHolder(LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.list_emtpy_item, parent, false))

            emptyView = viewHolder.itemView

            viewHolder

        }



    }

    /**
     * A null argument keeps the current items. If the list is then empty, one null is added so a
     * single placeholder row appears. With a null list nothing changes, but a refresh is still
     * requested.
     */
    fun replaceItems(infoChanges: List<RecargaTarjetaEMT?>?) {
        if (items != null) {
            if (infoChanges != null) {
                items.clear()
                items.addAll(infoChanges)
            }
            if (items.isEmpty()) {
                items.add(null)
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only the first entry is checked, so the type covers every row: 1 when it is null, 0
        // otherwise.
        return if (items!![0] == null) 1 else 0
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Read only when the placeholder is bound, so it needs to be set before replaceItems triggers
     * that refresh.
     */
    fun setShowNoDataText(show: Boolean) {
        showNoDataText = show
    }

}
