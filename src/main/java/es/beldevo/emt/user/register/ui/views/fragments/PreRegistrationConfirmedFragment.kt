/*
 * Shows the confirmation screen after pre-registration, with two ways out of the registration
 * flow. The close button opens MainActivity and the next button opens LoginActivity. Both paths
 * then finish RegisterActivity, and each one acts only when the host activity is a
 * RegisterActivity.
 */
package es.beldevo.emt.user.register.ui.views.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import base.BaseFragment
import base.ClickHandler
import app.ticket.databinding.RegisterStep02FragmentBinding
import es.beldevo.emt.R
import es.beldevo.emt.activities.MainActivity
import es.beldevo.emt.user.login.ui.views.LoginActivity
import es.beldevo.emt.user.register.ui.views.RegisterActivity

class PreRegistrationConfirmedFragment : BaseFragment(), ClickHandler<Any> {

    private var binding: RegisterStep02FragmentBinding? = null

    companion object {
        private val TAG = PreRegistrationConfirmedFragment::class.java.simpleName
    }

    //region Click actions

    override fun onClick(view: View, data: Any?) {

        when (view.id) {
            R.id.btnCrossClose -> navigateToMain()

            R.id.btnNextAction -> navigateToLogin()
        }

    }

    private fun navigateToMain() {
        (activity as? RegisterActivity)?.also { activity ->
            activity.startActivity(Intent(activity, MainActivity::class.java).apply {
                // With CLEAR_TOP, if MainActivity is already in the task, the activities above it
                // are removed.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            })
            // Finishing removes RegisterActivity, so back does not return to the registration
            // flow.
            activity.finish()
        }
    }

    private fun navigateToLogin() {
        (activity as? RegisterActivity)?.also { activity ->
            startActivity(Intent(activity, LoginActivity::class.java))
            // Login opens on top, and registration is closed so back from login skips it.
            activity.finish()
        }
    }

    //endregion

    //region Class behaviour

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = RegisterStep02FragmentBinding.inflate(inflater, container, false)

        binding?.setViewModel(this)

        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    //endregion
}
