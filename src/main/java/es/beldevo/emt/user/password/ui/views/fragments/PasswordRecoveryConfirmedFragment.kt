/*
 * Shown once recovery has started, this screen lets the user continue to the change-password step
 * through the host activity or close the flow. Closing always starts MainActivity with CLEAR_TOP
 * and then finishes the host, whatever the task stack holds. The screen shown after a password
 * change checks for task root first.
 */
package es.beldevo.emt.user.password.ui.views.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import databinding.PasswordRecoveryConfirmedBinding
import es.beldevo.emt.R
import es.beldevo.emt.activities.MainActivity
import es.beldevo.emt.user.password.ui.views.RecoveryPasswordActivity
import base.BaseFragment
import base.ClickHandler

class PasswordRecoveryConfirmedFragment: BaseFragment(), ClickHandler<Any> {

    companion object {
        private val TAG: String = PasswordRecoveryConfirmedFragment::class.java.simpleName
    }

    private var binding: PasswordRecoveryConfirmedBinding ?= null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        binding = PasswordRecoveryConfirmedBinding.inflate(inflater, container, false)
        binding?.setClickHandler(this)

        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(view: View, item: Any?) {
        when (view.id){
            R.id.btnCrossClose -> closeAndOpenMain()
            R.id.btnNextAction -> {
                // The safe cast makes the button a no-op when the host is not
                // RecoveryPasswordActivity. Navigation also needs that activity's controller to
                // exist.
                val passwordActivity = activity as? RecoveryPasswordActivity
                passwordActivity?.navigateToChangePassword()
            }
        }
    }

    private fun closeAndOpenMain(){
        activity?.apply {
            val intent = Intent(this@apply, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }
    }

}
