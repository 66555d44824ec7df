/*
 * Shows one ticket's details and its QR code, and lets the user edit the ticket's alias, share it
 * by email and refresh it. onCreateView inflates the binding and hands it this fragment as click
 * handler, then onActivityCreated takes the activity's ZalvoToViewModel and observes its ticket,
 * error, date and share-result data. Each ticket emission fills the binding and the cached number
 * and alias, and the first one also starts a refresh. The refresh button stays disabled until a
 * date emission stops the animation one second later.
 */
package es.beldevo.emt.zalvoto.views.fragments

import android.os.Bundle
import android.os.Handler
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer

import app.core.TransitUtils
import app.data.model.Ticket
import app.dialogs.DialogHelper
import app.dialogs.PromptCallback
import app.ticket.TravelPass
import app.ticket.databinding.TicketDetailBinding
import app.zalvoto.ZalvoToViewModel
import app.solriro.ZalvoToFragment
import viewmodel.StateHolder

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder

import es.beldevo.emt.R
import es.beldevo.emt.zalvoto.ZalvoToActivity

import base.ClickHandler

import java.util.Date

/**
 * Shows one ticket's details and QR code from the activity's ZalvoToViewModel, and handles
 * layout clicks through ClickHandler.
 */
class DetailTicketFragment :
    ZalvoToFragment(), ClickHandler<Long?> {

    private var binding: TicketDetailBinding? = null
    private var viewModel: ZalvoToViewModel? = null
    /**
     * Cached by onTicketChanged from the latest ticket; the alias prompt reads both, and stays
     * without an alias or target until a ticket arrives.
     */
    private var ticketNumber: Long? = null
    private var ticketAlias: String? = null
    /**
     * Makes only the first non-null ticket start an automatic refresh.
     */
    private var firstLoad = true

    private val emailValidator: (String) -> Boolean = { Patterns.EMAIL_ADDRESS.matcher(it).matches() }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Read once here; the ticket observer keeps this value, so a later change to isIdentified
        // is not seen until the fragment is recreated.
        var identified = false
        (activity as? ZalvoToActivity)?.let {
            this.viewModel = it.viewModel
            identified = it.isIdentified
        }

        // With no tickets loaded the fragment asks to navigate up, but the observers below are
        // still registered.
        viewModel?.tickets?.value ?: run {
            (activity as? ZalvoToActivity)?.navigateUp()
        }

        // Tied to viewLifecycleOwner so the observers stop when the view is destroyed and are not
        // registered twice on recreation.
        viewModel?.ticket?.observe(viewLifecycleOwner, Observer { this.onTicketChanged(identified, it) })
        viewModel?.ticketError?.observe(viewLifecycleOwner, Observer{onTripsChanged(it)})
        viewModel?.expirationDates?.observe(viewLifecycleOwner, Observer{onEmissionDateChanged(it)})
        viewModel?.shareResult?.observe(viewLifecycleOwner, Observer{onShareStateChanged(it)})

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val binding = DataBindingUtil
            .inflate<TicketDetailBinding>(inflater, R.layout.qr_tickets_detail_fragment, container, false)

        // The layout's viewModel variable receives this fragment, so layout clicks reach onClick.
        binding?.apply{
            setViewModel(this@DetailTicketFragment)
        }
        this.binding = binding
        // Without this the fragment's onOptionsItemSelected would not be called for the edit-alias
        // item.
        setHasOptionsMenu(true)

        return binding?.root
    }

    override fun getVisibleMenuIds(): IntArray {
        return intArrayOf(R.id.action_edit_alias, R.id.action_home)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_edit_alias) {
            DialogHelper.getInstance().showPromptWithText(
                activity as ZalvoToActivity,
                getString(R.string.promt_dialog_alias_title),
                getString(R.string.tickets_detail_item_edit_alias_message),
                getString(R.string.promt_dialog_alias_hint_value),
                1,
                ticketAlias,
                30,
                false,
                object : PromptCallback {
                    override fun onConfirm(value: String) {
                        // Blank input clears the alias: "   " becomes null, while " Bus " is sent
                        // untrimmed.
                        var text: String? = value
                        if (value.trim().isEmpty()) {
                            text = null
                        }
                        ticketNumber?.let {
                            (activity as ZalvoToActivity)
                                .viewModel?.updateAlias(text, it)
                        }
                    }

                    override fun onCancel() {}
                }
            )
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun refreshTickets() {
        // Checks the LiveData holder, not its value, so it passes whenever the view model exists;
        // the button is re-enabled only by stopRefreshAnimation.
        if (this.viewModel?.ticket != null) {
            (activity as ZalvoToActivity).startAnimationRefresh(binding!!.refreshButton)
            binding?.refreshButton?.isEnabled = false

            this.viewModel?.refreshTicket()
        }
    }

    override fun onClick(v: View, value: Long?) {
        when (v.id) {
            R.id.ibInfo -> activity?.let {
                DialogHelper.getInstance().showMessage(
                    it, getString(R.string.info), getString(R.string.tickets_info_num_trips)
                )
            }
            R.id.ibRecargar -> this.refreshTickets()
            R.id.btnShareTicket -> {
                activity?.let {
                    // The value typed here reaches shareTicket only after emailValidator accepts
                    // it; the result comes back through shareResult.
                    DialogHelper.getInstance().showEditablePrompt(
                        it,
                        getString(R.string.tickets_detail_item_shared_prompt_title),
                        getString(R.string.tickets_detail_item_shared_prompt_message),
                        getString(R.string.tickets_detail_item_shared_prompt_hint),
                        208,
                        null,
                        256,
                        true,
                        getString(R.string.alert_btn_ok),
                        getString(R.string.cancelar),
                        object: PromptCallback {
                            override fun onConfirm (value: String) {
                                viewModel?.shareTicket(value)
                            }

                            override fun onCancel () {}
                        },
                        emailValidator
                    ) }
            }
        }
    }

    private fun showQrCode(token: String?) {
        // Without a token, or on a WriterException, the image view keeps whatever it showed before.
        if (token.isNullOrEmpty()) return
        try {
            // Width is the screen width less 64 dp, e.g. 360 dp gives 296; the matrix is encoded
            // at 296 pixels and the view is sized to dpToPx(296), so the bitmap is scaled to fill
            // it.
            val width = (resources.configuration.screenWidthDp - 64)
            val widthPixels = TransitUtils.dpToPx(width)

            val hintMap = LinkedHashMap<EncodeHintType, Any?>()
            // A margin of 0 drops the quiet zone around the code, so the QR fills the whole image.
            hintMap[EncodeHintType.MARGIN] = 0

            val multiFormatWriter = MultiFormatWriter()

            val bitMatrix =
                multiFormatWriter.encode(
                    token,
                    BarcodeFormat.QR_CODE,
                    width,
                    width,
                    hintMap
                )
            val barCodeEncoder = BarcodeEncoder()
            val bitmap = barCodeEncoder.createBitmap(bitMatrix)

            binding?.let {
                it.qrImage.layoutParams.height = widthPixels
                it.qrImage.layoutParams.width = widthPixels
                it.qrImage.setImageBitmap(bitmap)
            }

        } catch (e: WriterException) {
            // Si no se puede generar, no se muestra el código QR
        }
    }

    /**
     * Indica el nuevo formateo de fecha para la vista de lectura.
     */
    private fun onEmissionDateChanged(date: Date?) {
        // Date emissions also end a refresh: the animation stops and the button is re-enabled 1000
        // ms later on the current thread's looper.
        binding?.setDate(date)
        Handler().postDelayed(
            { stopRefreshAnimation() }, 1000
        )
    }

    private fun stopRefreshAnimation() {
        (activity as? ZalvoToActivity)?.stopAnimationRefresh(binding!!.refreshButton)
        binding?.refreshButton?.isEnabled = true
    }

    private fun onTicketChanged(
        identified: Boolean,
        ticket: Ticket?
    ) {
        // A null ticket changes nothing on screen.
        if (ticket != null) {
            this.ticketNumber = ticket.id
            this.ticketAlias = ticket.barcode
            var expirationAccepted = false
            var acceptanceAlias = ""

            if (identified) {
                // Marked accepted only for identified users with a refundable ticket that has a
                // channel, no notes, status above 0 and an expiration after now.
                expirationAccepted = (ticket.refundable == true && !ticket.channel.isNullOrEmpty() &&
                        ticket.notes.isNullOrEmpty() && ticket.status > 0 &&
                        ticket.expirationDate.after(Date()))

                // The first matching case wins; refundable true with notes gives shared-with,
                // false with channel "x" gives shared-by "x", false without channel gives plain
                // shared, and null refundable leaves the text empty.
                when {
                    (ticket.refundable == true && !ticket.notes.isNullOrEmpty()) -> {
                        acceptanceAlias = getString(R.string.tickets_detail_item_shared_with_a_user, ticket.notes!!)
                    }
                    (ticket.refundable == false && !ticket.channel.isNullOrEmpty()) -> {
                        acceptanceAlias = getString(R.string.tickets_detail_item_shared_by_a_user, ticket.channel!!)
                    }
                    (ticket.refundable == false && ticket.channel.isNullOrEmpty()) -> {
                        acceptanceAlias = getString(R.string.tickets_detail_item_shared)
                    }
                }

            }

            binding?.setItemModel(
                TravelPass(
                    ticket.id,
                    ticket.titleName,
                    ticket.barcode,
                    ticket.emissionDate,
                    ticket.expirationDate,
                    ticket.status.toString(),
                    expirationAccepted,
                    acceptanceAlias
                ))

            showQrCode(ticket.emissionToken)
            // Subtitle uses the alias (the ticket's barcode) if non-empty, else titleName; when
            // both are empty the previous subtitle stays.
            listOf(ticketAlias, ticket.titleName).firstOrNull{!it.isNullOrEmpty()}?.let { setSubtitle(it) }

            // Only the first ticket emission triggers a refresh, so the refreshed ticket's own
            // emission does not start another one.
            if (firstLoad) {
                firstLoad = false
                refreshTickets()
            }
        }
    }

    private fun onTripsChanged(it: Int?) {
        // Clearing after showing keeps LiveData from showing the same error again when it
        // redelivers its last value to a new observer.
        it?.let {
            this.showError(it)
            this.viewModel?.clearTicketError()
        }
    }

    private fun onShareStateChanged(stateHolder: StateHolder<Void>?) {
        if (stateHolder != null) {
            // The load state is read from the holder's viewModel property.
            when(stateHolder.viewModel) {
                StateHolder.LoadState.READY -> (activity as? ZalvoToActivity)?.let{
                    it.dismissDialog()
                    DialogHelper.getInstance().showMessage(it,
                        getString(R.string.tickets_detail_item_shared_result_title),
                        getString(R.string.tickets_detail_item_shared_result_message))
                }
                StateHolder.LoadState.LOADING -> (activity as? ZalvoToActivity)?.showDialog()
                StateHolder.LoadState.ERROR -> {
                    (activity as? ZalvoToActivity)?.dismissDialog()
                    val code = stateHolder.code
                    // An error without a code is shown as code 1000.
                    code?.let{showError(it, false)} ?: run {showError(1000, false)}
                }
                else -> {}
            }
            // Cleared after every non-null state, including LOADING, so each state is handled
            // once.
            viewModel?.clearShareResult()
        }

    }
}
