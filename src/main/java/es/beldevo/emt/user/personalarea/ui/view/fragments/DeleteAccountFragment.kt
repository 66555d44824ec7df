/*
 * Shows a delete-account confirmation screen and hands the deletion to PersonalAreaActivity when
 * the confirm button is pressed. Its message text starts empty and is replaced each time the
 * session data LiveData from the activity's view model emits.
 */
package es.beldevo.emt.user.personalarea.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ticket.databinding.DeleteAccountBinding
import es.beldevo.emt.R
import es.beldevo.emt.user.personalarea.ui.view.PersonalAreaActivity
import base.BaseFragment
import base.ClickHandler

class DeleteAccountFragment : BaseFragment(), ClickHandler<Void> {

    /* ********************************************
    *             BINDING ATTRIBUTES
    ******************************************** */

    private var binding: DeleteAccountBinding? = null

    /* ********************************************
    *               LIFECYCLE METHODS
    ******************************************** */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DeleteAccountBinding.inflate(inflater, container, false)
        binding?.clickHandler = this
        // The message stays empty until the observer below delivers a value.
        binding?.message = ""
        // This hard cast throws if the fragment is hosted by another activity, unlike the soft
        // cast in onClick.
        val personalAreaActivity = activity as PersonalAreaActivity
        personalAreaActivity.setToolbarTitle(personalAreaActivity.getString(R.string.sub_title_toolbar_delete_account))

        // If the activity has no view model, no observer is attached and the message stays empty.
        val vm = personalAreaActivity.viewModel
        // The observer is tied to this fragment's view, so it is removed when the view
        // is destroyed.
        vm?.getSessionData()?.observe(viewLifecycleOwner) { message ->
            binding?.message = message
        }

        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Any later write from the observer goes through a safe call and becomes a no-op.
        binding = null
    }

    /* ********************************************
   *                 ClickHandler
   ******************************************** */

    override fun onClick(view: View, item: Void?) {
        when (view.id) {
            // Only the confirm button is handled; other ids fall through with no effect.
            R.id.btnConfirmar -> {
                (activity as? PersonalAreaActivity)?.deleteAccount()
            }
        }
    }

    /* ********************************************
   *                   COMPANION
   ******************************************** */

    companion object {
        private val TAG = DeleteAccountFragment::class.java.simpleName
    }
}
