package es.beldevo.emt.user.personalarea.ui.view

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import app.ticket.databinding.NavigationBinding
import app.dialogs.DialogCallback
import app.ui.navigateToAction
import app.viewmodel2.SessionViewModel
import es.beldevo.emt.R
import es.beldevo.emt.user.common.AbstractUserActivity
import es.beldevo.emt.user.login.ui.views.LoginActivity
import java.io.Serializable
import viewmodel.StateHolder

/**
 * Expects a PersonalAreaOption in the "OPTION" extra and finishes when it is missing or unknown.
 * Success and error dialogs for both operations also end in finish().
 */
class PersonalAreaActivity : AbstractUserActivity() {
    /*****************************************************************
     * Data
     *****************************************************************/

    private var binding: NavigationBinding? = null
    /**
     * Stays null if the nav host fragment is not found; both navigate methods then do nothing.
     */
    private var navController: NavController? = null
    var viewModel: SessionViewModel? = null
        private set

    /*****************************************************************
     * Enums
     *****************************************************************/
    /**
     * Personal area option
     */
    enum class PersonalAreaOption {
        /**
         * Passed as the Serializable "OPTION" extra. Enum constants keep their identity through
         * Java serialization, so handleOption can compare with ==.
         */
        CHANGE_PASSWORD,
        DELETE_ACCOUNT
    }

    /*****************************************************************
     * AppCompatActivity()
     *****************************************************************/
    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate content
        binding = DataBindingUtil.setContentView(this, R.layout.personal_area_activity)

        // Initialize models and services
        setupViewModel()

        // Get navController
        (supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment?)?.navController.let {
            // Plain let, so a missing NavHostFragment stores null here rather than skipping the
            // assignment.
            navController = it
        }

        // Navigate to option
        intent.getSerializableExtra("OPTION")
        // Without the extra there is no screen to show, so the activity closes.
        intent.getSerializableExtra("OPTION").let { intent ->
            if (intent != null) {
                handleOption(intent)
            } else {
                // No intent -> finish
                finish()
            }
        }
        // Still runs when finish() was called above, because finish() does not end onCreate.
        setToolbarTitle(getString(R.string.title_toolbar_personal_area))
    }

    /*****************************************************************
     * BaseActivity()
     *****************************************************************/

    /**
     * Handle click on Back button
     */
    override fun onBackPressed() = finish()

    /**
     * This method is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal processing happen.
     *
     * @param menuItem The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            android.R.id.home -> {
                // The up arrow closes the whole activity through onBackPressed rather than popping
                // the navigation back stack.
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    /*****************************************************************
     * Methods
     *****************************************************************/

    /**
     * Change password
     *
     * @param actualPassword current password
     * @param newPassword new password
     */
    fun changePassword(actualPassword: String, newPassword: String) {
        // The result arrives through the changePasswordState observer set up in setupViewModel.
        viewModel?.changePassword(actualPassword, newPassword)
    }

    /**
     * Delete account
     */
    fun deleteAccount() {
        // The result arrives through the deleteAccountState observer set up in setupViewModel.
        viewModel?.deleteAccount()
    }

    /**
     * Create view Model
     */
    fun setupViewModel() {
        // ViewModel
        viewModel = ViewModelProvider(this)[SessionViewModel::class.java]

        // Observers
        viewModel?.changePasswordState?.observe(this) {
            // Null states are ignored. The reset below is skipped for them too.
            it?.run {
                when (viewModel) {
                    StateHolder.LoadState.READY -> {
                        dismissDialog() // Hide loading icon
                        getDialogManager()?.showConfirmDialog(
                            this@PersonalAreaActivity,
                            getString(R.string.dialog_change_pass_ok_title),
                            getString(R.string.dialog_change_pass_ok_message),
                            getString(R.string.aceptar),
                            null,
                            object : DialogCallback() {
                                /**
                                 * Acción a realizar en el click del botón aceptar del dialogo
                                 */
                                override fun onConfirm() {
                                    // The activity closes only after the user confirms the success
                                    // dialog.
                                    finish()
                                }
                            })
                    }

                    StateHolder.LoadState.LOADING -> showDialog()

                    StateHolder.LoadState.ERROR -> {
                        dismissDialog() // Hide loading icon
                        showErrorDialog(code, message)
                    }

                    else -> {}
                }
                // Cleared after every handled state, including LOADING. LiveData replays its
                // latest value to new observers, so without the reset a recreated activity would
                // show the same dialog again.
                this@PersonalAreaActivity.viewModel?.resetChangePasswordState()
            }
        }

        viewModel?.deleteAccountState?.observe(this) {
            it?.run {
                when (viewModel) {
                    StateHolder.LoadState.READY -> {
                        dismissDialog() // Hide loading icon
                        getDialogManager()?.showConfirmDialog(
                            this@PersonalAreaActivity,
                            getString(R.string.dialog_delete_account_ok_title),
                            getString(R.string.dialog_delete_account_ok_message),
                            getString(R.string.dialog_delete_account_ok_button),
                            null,
                            object : DialogCallback() {
                                /**
                                 * Acción a realizar en el click del botón aceptar del dialogo
                                 */
                                override fun onConfirm() {
                                    finish()
                                }
                            })
                    }

                    StateHolder.LoadState.LOADING -> showDialog()

                    StateHolder.LoadState.ERROR -> {
                        dismissDialog() // Hide loading icon
                        showErrorDialog(code, message)
                    }

                    else -> {}
                }
                // Same reset as for change password, so a delete result is not replayed after
                // recreation.
                this@PersonalAreaActivity.viewModel?.resetDeleteAccountState()
            }
        }
    }

    /**
     * Show error dialog
     *
     * @param code error code
     * @param message error message
     */
    private fun showErrorDialog(code: Int?, message: String?) {
        // Code 3403 gets the session-expired dialog with a login choice; every other code gets the
        // generic warning.
        if (code == 3403) {
            getDialogManager()?.showConfirmDialog(
                this@PersonalAreaActivity,
                getString(R.string.dialog_session_expired_title),
                getString(R.string.dialog_session_expired_message),
                getString(R.string.dialog_session_expired_identify),
                getString(R.string.dialog_session_expired_continue), object : DialogCallback() {
                    /**
                     * Acción a realizar en el click del botón aceptar del dialogo
                     */
                    override fun onConfirm() {
                        // The login screen is started before finishing, so this activity is not
                        // left under it.
                        val intent = Intent(this@PersonalAreaActivity, LoginActivity::class.java)
                        startActivity(intent)
                        finish()
                    }

                    /**
                     * Acción a realizar en el click del botón cancelar del dialogo
                     */
                    override fun onCancel() {
                        // Declining to log in still closes the activity.
                        finish()
                    }
                }
            )
        } else {
            getDialogManager()?.showConfirmDialog(
                this@PersonalAreaActivity,
                getString(R.string.aviso),
                getErrorMessage(code, message),
                getString(R.string.aceptar),
                null,
                object : DialogCallback() {
                    /**
                     * Acción a realizar en el click del botón aceptar del dialogo
                     */
                    override fun onConfirm() {
                        // After a generic error the activity closes instead of letting the user
                        // retry.
                        finish()
                    }
                })
        }
    }

    /**
     * Handle option
     */
    private fun handleOption(option: Serializable) {
        // Any other value, including a non-enum Serializable, falls through to finish().
        if (option == PersonalAreaOption.CHANGE_PASSWORD) {
            navigateToChangePassword()
        }
        // Delete account
        else if (option == PersonalAreaOption.DELETE_ACCOUNT) {
            navigateToDeleteAccount()
        }
        // Bad option -> finish
        else {
            finish()
        }
    }

    /**
     * Delete account -> navigate
     */
    fun navigateToDeleteAccount() {
        navController?.let { navController ->
            navigateToAction(navController, R.id.navigation_to_delete_account)
        }
    }

    /**
     * Change password -> navigate
     */
    fun navigateToChangePassword() {
        navController?.let { navController ->
            navigateToAction(navController, R.id.navigation_to_change_password)
        }
    }

    /*****************************************************************
     * Companion object
     *****************************************************************/

    companion object {
        /**
         * TAG
         */
        private val TAG = PersonalAreaActivity::class.java.simpleName
    }
}
