/*
 * Shows the payment history of the host activity's view model. onActivityCreated subscribes to the
 * payments list and to payment error codes. Each list switches the view between its empty and list
 * states and fills or updates a PaymentsAdapter. Each error code goes to showError and is then
 * cleared in the view model. The binding lives from onCreateView to onDestroyView, and the
 * handlers skip their view work while it is null.
 */
package es.beldevo.emt.zalvoto.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewSwitcher
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.PaymentsAdapter
import app.solriro.ListFragment
import app.ticket.databinding.TicketsListBinding
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.zalvoto.ZalvoToActivity
import app.data.model.PaymentQR
import app.zalvoto.ZalvoToViewModel

/**
 * Shows the payment history from the view model of the host ZalvoToActivity. The list items take
 * no clicks.
 */
class PaymentListFragment : ListFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView. It is read only through safe calls.
     */
    private var binding: TicketsListBinding? = null

    /**
     * A null list is ignored. The wait layout is hidden after the first non-null list, empty or
     * not.
     */
    private fun onPaymentsChanged(fragment: PaymentListFragment, payments: List<PaymentQR>?) {
        payments?.let {
            binding?.let { ticketsBinding ->
                fragment.switchEmptyState(ticketsBinding.viewSwitcher, payments.isEmpty())
                fragment.updatePaymentList(ticketsBinding.recyclerView, payments)
                ticketsBinding.waitLayout.visibility = View.GONE
            }
        }
    }

    /**
     * The observer passes in the view model so the error can be cleared once it has been shown.
     */
    private fun onPaymentError(fragment: PaymentListFragment, viewModel: ZalvoToViewModel, errorCode: Int?) {
        (errorCode)?.let {
            fragment.showError(errorCode)
            viewModel.clearPaymentsError()
        }
    }

    /**
     * The first non-empty list builds the layout manager and the adapter, and later lists update
     * that adapter. An empty list that arrives before any adapter exists leaves the recycler
     * unchanged.
     */
    private fun updatePaymentList(recyclerView: RecyclerView, payments: List<PaymentQR>) {

        if (payments.isNotEmpty()) {
            recyclerView.adapter?.let {
                (it as PaymentsAdapter).updateData(payments)
            } ?: let {
                recyclerView.setHasFixedSize(true)
                recyclerView.layoutManager = LinearLayoutManager(activity)
                recyclerView.adapter = PaymentsAdapter(activity as BaseActivity, payments)
            }
        } else {
            recyclerView.adapter?.let {
                (it as PaymentsAdapter).updateData(payments)
            }
        }
    }

    /**
     * Child 1 holds the list and child 0 the empty view. For example, an empty list while child 1
     * is shown calls showPrevious.
     */
    private fun switchEmptyState(viewSwitcher: ViewSwitcher, ticketsEmpty: Boolean) {

        if (!ticketsEmpty && viewSwitcher.displayedChild == 0) {
            viewSwitcher.showNext()
        }

        if (ticketsEmpty && viewSwitcher.displayedChild == 1) {
            viewSwitcher.showPrevious()
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity is ZalvoToActivity) {

            val ticketsViewModel = (activity as ZalvoToActivity).viewModel

            // These observers follow the view's lifecycle. If the host is not a ZalvoToActivity,
            // nothing is observed.
            ticketsViewModel?.payments?.observe(viewLifecycleOwner, Observer { payments ->
                onPaymentsChanged(this, payments)
            })
            // let gives the error observer a non-null view model to hand to onPaymentError.
            ticketsViewModel?.let { viewModel ->
                viewModel.paymentsError?.observe(viewLifecycleOwner, Observer { error ->
                    onPaymentError(this, viewModel, error)
                })
            }


        }
    }

    override fun getSubtitle(): String {
        return getString(R.string.tickets_payment_list_title)
    }

    /**
     * Only the home action is shown on this screen.
     */
    override fun getVisibleMenuIds(): IntArray {
        return intArrayOf(R.id.action_home)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        binding = DataBindingUtil.inflate(inflater, R.layout.qr_tickets_list_payments_fragment,
                container, false)

        setHasOptionsMenu(true)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
