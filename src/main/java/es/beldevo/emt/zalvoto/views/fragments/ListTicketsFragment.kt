/*
 * Shows the QR tickets of the host activity's view model and keeps the screen in step with them.
 * onActivityCreated subscribes to four view-model streams: the ticket list, error codes, emission
 * dates and connectivity. A private handler for each one updates the view switcher, the recycler
 * adapter, the options menu or the refresh button. The handlers reach the binding captured in
 * onCreateView and the menu captured in onCreateOptionsMenu through safe calls, so they skip that
 * work until those exist. Taps arrive through onClick and the options menu and are passed to the
 * host activity or the view model. A refresh disables the button until the next emission date
 * arrives.
 */
package es.beldevo.emt.zalvoto.views.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ViewSwitcher
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.TicketQrAdapter
import app.solriro.ListFragment
import app.ticket.databinding.TicketsBinding
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.zalvoto.ZalvoToActivity
import es.beldevo.emt.user.login.ui.views.LoginActivity
import app.data.model.Ticket
import base.ClickHandler
import ui.IconSpan
import app.zalvoto.ZalvoToViewModel
import java.util.Date

/**
 * Shows the QR tickets held by the view model of the host ZalvoToActivity. Clicks arrive with
 * the ticket id as a Long, which may be null.
 */
class ListTicketsFragment : ListFragment(), ClickHandler<Long> {

    /**
     * Set in onCreateView. refreshTickets and resetRefreshButton dereference it with !!, so they
     * need it to be non-null.
     */
    private var binding: TicketsBinding? = null

    /**
     * Taken from the host ZalvoToActivity in onActivityCreated. It stays null under any other
     * host, and then every viewModel?. call does nothing.
     */
    private var viewModel: ZalvoToViewModel? = null

    /**
     * Captured in onCreateOptionsMenu. Until then, changes to the add and history items are
     * skipped.
     */
    private var menu: Menu? = null

    /**
     * The first non-empty list creates the layout manager, the adapter and the decoration. Later
     * lists are passed to the existing adapter. An empty list that arrives before any adapter
     * exists leaves the recycler untouched, because the switcher then shows the empty view.
     */
    private fun updateTicketList(recyclerView: RecyclerView, tickets: List<Ticket>) {

        if (tickets.isNotEmpty()) {
            val adapter = recyclerView.adapter
            if (adapter != null) {
                (recyclerView.adapter as TicketQrAdapter).updateData(tickets)
            } else {
                recyclerView.setHasFixedSize(true)
                recyclerView.layoutManager = LinearLayoutManager(activity)
                // The adapter gets this fragment as its click handler and a Date taken once, when
                // the adapter is created.
                val cardAdapter = TicketQrAdapter(activity as BaseActivity, tickets,
                        this, Date())
                // PREVENT_WHEN_EMPTY holds back restoring the scroll position until the adapter
                // has items.
                cardAdapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
                recyclerView.adapter = cardAdapter
                // The decoration is added only on this creation branch, so it is not stacked again
                // on each update.
                recyclerView.addItemDecoration(createDecoration(activity as BaseActivity))
            }
        } else {
            recyclerView.adapter?.let {
                (it as TicketQrAdapter).updateData(tickets)
            }
        }
    }

    /**
     * Child 1 is shown for a non-empty list and child 0 for an empty one. For example, three
     * tickets while child 0 is shown calls showNext, and a later empty list calls showPrevious. A
     * call with the state already matching does nothing.
     */
    private fun switchEmptyState(viewSwitcher: ViewSwitcher, ticketsEmpty: Boolean) {
        if (!ticketsEmpty && viewSwitcher.displayedChild == 0) {
            viewSwitcher.showNext()
        }

        if (ticketsEmpty && viewSwitcher.displayedChild == 1) {
            viewSwitcher.showPrevious()
        }
    }

    /**
     * The add item is shown when tickets first appear and hidden when they run out. It reads the
     * switcher's child before switchEmptyState flips it. Once the switcher has settled, later
     * calls leave the item alone.
     */
    private fun updateAddMenuItem(viewSwitcher: ViewSwitcher, ticketsEmpty: Boolean) {
        if (!ticketsEmpty && viewSwitcher.displayedChild == 0) {
            menu?.findItem(R.id.action_add)?.let {
                it.isVisible = true
            }
        }

        if (ticketsEmpty && viewSwitcher.displayedChild == 1) {
            menu?.findItem(R.id.action_add)?.let {
                it.isVisible = false
            }
        }
    }

    /**
     * A null list is ignored. After an update, the root layout is hidden when the list is empty,
     * and the wait layout is hidden in every case.
     */
    private fun onTicketsChanged(fragment: ListTicketsFragment, tickets: List<Ticket>?) {
        tickets?.let {

            binding?.let { ticketsBinding ->
                fragment.updateAddMenuItem(ticketsBinding.viewSwitcher, tickets.isEmpty())
                // Runs after updateAddMenuItem, which needs the switcher's old child. If the two
                // were swapped, the add item would never change.
                fragment.switchEmptyState(ticketsBinding.viewSwitcher, tickets.isEmpty())
                fragment.updateTicketList(ticketsBinding.recyclerView, tickets)

                ticketsBinding.rootLayout.visibility = if (tickets.isNotEmpty())
                    View.VISIBLE else View.GONE
                ticketsBinding.waitLayout.visibility = View.GONE
            }
        }
    }

    private fun onErrorCode(fragment: ListTicketsFragment, errorCode: Int?) {
        (errorCode)?.let {
            // Code 7000 opens the session-expired dialog, but only when the host is a
            // ZalvoToActivity. Every other code goes to showError.
            if (it == 7000) {
                fragment.activity?.let { activity ->
                    if (activity is ZalvoToActivity ) {
                        // Both buttons finish the host activity. Confirm opens LoginActivity
                        // first, and cancel only closes.
                        DialogHelper.getInstance().showConfirmDialog(
                            activity,
                            fragment.getString(R.string.dialog_session_expired_title),
                            fragment.getString(R.string.dialog_session_expired_message),
                            fragment.getString(R.string.dialog_session_expired_identify),
                            fragment.getString(R.string.dialog_session_expired_continue),
                            object : DialogCallback() {
                                override fun onConfirm() {
                                    fragment.startActivity(Intent(activity, LoginActivity::class.java))
                                    activity.finish()
                                }

                                override fun onCancel() {
                                    activity.finish()
                                }

                            }
                        )
                    }
                }

            } else {
                fragment.showError(it)
            }
            // Runs for every non-null code, after either the dialog or showError.
            fragment.viewModel?.clearTicketsError()
        }
    }

    /**
     * Stores the new last-update time in the binding. The refresh button is reset 1000 ms later,
     * so the refresh animation lasts at least one second after the date arrives.
     */
    private fun onDateChanged(fragment: ListTicketsFragment, date: Date?) {
        fragment.binding?.setLastUpdate(date)
        Handler().postDelayed({ fragment.resetRefreshButton(fragment) }, 1000L)
    }

    // Detiene la animación de recarga y vuelve a habilitar el botón
    private fun resetRefreshButton(fragment: ListTicketsFragment) {
        // The animation is stopped only when the host is a ZalvoToActivity. The button is
        // re-enabled in every case.
        val activity = fragment.activity as? ZalvoToActivity
        activity?.let {
            it.stopAnimationRefresh(fragment.binding!!.refreshButton)
        }
        fragment.binding?.refreshButton?.isEnabled = true
    }

    /**
     * Only true shows the history item. False or null leaves it as it is, so this method never
     * hides the item.
     */
    private fun updateHistoryMenuItem(fragment: ListTicketsFragment, isConnected: Boolean?) {
        isConnected?.let {
            if (isConnected) {
                fragment.menu?.findItem(R.id.action_history)?.let {
                    it.isVisible = true
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity is ZalvoToActivity) {

            viewModel = (activity as ZalvoToActivity).viewModel

            // The observers are tied to the view's lifecycle, so they go away with the view and
            // are added again when it is recreated. If the host is not a ZalvoToActivity,
            // nothing is observed.
            viewModel?.tickets?.observe(viewLifecycleOwner, Observer { tickets ->
                onTicketsChanged(this, tickets)
            })

            viewModel?.ticketsError?.observe(viewLifecycleOwner, Observer { errorCode ->
                onErrorCode(this, errorCode)
            })

            viewModel?.emissionDates?.observe(viewLifecycleOwner, Observer { date ->
                onDateChanged(this, date)
            })

            viewModel?.connected?.observe(viewLifecycleOwner, Observer { connected ->
                updateHistoryMenuItem(this, connected)
            })
        }
    }

    /**
     * An identified host gets history and add, an unidentified host gets only add, and any other
     * host gets no items.
     */
    override fun getVisibleMenuIds(): IntArray {
        val ticketsActivity = activity as? ZalvoToActivity
        return if (ticketsActivity == null) {
            intArrayOf()
        } else if (ticketsActivity.isIdentified) {
            intArrayOf(R.id.action_history, R.id.action_add)
        } else {
            intArrayOf(R.id.action_add)
        }
    }

    /**
     * The empty-state button label gets a leading space, and a cart icon span is then laid over
     * that first character.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        binding = DataBindingUtil.inflate(inflater, R.layout.qr_tickets_list_fragment,
                container, false)
        binding?.setListener(this)

        var strSort = getString(R.string.tickets_list_empty_button)
        val textIcon = " $strSort"
        val spanableStr = SpannableString.valueOf(textIcon)
        activity?.let { activity ->
            val iconSpan = IconSpan(activity,
                    R.drawable.ic_shopping_cart, 2)
            // The span covers [0, 1), which is the placeholder space added in front of the label.
            spanableStr.setSpan(iconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            binding?.sortButton?.text = spanableStr
        }

        // This is needed for onCreateOptionsMenu to be called, which is where the menu reference
        // is captured.
        setHasOptionsMenu(true)

        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    /**
     * History opens the payments screen, and add goes through the host's identification check.
     * Returning true marks the item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_history -> {
                (activity as ZalvoToActivity).navigateToPayments()
                return true
            }
            R.id.action_add -> {
                (activity as ZalvoToActivity).checkIdentification()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Acts only when both the view model and its tickets source are non-null. The button is
     * disabled so repeated taps do not start more reloads. resetRefreshButton enables it again
     * after the next emission date.
     */
    fun refreshTickets() {
        viewModel?.let {
            if (it.tickets != null) {
                val act = activity as ZalvoToActivity
                act.startAnimationRefresh(binding!!.refreshButton)
                binding?.refreshButton?.isEnabled = false
                it.reloadTickets()
            }
        }
    }

    /**
     * data is the ticket id. The item and delete branches do nothing when it is null.
     */
    override fun onClick(view: View, data: Long?) {
        when (view.id) {
            R.id.itemList -> {
                data?.let {
                    (activity as ZalvoToActivity).navigateToDetail(it)
                }
            }
            R.id.bNewTicket -> {
                (activity as ZalvoToActivity).checkIdentification()
            }
            R.id.bDelete -> {
                data?.let {

                    DialogHelper.getInstance().showAlert(activity as BaseActivity,
                            getString(R.string.aviso),
                            getString(R.string.tickets_list_item_ticket_delete_confirmation),
                            getString(R.string.tickets_list_item_ticket_dialog_delete_btn),
                            getString(R.string.no),
                            object : DialogCallback() {

                                // The delete runs only on confirm, using the id captured when the
                                // dialog opened.
                                override fun onConfirm() {
                                    (activity as ZalvoToActivity).viewModel?.deleteTicket(it)
                                }

                            },
                            getString(R.string.tickets_list_item_ticket_dialog_delete_btn_action),
                            getString(R.string.tickets_list_item_ticket_dialog_no_btn_action))
                }

            }
            R.id.ibRecargar -> {
                refreshTickets()
            }
            R.id.ibInfo -> {
                DialogHelper.getInstance().showMessage(activity,
                        getString(R.string.info), getString(R.string.tickets_info_num_trips))
            }
            R.id.ibMasOpciones -> {
                showSortOptions()
            }
        }
    }

    /**
     * The position follows the order of the array in showSortOptions: 0 sorts by emission date, 1
     * by expiration date and 2 by remaining trips. Any other position is ignored.
     */
    private fun onSortOptionSelected(fragment: ListTicketsFragment, parent: AdapterView<*>?, view: View?,
                                     position: Int, id: Long) {
        when(position) {
            0 -> fragment.viewModel?.loadTicketsByEmissionDate()
            1 -> fragment.viewModel?.loadTicketsByExpirationDate()
            2 -> fragment.viewModel?.loadTicketsByTrips()
        }
    }

    /**
     * The order of the labels here must match the positions handled in onSortOptionSelected.
     */
    private fun showSortOptions() {
        // OPCIONES DE ORDEN
        DialogHelper.getInstance().createBottomSheetList(
                activity as ZalvoToActivity,
                getString(R.string.tickets_list_sort_title),
                arrayOf(
                        getString(R.string.tickets_list_sort_by_purchase_date),
                        getString(R.string.tickets_list_sort_by_expiration_date),
                        getString(R.string.tickets_list_sort_by_remaining_tripos)
                ),
                null,
                { parent, view, position, id -> onSortOptionSelected(this, parent, view, position, id) }
        ).show()
    }
}
