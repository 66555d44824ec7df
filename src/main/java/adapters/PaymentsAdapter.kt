/*
 * Lists PaymentQR records as list_item_payment rows. bindItem formats the price, date, time, bank
 * and status into a Ticket, colors the status text, and makes the adapter the row's click handler,
 * whose onClick shows the row's error message in a dialog. The status colors are resolved once in
 * init, from the theme or from fixed resources depending on the API level. The calendar fixed at
 * construction decides which dates read as today. Ids come from the payment id, and stable ids are
 * turned on.
 */
package adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import app.data.model.PaymentQR
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import app.ticket.Ticket
import app.ticket.databinding.ListItemPaymentBinding
import app.ui.adapter.BaseBindingAdapter
import app.ui.adapter.BaseBindingAdapter.BindingViewHolder
import base.ClickHandler
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import java.text.SimpleDateFormat
import java.util.GregorianCalendar

/**
 * @param baseActivity actividad que muestra el adapter
 */
class PaymentsAdapter(baseActivity: BaseActivity, data: List<PaymentQR>)
    : BaseBindingAdapter<PaymentQR, BindingViewHolder>(baseActivity, data), ClickHandler<String?> {

    private val dateFormat = SimpleDateFormat("dd/MM/yyyy")
    private val timeFormat = SimpleDateFormat("HH:mm")
    /**
     * Set once at construction, so a date shows as today only if it falls on the day the adapter
     * was created, even when the row binds later.
     */
    private val calendar = GregorianCalendar.getInstance()

    private var pendingColor: Int = 0
    private var paidColor: Int = 0
    private var preauthorizedColor: Int = 0
    private var rejectedColor: Int = 0

    override fun bindItem(viewDataBinding: ViewDataBinding, position: Int) {
        val datum = data[position]

        // Formatted with the default locale, so 3.5 becomes 3.50 € or 3,50 € depending on the
        // device.
        val price = String.format("%.2f €", datum.price)

        val time = timeFormat.format(datum.date)
        var dateStr = dateFormat.format(datum.date)

        // A separate calendar holds the payment date so its year and day of year can be compared
        // with the shared one.
        val current = GregorianCalendar.getInstance()
        current.timeInMillis = datum.date.time

        // Both fields must match, so the same day of year in another year keeps the dd/MM/yyyy
        // date.
        if (current[GregorianCalendar.YEAR] == calendar[GregorianCalendar.YEAR]
                && current[GregorianCalendar.DAY_OF_YEAR] == calendar[GregorianCalendar.DAY_OF_YEAR]) {
            dateStr = baseActivity.resources.getString(R.string.historico_pagos_hoy)
        }

        var statusStr: String
        val color: Int
        // Statuses 1 and 2 share the paid text and color. Statuses 4, 11, 13 and 14 use
        // rejectedColor, each with its own text. Status 0 and any unlisted value show the not-done
        // text in pendingColor.
        when (datum.status) {
            0 -> {
                statusStr = baseActivity.resources.getString(R.string.historico_pago_no_realizado)
                color = pendingColor
            }
            1, 2 -> {
                statusStr = baseActivity.resources.getString(R.string.historico_pago_realizado)
                color = paidColor
            }
            3 -> {
                statusStr = baseActivity.resources.getString(R.string.historico_pago_preautorizado)
                color = preauthorizedColor
            }
            4 -> {
                statusStr = baseActivity.resources.getString(R.string.historico_pago_rechazado)
                color = rejectedColor
            }
            11 -> {
                statusStr = baseActivity.resources.getString(R.string.historico_pago_fallido_confirmacion)
                color = rejectedColor
            }
            13 -> {
                statusStr = baseActivity.resources.getString(R.string.historico_pago_fallido_preautorizacion)
                color = rejectedColor
            }
            14 -> {
                statusStr = baseActivity.resources.getString(R.string.historico_pago_fallido_anulacion)
                color = rejectedColor
            }
            else -> {
                statusStr = baseActivity.resources.getString(R.string.historico_pago_no_realizado)
                color = pendingColor
            }

        }

        // A missing bank code shows as --, so a null code with id 57 gives -- / 57.
        val bankStr = String.format("%s / %d", datum.bankCode ?: "--", datum.id)
        val ticketDetailStr = baseActivity.getString(R.string.tickets_payment_list_item_description,
                datum.ticketNumber.toString(), datum.titleName, bankStr, price, statusStr, dateStr, time)

        // A message is built only when codError is non-null and processError is non-empty;
        // otherwise null reaches the click dialog.
        val message = if (datum.codError != null && datum.processError?.isNotEmpty() == true)
            "Error: ${datum.codError}, msg: ${datum.processError}" else null

        val ticket = Ticket(datum.ticketNumber.toString(), datum.titleName, dateStr, time,
                price, bankStr, statusStr, ticketDetailStr, message)

        (viewDataBinding as ListItemPaymentBinding).apply {
            setItem(ticket)

            status.setTextColor(color)
            // The adapter itself handles row clicks and receives the row's message through
            // onClick.
            setHandler(this@PaymentsAdapter)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder = BindingViewHolder(DataBindingUtil
            .inflate(LayoutInflater.from(parent.context), R.layout.list_item_payment, parent, false))

    override fun getItemId(position: Int): Long {
        // Payment ids back the stable ids enabled in init.
        return data[position].id
    }

    override fun onClick(v: View, message: String?) {
        DialogHelper.getInstance().showMessage(baseActivity, baseActivity.getString(R.string.info), message)
    }

    init {
        setHasStableIds(true)
        // From API 22 the colors come from the activity theme's attributes; older versions use
        // fixed color resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            pendingColor = ThemeHelper.getInstance().getThemeColor(baseActivity, baseActivity.themeResId,
                    R.attr.ThemeColorPendingPayment)
            paidColor = ThemeHelper.getInstance().getThemeColor(baseActivity, baseActivity.themeResId,
                    R.attr.ThemeColorPaidPayment)
            preauthorizedColor = ThemeHelper.getInstance().getThemeColor(baseActivity, baseActivity.themeResId,
                    R.attr.ThemeColorPreauthorizedPayment)
            rejectedColor = ThemeHelper.getInstance().getThemeColor(baseActivity, baseActivity.themeResId,
                    R.attr.ThemeColorRejectedPayment)
        } else {
            pendingColor = ContextCompat.getColor(baseActivity, R.color._ColorPendingPaymentAltoContraste)
            paidColor = ContextCompat.getColor(baseActivity, R.color._ColorPaidPayment)
            preauthorizedColor = ContextCompat.getColor(baseActivity, R.color._ColorPreauthorizedPayment)
            rejectedColor = ContextCompat.getColor(baseActivity, R.color._ColorRejectedPayment)
        }
    }

}
