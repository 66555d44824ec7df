/*
 * Final screen after a password change, with two exits that both finish the hosting recovery
 * activity. Closing returns to MainActivity when nothing lies beneath the activity, and the next
 * action opens LoginActivity. Both work only when the host is a RecoveryPasswordActivity; with any
 * other host a click does nothing.
 */
package es.beldevo.emt.user.password.ui.views.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ticket.databinding.StepBaseBinding
import es.beldevo.emt.R
import es.beldevo.emt.activities.MainActivity
import es.beldevo.emt.user.login.ui.views.LoginActivity
import es.beldevo.emt.user.password.ui.views.RecoveryPasswordActivity
import base.BaseFragment
import base.ClickHandler

class ChangePasswordConfirmedFragment: BaseFragment(), ClickHandler<Any> {

    companion object {
        private val TAG: String = ChangePasswordConfirmedFragment::class.java.simpleName
    }

    private var binding: StepBaseBinding ?= null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        binding = StepBaseBinding.inflate(inflater, container, false)
        binding?.setClickHandler(this)

        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(view: View, item: Any?) {
        when (view.id){
            R.id.btnCrossClose -> closeAndOpenMain()
            R.id.btnNextAction -> navigateToLogin()
        }
    }

    private fun closeAndOpenMain(){
        // MainActivity is started only when this activity is the task root, because otherwise
        // finishing already reveals the screen beneath it. CLEAR_TOP clears any activities above
        // an existing MainActivity in the task.
        val loginActivity = activity as? RecoveryPasswordActivity
        loginActivity?.apply {
            if (isTaskRoot) {
                val intent = Intent(this@apply, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
            finish()
        }
    }

    private fun navigateToLogin(){
        val passwordActivity = activity as? RecoveryPasswordActivity
        passwordActivity?.apply {
            // The login screen is launched before the activity finishes, so it takes the place of
            // the recovery flow.
            this@ChangePasswordConfirmedFragment.startActivity(Intent(this@apply, LoginActivity::class.java))
            finish()
        }
    }
}
