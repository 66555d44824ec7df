/*
 * Lists the fares that can be bought and starts a purchase through the host activity's view model
 * when one is tapped. If the user has not chosen to skip confirmation, the purchase waits for a
 * confirmation dialog. That dialog's checkbox stores the "never ask again" choice in
 * PreferencesStore. Once the activity exists, the fragment observes three view-model values:
 * available items, availability errors and purchase errors. A non-empty item list fills the
 * recycler view. An empty list shows a notice and navigates back. Each non-null error is shown and
 * then cleared through the view model.
 */
package es.beldevo.emt.zalvoto.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import app.core.PreferencesStore
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.ticket.FareItem
import app.data.model.TicketDetail
import app.ticket.databinding.RecyclerFragmentBinding
import app.zalvoto.ZalvoToViewModel
import app.solriro.ListFragment
import adapters.AvailableItemsAdapter
import base.ClickHandler
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.zalvoto.ZalvoToActivity

class ListAvailablesFragment: ListFragment(), ClickHandler<FareItem> {
    private var binding: RecyclerFragmentBinding? = null

    override fun getSubtitle(): String {
        return getString(R.string.tickets_availables_list_title)
    }

    /**
     * Only taps on the item row with non-null fare data do anything; taps on any other view id are
     * ignored.
     */
    override fun onClick(view: View, data: FareItem?) {
        when(view.id) {
            R.id.itemList -> {
                // Both paths, with or without the dialog, pass the same fare number, quantity and
                // price to startShopping; nothing happens if the view model is null.
                data?.let {
                    // Asks for confirmation unless the user chose not to be asked again
                    if (!PreferencesStore.getInstance(activity).isTicketQrConfirmationNeverAskAgain) {
                        DialogHelper.getInstance().showAlertWithCheckbox(
                            activity as BaseActivity,
                            "Billetes QR",
                            getString(R.string.tickets_confirmation_start_purchase),
                            getString(R.string.aceptar),
                            getString(R.string.cancelar),
                            object : DialogCallback() {
                                override fun onConfirm() {
                                    (activity as ZalvoToActivity).viewModel?.startShopping(data.getNumber(), data.getQuantity(), data.getPrice())
                                }

                                // Cancelling leaves the list open and starts nothing.
                                override fun onCancel() {}
                            },
                            getString(R.string.continuar),
                            null,
                            true,
                            object : ClickHandler<Boolean> {
                                // Inside this handler, data is the checkbox's Boolean and shadows
                                // the tapped fare; a null value leaves the stored preference
                                // unchanged.
                                override fun onClick(view: View, data: Boolean?) {
                                    data?. let {
                                        PreferencesStore.getInstance(activity).setTicketQrConfirmationNeverAskAgain(data)
                                    }
                                }
                            }
                        )
                    } else {
                        (activity as ZalvoToActivity).viewModel?.startShopping(data.getNumber(), data.getQuantity(), data.getPrice())
                    }
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity is ZalvoToActivity) {
            val viewModel = (activity as ZalvoToActivity).viewModel
            // The items observer is bound to the view lifecycle, so it stops once the view is
            // destroyed and is added again with the next view.
            viewModel?.availables?.observe(viewLifecycleOwner, ::onTicketsChanged)
            if (viewModel != null) {
                viewModel.availablesError?.observe(viewLifecycleOwner) { message -> onStatusChanged(viewModel, message) }
                // The purchase-error value is passed to showError in the same way as the
                // availability message.
                viewModel.purchaseError?.observe(viewLifecycleOwner) { counter -> onCounterChanged(viewModel, counter) }
            }
        }
    }

    override fun getVisibleMenuIds(): IntArray {
        // Only the home action is listed for this screen.
        return intArrayOf(R.id.action_home)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = DataBindingUtil.inflate(inflater, R.layout.qr_tickets_list_availables_fragment, container, false)

        setHasOptionsMenu(true)
        return binding?.root
    }

    /**
     * A null list is ignored entirely; only a non-null list either fills the view or triggers the
     * empty notice.
     */
    private fun onTicketsChanged(items: List<TicketDetail>?) {
        items?.let {
            if (it.isNotEmpty()) {
                binding?.recyclerView?.let { recyclerView ->
                    recyclerView.setHasFixedSize(true)
                    recyclerView.layoutManager =
                        LinearLayoutManager(activity)
                    // Each update builds a new adapter over the latest list, replacing the
                    // previous one.
                    recyclerView.adapter =
                        AvailableItemsAdapter(activity as BaseActivity, items, this)
                    // The decoration is added only when none exists yet. For example, on a second
                    // update with three items the count is already 1, so the dividers do not
                    // stack.
                    if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(createDecoration(activity as BaseActivity))
                }
            } else {
                // With an empty list there is nothing to choose, so confirming the notice
                // navigates up out of this screen.
                DialogHelper.getInstance().showConfirmDialog(activity,
                    getString(R.string.aviso),
                    getString(R.string.tickets_availables_list_empty),
                    getString(R.string.aceptar),
                    null,
                    object : DialogCallback() {
                        override fun onConfirm() {
                            (activity as ZalvoToActivity).navigateUp()
                        }
                    }
                )
            }
        }
    }

    /**
     * Shows the availability error and then asks the view model to clear it; null values are
     * skipped.
     */
    private fun onStatusChanged(viewModel: ZalvoToViewModel, message: Int?) {
        message?.let {
            showError(it)
            viewModel.clearAvailablesError()
        }
    }

    /**
     * Same as above for purchase errors: shows the value and then clears it through
     * clearPurchaseError.
     */
    private fun onCounterChanged(viewModel: ZalvoToViewModel, counter: Int?) {
        counter?.let {
            showError(it)
            viewModel.clearPurchaseError()
        }
    }
}
