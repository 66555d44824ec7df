/*
 * Fills an NFC card detail screen from the operation data held by the hosting recharge activity,
 * then offers renew, top-up and compensation actions and reports the response message.
 * onCreateView inflates the layout, records the screen density and calls bindCardViews.
 * bindCardViews first resets every warning icon, the balance row and every action button to
 * hidden, then shows only what the status response supplies. Each action ends by storing a
 * selected or alternate title on the activity and asking it to retry the write, so the pending
 * choice lives on the activity and this fragment only sets it. Titles and reservations with a
 * non-zero error are refused, those with a non-zero warning need explicit confirmation, and a last
 * dialog reports a blocked card, a message or an unreadable card.
 */
package app.nfc2

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import adapters2.TituloCompensacionAdapter
import adapters2.TituloAdapter
import androidx.core.content.ContextCompat
import app.core.AnalyticsTracker
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import booking.model.FareInfo
import booking.model.ReservationInfo
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity

/**
 * Reads card data and triggers every action through recargaNFCActivity rather than through
 * fragment arguments or saved state, so the host activity must hold current operation data before
 * the view is created.
 */
class NfcOperationSelectorFragment : NfcBaseFragment() {

    /**
     * Emptied by clearViews when the view is destroyed, so no View references outlive the view
     * hierarchy.
     */
    private val views7 = mutableMapOf<Int, View>()

    /**
     * Display density in pixels per dp, set in onCreateView and 0 until then; buildMessageLayout
     * multiplies dp paddings by it, and it only runs from click handlers after onCreateView has
     * set it.
     */
    private var density = 0f
    /**
     * Container of the action buttons, kept as a field so hideActions can collapse it later; null
     * when the inflated layout has no llAcciones view.
     */
    private var actionsLayout: View? = null

    /**
     * Rebuilds the whole screen from the latest operation data on each call; because everything
     * starts hidden, a second call on the same root leaves no icon or button shown by the first. A
     * null meta skips every card row and goes straight to the unreadable-card dialog that finishes
     * the activity.
     */
    fun bindCardViews(rootView: View) {
        val opData = recargaNFCActivity.getOperationData()
        val statusResponse = opData?.meta

        // === REFERENCIAS COMPLETAS ===
        val tvNumber = rootView.findViewById<TextView>(R.id.textViewNumeroValue)
        // Value views and icons are looked up as nullable and each section is skipped when its
        // view is absent; the row views are then used without null checks, so a row must exist
        // whenever its value view does.
        val ivWarnTransport = rootView.findViewById<ImageView>(R.id.ivMssgTr)
        val tvBalance = rootView.findViewById<TextView>(R.id.textViewViajesTarjetaValue)
        val tvTarjetaTitleValue = rootView.findViewById<TextView>(R.id.textViewTituloTarjetaValue)

        val ivWarnExpireCard = rootView.findViewById<ImageView>(R.id.ivMssgEx)
        val tvFechaExpiraCardValue = rootView.findViewById<TextView>(R.id.textViewFechaExpiraCardValue)
        val ivMssgEnd = rootView.findViewById<ImageView>(R.id.ivMssgEnd)
        val tvFechaExpiraTitleValue = rootView.findViewById<TextView>(R.id.textViewFechaExpiraTitleValue)

        actionsLayout = rootView.findViewById(R.id.llAcciones)
        val cardNumberRow = rootView.findViewById<View>(R.id.numCardRow)
        val cardBalanceRow = rootView.findViewById<View>(R.id.cardBalanceRow)
        val cardTitleRow = rootView.findViewById<View>(R.id.titleCardRow)
        val expirationDateCardRow = rootView.findViewById<View>(R.id.expirationDateCardRow)
        val expirationDateTitleRow = rootView.findViewById<View>(R.id.expirationDateTitleRow)
        val btnRenew = rootView.findViewById<Button>(R.id.btnRenew)
        val btnCharge = rootView.findViewById<Button>(R.id.btnCharge)
        val btnComp = rootView.findViewById<Button>(R.id.btnPromotions)

        // Warning icons start GONE and the balance row INVISIBLE, so that row keeps its space
        // while hidden; each is revealed only when the status carries the matching data.
        ivWarnExpireCard?.visibility = View.GONE
        ivWarnTransport?.visibility = View.GONE
        ivMssgEnd?.visibility = View.GONE
        cardBalanceRow?.visibility = View.INVISIBLE

        // Buttons are hidden whether or not the actions container exists; each action branch below
        // re-shows a button only when the container is present and also makes the container
        // visible.
        if (actionsLayout != null) {
            actionsLayout!!.visibility = View.GONE
            btnRenew?.visibility = View.GONE
            btnCharge?.visibility = View.GONE
            btnComp?.visibility = View.GONE
        }
        btnRenew?.visibility = View.GONE
        btnCharge?.visibility = View.GONE
        btnComp?.visibility = View.GONE

        // A null meta means there is nothing to show, and control jumps to the generic card error
        // dialog at the end of this method.
        if (statusResponse != null) {
            val status = statusResponse.status

            // With meta present but no status, the card rows keep their layout defaults and only
            // the result and message dialogs below run.
            if (status != null) {

                // === NÚMERO DE TARJETA ===
                tvNumber?.let {
                    // The number is shown as the card number plus a check value packed from three
                    // control fields: typeCtl 1, subtypeCtl 2 and control 5 give 1000 + 200 + 5 =
                    // 1205, so num 123456 shows as "123456 1205". control must be non-null here or
                    // the assertion throws.
                    val cardNum = status.num.toString()
                    val validator = (status.typeCtl * 1000) + (status.subtypeCtl * 100) + status.control!!
                    it.text = "$cardNum $validator"
                    // The row's accessibility description is the label followed by the visible
                    // text, so a screen reader announces the row as one item.
                    cardNumberRow.contentDescription = getString(R.string.nfc_detail_card_number) + " ${it.text}"
                }

                // === TRIPS Y WARNING ===
                if (tvBalance != null && (status.getTrips() != null || status.getMssgTr() != null) && cardBalanceRow != null) {
                    val textView = tvBalance
                    cardBalanceRow.visibility = View.VISIBLE
                    status.getTrips()?.let {
                        // A count of exactly 1 uses the singular string; every other count,
                        // including 0, goes through the n_viajes format, so 3 formats n_viajes
                        // with 3.
                        val text = if (it==1)
                            resources.getString(R.string.un_viaje) else
                            String.format(resources.getString(R.string.n_viajes), it)
                        textView.text = text

                    } ?: kotlin.run { textView.text = "" }
                    // Built after the text is set so it matches what is shown; the warning
                    // branches below append to this description instead of replacing it.
                    cardBalanceRow.contentDescription = getString(R.string.nfc_detail_card_balance) + " ${textView.text}"

                    // WARNING TRANSPORTE
                    ivWarnTransport?.let { iv ->
                        if (status.getMssgTr() != null) {
                            // Background cleared so only the themed or fixed drawable is visible.
                            iv.visibility = View.VISIBLE
                            iv.setBackgroundColor(android.graphics.Color.TRANSPARENT)

                            // Code 1 shows the warning drawable and code 2 the error drawable,
                            // each appending its own text to the row description; any other
                            // non-null code leaves the icon visible with whatever drawable it
                            // already holds and appends nothing.
                            when (status.getMssgTr()) {
                                1 -> {
                                    // From API 22 the icon is resolved from the current theme
                                    // attribute through ThemeHelper, which needs a BaseActivity
                                    // host for themeResId; older releases use a fixed orange
                                    // drawable. The fragment must be attached, since activity is
                                    // asserted non-null.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        iv.setImageDrawable(
                                            ThemeHelper.getInstance().getThemedDrawable(
                                            activity!!,
                                            (activity as BaseActivity).themeResId,
                                            R.attr.ThemeDrawableNfcWarning
                                        ))
                                    } else {
                                        iv.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.va_nfc_warning_orange))
                                    }
                                    // Appending keeps label and balance, so the description reads
                                    // label, balance text, then the warning text, separated by a
                                    // comma.
                                    cardBalanceRow.contentDescription = cardBalanceRow.contentDescription.toString() + ", " + getString(R.string.nfc_detail_card_balance_warning)
                                }
                                2 -> {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        iv.setImageDrawable(
                                            ThemeHelper.getInstance().getThemedDrawable(
                                                activity!!,
                                                (activity as BaseActivity).themeResId,
                                                R.attr.ThemeDrawableNfcError
                                            ))
                                    } else {
                                        // Pre-API 22 fallback for the error state uses the fixed
                                        // dark red drawable instead of the themed error attribute.
                                        iv.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.va_nfc_warning_dark_red))
                                    }
                                    cardBalanceRow.contentDescription = cardBalanceRow.contentDescription.toString() + ", " + getString(R.string.nfc_detail_card_balance_error)
                                }
                            }
                        } else {
                            // INVISIBLE rather than GONE keeps the row's layout the same whether
                            // or not a warning exists.
                            iv.visibility = View.INVISIBLE
                        }
                    }
                }

                // === TÍTULO ===
                tvTarjetaTitleValue?.let { textView ->
                    status.title?.let { textView.text = it } ?: kotlin.run { textView.text = "" }
                    // A missing title leaves empty text, so the description is just the label.
                    cardTitleRow.contentDescription = getString(R.string.nfc_detail_card_title) + " ${textView.text}"
                }

                // === FECHA EXPIRACIÓN TARJETA ===
                tvFechaExpiraCardValue?.let { textView ->
                        status.expiry?.let { if (it.isNotEmpty()) {
                            // Null and empty expiry both end as empty text, so the description
                            // then holds only the label.
                            textView.text = it
                        } else {
                            textView.text = ""
                        } } ?: kotlin.run { textView.text = "" }
                    expirationDateCardRow.contentDescription = getString(R.string.nfc_detail_card_expiration_date) + " ${textView.text}"

                    // WARNING EXPIRACIÓN
                    ivWarnExpireCard?.let { iv ->
                        if (status.getMssgEx() != null) {
                            iv.visibility = View.VISIBLE
                            iv.setBackgroundColor(android.graphics.Color.TRANSPARENT)

                            // Same 1 and 2 mapping as the transport icon, appended here to the
                            // card expiration row's description.
                            when (status.getMssgEx()) {
                                1 -> {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        iv.setImageDrawable(
                                            ThemeHelper.getInstance().getThemedDrawable(
                                                activity!!,
                                                (activity as BaseActivity).themeResId,
                                                R.attr.ThemeDrawableNfcWarning
                                            ))
                                    } else {
                                        iv.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.va_nfc_warning_orange))
                                    }
                                    expirationDateCardRow.contentDescription = expirationDateCardRow.contentDescription.toString() + ", " + getString(R.string.nfc_detail_card_expiration_date_warning)
                                }
                                2 -> {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        iv.setImageDrawable(
                                            ThemeHelper.getInstance().getThemedDrawable(
                                                activity!!,
                                                (activity as BaseActivity).themeResId,
                                                R.attr.ThemeDrawableNfcError
                                            ))
                                    } else {
                                        iv.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.va_nfc_warning_dark_red))
                                    }
                                    expirationDateCardRow.contentDescription = expirationDateCardRow.contentDescription.toString() + ", " + getString(R.string.nfc_detail_card_expiration_date_error)
                                }
                            }
                        } else {
                            // No expiration code hides the icon but keeps its space, matching the
                            // transport icon.
                            iv.visibility = View.INVISIBLE
                        }
                    }
                }

                // === FECHA EXPIRACIÓN TÍTULO ===
                tvFechaExpiraTitleValue?.let { textView ->
                        status.end?.let { if (it.isNotEmpty()) {
                            // Title end date follows the same null and empty handling as the card
                            // expiry.
                            textView.text = it
                        } else {
                            textView.text = ""
                        } } ?: kotlin.run { textView.text = "" }
                    expirationDateTitleRow.contentDescription = getString(R.string.nfc_detail_card_expiration_title_date) + " ${textView.text}"

                    // WARNING FIN
                    ivMssgEnd?.let { iv ->
                        if (status.getMssgEnd() != null) {
                            iv.visibility = View.VISIBLE
                            iv.setBackgroundColor(android.graphics.Color.TRANSPARENT)

                            // Same 1 and 2 mapping again, here for the title end date row.
                            when (status.getMssgEnd()) {
                                1 -> {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        iv.setImageDrawable(
                                            ThemeHelper.getInstance().getThemedDrawable(
                                                activity!!,
                                                (activity as BaseActivity).themeResId,
                                                R.attr.ThemeDrawableNfcWarning
                                            ))
                                    } else {
                                        iv.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.va_nfc_warning_orange))
                                    }
                                    expirationDateTitleRow.contentDescription = expirationDateTitleRow.contentDescription.toString() + ", " + getString(R.string.nfc_detail_card_expiration_title_date_warning)
                                }
                                2 -> {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        iv.setImageDrawable(
                                            ThemeHelper.getInstance().getThemedDrawable(
                                                activity!!,
                                                (activity as BaseActivity).themeResId,
                                                R.attr.ThemeDrawableNfcError
                                            ))
                                    } else {
                                        iv.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.va_nfc_warning_dark_red))
                                    }
                                    expirationDateTitleRow.contentDescription = expirationDateTitleRow.contentDescription.toString() + ", " + getString(R.string.nfc_detail_card_expiration_title_date_error)
                                }
                            }
                        } else {
                            iv.visibility = View.INVISIBLE
                        }
                    }
                }

                // === ACCIONES ===
                if (recargaNFCActivity.getOperationData()?.ready == false) {
                    // === RENOVAR ===
                    if (statusResponse.renew != null && statusResponse.renew!!.isNotEmpty()) {
                        // Renew is offered only when the ready flag is exactly false (null
                        // operation data or a null flag hides it) and the renew list is non-empty.
                        btnRenew?.let {
                            if (actionsLayout != null) {
                                actionsLayout!!.visibility = View.VISIBLE
                                it.visibility = View.VISIBLE
                                // Renew clears both pending choices before retrying, so the write
                                // carries neither a title nor a reservation.
                                it.setOnClickListener {
                                    recargaNFCActivity.setSelectedTitle(null)
                                    recargaNFCActivity.setAlternateTitle(null)
                                    recargaNFCActivity.retryWriteOperation()
                                }
                            }
                        }
                    }
                }

                // titles feed the top-up list and comp the compensation list; each button needs
                // its own list non-empty plus ready equal to false.
                val titles = statusResponse.titles
                val reservations = statusResponse.comp

                if ((titles != null && titles.isNotEmpty()) || (reservations != null && reservations.isNotEmpty())) {

                    // === RECARGA (btnCharge) ===
                    if (recargaNFCActivity.getOperationData()?.ready == false && titles != null && titles.isNotEmpty()) {
                        // Top-up button; whichever action is offered first makes the shared
                        // container visible, and the rest set it again harmlessly.
                        btnCharge?.let { btn ->
                            if (actionsLayout != null) {
                                actionsLayout!!.visibility = View.VISIBLE
                                btn.visibility = View.VISIBLE
                                btn.setOnClickListener {

                                    // Below Lollipop, top-up is allowed only on releases 4.4.2,
                                    // 4.4.3 and 4.4.4; for example 4.4.1 or 4.3 shows the
                                    // not-allowed message with the version and returns without
                                    // opening the list.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                        val version = Build.VERSION.RELEASE
                                        if (version != "4.4.2" && version != "4.4.3" && version != "4.4.4") {
                                            DialogHelper.getInstance().createBuilder(recargaNFCActivity)
                                                .setTitle(R.string.aviso)
                                                .setMessage(
                                                    String.format(
                                                        recargaNFCActivity.resources.getString(R.string.recarga_no_permitida_por_version),
                                                        version
                                                    )
                                                )
                                                .setNeutralButton(R.string.aceptar, null)
                                                .setCancelable(false).create().show()
                                            return@setOnClickListener
                                        }
                                    }

                                    // The list dialog is built fresh on each click from a copy of
                                    // titles in the same order, so an adapter position is also an
                                    // index into titles for the lookup below.
                                    val builder = DialogHelper.getInstance().createBuilder(recargaNFCActivity)
                                    val inflater = recargaNFCActivity.getLayoutInflater()
                                    val dialogView = inflater.inflate(R.layout.dialogo_listado_items, null)
                                    builder.setView(dialogView)
                                    builder.setTitle("Título a cargar")
                                    val listView = dialogView.findViewById<ListView>(R.id.lv)
                                    listView.setAdapter(TituloAdapter(ArrayList<FareInfo>(titles), recargaNFCActivity))
                                    // Created before the item listener is set so the confirm paths
                                    // can dismiss the list after a choice.
                                    val dialogList = builder.create()

                                    // Each tap is tracked before any check, so taps later refused
                                    // by an error are counted too.
                                    listView.setOnItemClickListener { _, _, i, _ ->
                                        AnalyticsTracker.getInstance().trackButton(
                                            recargaNFCActivity,
                                            AnalyticsTracker.ButtonEvent.NFC_TOP_UP,
                                            null
                                        )

                                        val selectedTitle = titles[i]

                                        // A non-zero error refuses the title: its message is
                                        // shown, nothing is stored on the activity and the list
                                        // stays open. getMssg must be non-null here or the
                                        // assertion throws.
                                        if (selectedTitle.getError() != null && selectedTitle.getError() != 0) {
                                            DialogHelper.getInstance().createBuilder(recargaNFCActivity)
                                                .setTitle("Aviso")
                                                .setView(buildMessageLayout(arrayOf(selectedTitle.getMssg()!!)))
                                                .setPositiveButton("Aceptar", null)
                                                .create().show()
                                            return@setOnItemClickListener
                                        }

                                        // A non-zero warning requires confirmation in a
                                        // non-cancelable dialog before the title is taken; a null
                                        // or zero warning falls through to immediate selection.
                                        if (selectedTitle.getWarning() != null && selectedTitle.getWarning() != 0) {

                                            // The message is asserted non-null, so a warning title
                                            // must carry a message.
                                            val infoList = arrayOf<String>(selectedTitle.getMssg()!!)

                                            val mainLayout = buildMessageLayout(infoList)
                                            var c: CheckBox? = null

                                            // No checkbox is added when the check text is null,
                                            // empty, or the word null after trimming,
                                            // case-insensitively; for example " NULL " adds none
                                            // and leaves Confirm always enabled.
                                            if (selectedTitle.getMssgCheck() == null || selectedTitle.getMssgCheck()!!.isEmpty()) {
                                            } else if (!selectedTitle.getMssgCheck()!!.trim { it <= ' ' }.equals("null", ignoreCase = true)) {
                                                val checkboxView: View =
                                                    View.inflate(activity, R.layout.checkbox, null)
                                                // If the inflated layout has no checkbox with this
                                                // id, c stays null and the dialog works without
                                                // gating.
                                                c = checkboxView.findViewById<CheckBox>(R.id.checkbox)
                                                if (c != null) {
                                                    c.setText(selectedTitle.getMssgCheck())
                                                    mainLayout.addView(checkboxView)
                                                }
                                            }

                                            val builder = DialogHelper.getInstance().createBuilder(recargaNFCActivity)
                                            builder.setTitle(getString(R.string.aviso))
                                                .setView(mainLayout)
                                                .setCancelable(false)
                                                .setNegativeButton("Rechazar") { dialog, _ -> dialog.dismiss() }
                                                .setPositiveButton("Confirmar") { _, _ ->
                                                    recargaNFCActivity.setSelectedTitle(selectedTitle)
                                                    recargaNFCActivity.setAlternateTitle(null)
                                                    // Top-up saves the card before retrying the write;
                                                    // the compensation path below does not call
                                                    // saveCardToDatabase.
                                                    recargaNFCActivity.saveCardToDatabase()
                                                    recargaNFCActivity.retryWriteOperation()
                                                    // Confirm closes only its own dialog, so the title
                                                    // list is dismissed explicitly as well.
                                                    dialogList.dismiss()
                                                }

                                            val warningDialog = builder.create()

                                            if (c != null) {
                                                // Confirm stays disabled until the checkbox is ticked
                                                warningDialog.setOnShowListener {
                                                    // getButton returns null until the dialog is shown,
                                                    // which is why disabling waits for the show listener
                                                    // and every call is null-checked.
                                                    if (warningDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                                                        warningDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false)
                                                    }
                                                }
                                                // Ticking enables Confirm and unticking disables it
                                                // again, so Confirm works only while the box is
                                                // checked.
                                                c.setOnCheckedChangeListener { _, isChecked ->
                                                    if (warningDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                                                        warningDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked)
                                                    }
                                                }
                                            }
                                            // Shown only after both listeners are attached, so
                                            // Confirm is disabled from the first frame when a
                                            // checkbox exists.
                                            warningDialog.show()

                                            return@setOnItemClickListener

                                        }
                                        // No error and no warning: the title is taken at once with
                                        // the same steps as the warning dialog's Confirm.
                                        recargaNFCActivity.setSelectedTitle(selectedTitle)
                                        recargaNFCActivity.setAlternateTitle(null)
                                        recargaNFCActivity.saveCardToDatabase()
                                        recargaNFCActivity.retryWriteOperation()
                                        dialogList.dismiss()
                                    }
                                    dialogList.show()
                                }
                            }
                        }
                    }

                    // === COMPENSACIÓN (btnPromotions) ===
                    if (recargaNFCActivity.getOperationData()?.ready == false && reservations != null && reservations.isNotEmpty()) {
                        // Compensation mirrors top-up but has no Android version check and sends
                        // no analytics event.
                        btnComp?.let { btn ->
                            if (actionsLayout != null) {
                                actionsLayout!!.visibility = View.VISIBLE
                                btn.visibility = View.VISIBLE
                                btn.setOnClickListener {
                                    // List rebuilt on each click from a copy of reservations,
                                    // keeping adapter positions aligned with reservation indexes.
                                    val builder = DialogHelper.getInstance().createBuilder(recargaNFCActivity)
                                    val inflater = recargaNFCActivity.getLayoutInflater()
                                    val dialogView = inflater.inflate(R.layout.dialogo_listado_items, null)
                                    builder.setView(dialogView)
                                    builder.setTitle("Título a compensar")
                                    val listView = dialogView.findViewById<ListView>(R.id.lv)
                                    listView.setAdapter(
                                        TituloCompensacionAdapter(
                                            ArrayList<ReservationInfo>(
                                                reservations
                                            ), recargaNFCActivity
                                        ))
                                    val dialogList = builder.create()

                                    // Position i indexes reservations directly, matching the order
                                    // of the adapter's copy.
                                    listView.setOnItemClickListener { _, _, i, _ ->
                                        val rInfo: ReservationInfo = reservations[i]

                                        // Same refusal rule as titles: a non-zero error shows the
                                        // message and stores nothing; here the accept label comes
                                        // from resources.
                                        if (rInfo.getError() != null && rInfo.getError() != 0) {
                                            DialogHelper.getInstance().createBuilder(recargaNFCActivity)
                                                .setTitle("Aviso")
                                                .setView(buildMessageLayout(arrayOf(rInfo.getMssg()!!)))
                                                .setPositiveButton(getString(R.string.aceptar), null)
                                                .create().show()
                                            return@setOnItemClickListener
                                        }

                                        if (rInfo.getWarning() != null && rInfo.getWarning() != 0) {
                                            val infoList: Array<String> = arrayOf<String>(rInfo.getMssg()!!)

                                            val mainLayout: LinearLayout = buildMessageLayout(infoList)
                                            var c: CheckBox? = null

                                            // Same checkbox rule as top-up: null, empty or a
                                            // trimmed case-insensitive null word means no
                                            // checkbox.
                                            if (rInfo.getMssgCheck() == null || rInfo.getMssgCheck()!!.isEmpty()) {
                                            } else if (!rInfo.getMssgCheck()!!.trim { it <= ' ' }.equals("null", ignoreCase = true)) {
                                                val checkboxView: View =
                                                    View.inflate(activity, R.layout.checkbox, null)
                                                c = checkboxView.findViewById(R.id.checkbox)
                                                if (c != null) {
                                                    c.setText(rInfo.getMssgCheck())
                                                    mainLayout.addView(checkboxView)
                                                }
                                            }

                                            val builder = DialogHelper.getInstance().createBuilder(recargaNFCActivity)
                                                .setTitle("Aviso")
                                                .setView(mainLayout)
                                                .setCancelable(false)
                                                .setNegativeButton("Rechazar") { dialog, _ -> dialog.dismiss() }
                                                .setPositiveButton("Confirmar") { _, _ ->
                                                    recargaNFCActivity.setAlternateTitle(rInfo)
                                                    // Compensation stores the reservation as the
                                                    // alternate title and clears the selected one, the
                                                    // reverse of top-up, so only one kind of choice is
                                                    // pending at a time.
                                                    recargaNFCActivity.setSelectedTitle(null)
                                                    recargaNFCActivity.retryWriteOperation()
                                                    dialogList.dismiss()
                                                }

                                            // Copied into a val so it can be smart-cast and
                                            // captured by the listeners below.
                                            val c2: CheckBox? = c
                                            val warningDialog = builder.create()

                                            // Same gating as top-up: Confirm starts disabled and
                                            // follows the checkbox state.
                                            if (c2 != null) {
                                                // Confirm stays disabled until the checkbox is ticked
                                                warningDialog.setOnShowListener {
                                                    if (warningDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                                                        warningDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false)
                                                    }
                                                }
                                                c2.setOnCheckedChangeListener { _, isChecked ->
                                                    if (warningDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                                                        warningDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked)
                                                    }
                                                }
                                            }
                                            warningDialog.show()
                                            return@setOnItemClickListener
                                        }

                                        // No error and no warning: the reservation is applied
                                        // directly with the same steps as Confirm.
                                        recargaNFCActivity.setAlternateTitle(rInfo)
                                        recargaNFCActivity.setSelectedTitle(null)
                                        recargaNFCActivity.retryWriteOperation()
                                        dialogList.dismiss()
                                    }
                                    dialogList.show()
                                }
                            }
                        }
                    }
                }
            }

            // === MENSAJE RESULTADO ===
            val mssg = statusResponse.getMssg()
            // The result dialogs run whenever meta is present, even with a null status, and only
            // after all card rows and buttons have been set up.
            val result = statusResponse.getResult()

            // Result 1 opens the dialog titled with titulo_dialogo_tarjeta_bloqueada and a
            // desbloquear button: confirming starts a new card read, cancelling starts the
            // cancel-unblock task. Any other result, including null, falls to the message checks.
            if (result != null && result == 1) {
                DialogHelper.getInstance().showConfirmDialog(
                    recargaNFCActivity,
                    getString(R.string.titulo_dialogo_tarjeta_bloqueada),
                    mssg, getString(R.string.desbloquear),
                    getString(R.string.cancelar),
                    object : DialogCallback() {
                        override fun onConfirm() {
                            recargaNFCActivity.startCardRead()
                        }

                        override fun onCancel() {
                            recargaNFCActivity.startCancelUnblockTask()
                        }
                    })
            } else {
                // With a message and a status, the message is shown over the filled screen;
                // without a status there is nothing to show, so accepting the message finishes the
                // activity.
                if (mssg != null && mssg.isNotEmpty()) {
                    if (status != null) {
                        DialogHelper.getInstance().showMessage(recargaNFCActivity, getString(R.string.aviso), mssg)
                    } else {
                        DialogHelper.getInstance().showConfirmDialog(recargaNFCActivity, getString(R.string.aviso), mssg, getString(R.string.aceptar), null, object : DialogCallback() {
                            override fun onConfirm() {
                                recargaNFCActivity.finish()
                            }
                        })
                    }
                } else {
                    // No message and no status gives the generic card error that closes the
                    // activity; with a status and no message no dialog appears.
                    if (status == null) {
                        DialogHelper.getInstance().showConfirmDialog(recargaNFCActivity, getString(R.string.titulo_error_tarjeta), getString(R.string.text_error_tarjeta), getString(R.string.aceptar), null, object : DialogCallback() {
                            override fun onConfirm() {
                                recargaNFCActivity.finish()
                            }
                        })
                    }
                }
            }
        } else {
            // Same finishing error dialog as the no-status, no-message case, used when meta is
            // missing entirely.
            DialogHelper.getInstance().showConfirmDialog(recargaNFCActivity, getString(R.string.titulo_error_tarjeta), getString(R.string.text_error_tarjeta), getString(R.string.aceptar), null, object : DialogCallback() {
                override fun onConfirm() {
                    recargaNFCActivity.finish()
                }
            })
        }
    }

    /**
     * Stacks one TextView per message vertically, converting dp paddings through density; with
     * density 2.0, the 24 dp side padding is 48 px and the 8 dp container padding 16 px. An empty
     * array yields only the padded empty container.
     */
    private fun buildMessageLayout(messages: Array<String>): LinearLayout {
        val container = LinearLayout(recargaNFCActivity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
        }

        messages.forEach { message ->
            container.addView(TextView(recargaNFCActivity).apply {
                setPadding((24 * density).toInt(), (4 * density).toInt(), (24 * density).toInt(), (4 * density).toInt())

                // API 23 added the setTextAppearance overload without a context; older releases
                // need the deprecated one that takes the activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setTextAppearance(R.style.ETMTextAppearance_SubTituloPantallaTexto)
                } else {
                    @Suppress("DEPRECATION")
                    setTextAppearance(recargaNFCActivity, R.style.ETMTextAppearance_SubTituloPantallaTexto)
                }

                text = message
            })
        }

        return container
    }

    /**
     * Collapses only the container; the buttons inside keep their own visibility, and the next
     * bindCardViews call decides what reappears.
     */
    fun hideActions() {
        actionsLayout?.visibility = View.GONE
    }

    /**
     * density is read before bindCardViews so later message layouts use it; both pending choices
     * are cleared after binding, so the screen always opens with nothing selected on the activity.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.detalle_tarjeta_emt_fragment, container, false)
        density = resources.displayMetrics.density
        bindCardViews(view)
        recargaNFCActivity.reconfigureToolBar(null, resources.getString(R.string.nfc_fragment_title_charge))
        recargaNFCActivity.setSelectedTitle(null)
        recargaNFCActivity.setAlternateTitle(null)
        return view
    }

    override fun clearViews() {
        views7.clear()
    }

    /**
     * Runs the base teardown first, then drops the cached views held by views7.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    companion object {
        val TAG: String = "SelectorOperacionNFCFragment"

        /**
         * Plain factory with no arguments; the fragment takes all its data from the host activity
         * when its view is created.
         */
        fun create2(): NfcOperationSelectorFragment {
            return NfcOperationSelectorFragment()
        }
    }
}
