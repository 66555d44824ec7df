/*
 * Shows a waiting screen while tickets are being issued and reports payment errors coming from the
 * host activity's view model. Once the activity exists, it observes the payment-error value for as
 * long as the view lives. Each non-null value is shown and then cleared through the view model.
 * Between onStart and onStop the toolbar's up navigation is turned off, and the screen lists no
 * menu ids.
 */
package es.beldevo.emt.zalvoto.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import app.ticket.databinding.ProgressDialogContainerBinding
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.zalvoto.ZalvoToActivity
import app.solriro.ZalvoToFragment
import app.zalvoto.ZalvoToViewModel

class EmissionFragment: ZalvoToFragment() {
    private var binding: ProgressDialogContainerBinding? = null

    override fun getSubtitle(): String {
        return getString(R.string.tickets_emission_toolbar)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity is ZalvoToActivity) {
            val viewModel = (activity as ZalvoToActivity).viewModel
            if (viewModel != null) {
                // The observer is only registered when the host is a ZalvoToActivity with a
                // non-null view model; otherwise this screen never reports payment errors.
                viewModel.paymentError?.observe(viewLifecycleOwner) { message -> onMessageChanged(viewModel, message) }
            }
        }
    }

    private fun onMessageChanged(viewModel: ZalvoToViewModel, message: Int?) {
        // Null values are ignored, so only a real message id is shown and then cleared.
        message?.let {
            showError(it)
            viewModel.clearPaymentError()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Reuses the progress-dialog container binding and fills its two text views with the
        // emission title and message.
        binding = DataBindingUtil.inflate(inflater, R.layout.qr_tickets_emission_fragment, container, false)
        binding?.progressDialog?.inferiorText?.text = getString(R.string.tickets_emission_title)
        binding?.progressDialog?.messageText?.text = getString(R.string.tickets_emission_message)
        setHasOptionsMenu(true)
        return binding?.root
    }

    override fun onStart() {
        super.onStart()
        (activity as BaseActivity).setHomeUpEnabled(false)
    }

    /**
     * Re-enables up navigation before super.onStop, undoing what onStart turned off.
     */
    override fun onStop() {
        (activity as BaseActivity).setHomeUpEnabled(true)
        super.onStop()
    }

    override fun getVisibleMenuIds(): IntArray {
        return IntArray(0)
    }
}
