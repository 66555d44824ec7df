/*
 * Hosts the password recovery flow: it finds the navigation host, obtains DefaultPasswordViewModel
 * and turns its recovery and new-password statuses into a progress dialog, an error alert or a
 * move to the next destination. Fragments reach back into it through navigateToChangePassword,
 * navigateBackOrFinish and the public viewModel field, so observeViewModel must have run in
 * onCreate before they read viewModel. Back handling depends on the current navigation
 * destination.
 */
package es.beldevo.emt.user.password.ui.views

import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import app.ticket.databinding.NavigationBinding
import app.viewmodel.DefaultPasswordViewModel
import app.ui.navigateToAction
import viewmodel.StateHolder
import es.beldevo.emt.R
import es.beldevo.emt.user.common.AbstractUserActivity

class RecoveryPasswordActivity : AbstractUserActivity() {

    private var binding: NavigationBinding? = null
    private var navController: NavController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.recover_password_activity)
        // If the layout lacks this host fragment, navController stays null, every navigate helper
        // silently does nothing and back presses fall through to the default handling.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment?
        navController = navHostFragment?.navController
        observeViewModel()
    }

    override fun onBackPressed() {
        val controller = navController
        val destination = controller?.currentDestination

        // Only the recovery-started screen defers to the default back handling; every other known
        // or unknown destination closes the whole activity.
        if (controller != null && destination != null) {
            when (destination.id) {
                R.id.start_password_recovery_fragment,
                R.id.password_changed_fragment,
                R.id.change_password_fragment -> finish()
                R.id.password_recovery_started_fragment -> super.onBackPressed()
                else -> finish()
            }
            return
        }

        super.onBackPressed()
    }

    /**
     * Same decision as the back press, except that the recovery-started screen pops the navigation
     * stack directly, the password-changed screen ignores the request, and a missing controller or
     * destination finishes the activity instead of using the default handling.
     */
    fun navigateBackOrFinish(){
        val controller = navController
        val destination = controller?.currentDestination

        if (controller != null && destination != null) {
            when (destination.id) {
                R.id.start_password_recovery_fragment -> {
                    finish()
                }
                R.id.password_recovery_started_fragment -> {
                    navController?.popBackStack()
                }
                R.id.password_changed_fragment -> {
                    // Nothing to do on this screen
                }
                R.id.change_password_fragment ->{
                    finish()
                }
                else -> {
                    finish()
                }
            }
        } else {
            finish()
        }
    }


    fun navigateToChangePassword(){
        navController?.let { navigateToAction(it, R.id.navigation_to_change_password) }
    }

    private fun navigateToPasswordRecoveryStarted(){
        navController?.let { navigateToAction(it, R.id.navigation_to_password_recovery_started) }
    }

    private fun navigateToPasswordChanged(){
        navController?.let { navigateToAction(it, R.id.navigation_to_password_changed) }
    }


    // PasswordViewModel
    var viewModel: DefaultPasswordViewModel? = null

    /**
     * The view model is scoped to this activity, so fragments that read it through the activity
     * share the same statuses and message.
     */
    fun observeViewModel() {
        viewModel = ViewModelProvider(this).get(DefaultPasswordViewModel::class.java)
        viewModel?.recoverStatus?.observe(this) { stateHolder -> handleRecoveryState(stateHolder) }
        viewModel?.newPasswordStatus?.observe(this) { stateHolder -> handlePasswordChangeState(stateHolder) }
    }

    /**
     * A null holder is ignored; any other state, LOADING included, is followed by clearing the
     * recovery status. READY hides the dialog and advances to the recovery-started screen, while
     * ERROR shows an alert built from the holder's code and message.
     */
    private fun handleRecoveryState(stateHolder: StateHolder<Void?>?) {
        stateHolder?.let {
            when (it.viewModel) {
                StateHolder.LoadState.LOADING -> showDialog()
                StateHolder.LoadState.READY -> {
                    dismissDialog()
                    navigateToPasswordRecoveryStarted()
                }
                StateHolder.LoadState.ERROR -> showAlert(getErrorMessage(it.code, it.message))
                else -> Unit
            }
            viewModel?.clearRecoverStatus()
        }
    }

    /**
     * Mirrors the recovery handler for the new-password request: READY advances to the
     * password-changed screen, and the new-password status is cleared after each non-null state.
     */
    private fun handlePasswordChangeState(stateHolder: StateHolder<Void?>?) {
        stateHolder?.let {
            when (it.viewModel) {
                StateHolder.LoadState.LOADING -> showDialog()
                StateHolder.LoadState.READY -> {
                    dismissDialog()
                    navigateToPasswordChanged()
                }
                StateHolder.LoadState.ERROR -> showAlert(getErrorMessage(it.code, it.message))
                else -> Unit
            }
            viewModel?.clearNewPasswordStatus()
        }
    }
}
