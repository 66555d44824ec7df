/*
 * Login screen that validates email and password, asks LoginViewModel to log in, then offers to
 * restore a backup before leaving. Login results arrive through loginLiveData as a StateHolder
 * carrying a BackupLogin. A READY result with a backup date opens an import prompt, while a
 * missing date goes straight to goToMain. Accepting the import records an analytics event and
 * calls restoreBackup, whose outcome arrives through restoreLiveData. That outcome ends in a
 * confirmation dialog that also leads to goToMain. The submitting flag blocks repeated login taps
 * until a READY or ERROR login state clears it.
 */
package es.beldevo.emt.user.login.ui.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.core.AnalyticsTracker
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.ticket.databinding.LoginBinding
import app.ui.allTrue
import app.ui.bindFocusValidation
import app.ui.bindValidator
import app.ui.hasNoNulls
import app.ui.validateTagged
import backup.BackupLogin
import base.ClickHandler
import dates.DateFormatter
import es.beldevo.emt.R
import es.beldevo.emt.activities.MainActivity
import es.beldevo.emt.user.common.AbstractUserActivity
import es.beldevo.emt.user.password.ui.views.RecoveryPasswordActivity
import es.beldevo.emt.user.register.ui.views.RegisterActivity
import login.LoginViewModel
import validation.EmailRule
import validation.NotBlankRule
import validation.Validator
import viewmodel.StateHolder
import java.util.Date

class LoginActivity : AbstractUserActivity(), ClickHandler<Void> {

    private var binding: LoginBinding? = null
    private var viewModel: LoginViewModel? = null
    private var submitting: Boolean = false

    /**
     * Handles one login state taken from the holder's viewModel field. LOADING shows the spinner,
     * while READY and ERROR re-enable the login button. READY relies on the holder carrying data.
     */
    private fun handleBackupState(stateHolder: StateHolder<BackupLogin>?) {
        stateHolder?.let {
            when (it.viewModel) {
                StateHolder.LoadState.READY -> {
                    submitting = false
                    offerBackupImport(it.data!!.getBackupDate())
                }
                StateHolder.LoadState.LOADING -> showDialog()
                StateHolder.LoadState.ERROR -> {
                    submitting = false
                    showAlert(getErrorMessage(it.code, it.message))
                }
                else -> {
                }
            }
            // Runs after every non-null state has been handled, including LOADING and states that
            // are not matched.
            viewModel?.clearLoginState();
        }
    }

    private fun handleRestoreState(stateHolder: StateHolder<Boolean>?) {
        stateHolder?.let {
            when (it.viewModel) {
                // Only data equal to true counts as a restored backup; false or null shows the
                // failure dialog.
                StateHolder.LoadState.READY -> if (it.data == true) {
                    showRestoreSuccess() // "Copia de seguridad restaurada con éxito"
                } else {
                    showRestoreFailure() // "No se ha podido restaruar la copia de seguridad"
                }
                StateHolder.LoadState.LOADING -> showDialog()
                StateHolder.LoadState.ERROR -> showBackupError(getErrorMessage(it.code, it.message))
                else -> {
                }
            }
            viewModel?.clearRestoreState();
        }
    }

    private fun goToMain() {
        // Reports success and, when this is the task root, reopens MainActivity
        val resultIntent = Intent()
        setResult(Activity.RESULT_OK, resultIntent)

        // Without this, finishing the only activity in the task would close the app instead of
        // returning to the main screen.
        if (isTaskRoot) {
            val intent = Intent(this@LoginActivity, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        finish()
    }

    private fun offerBackupImport(backupDate: Date?) {
        dismissDialog()
        // Only a non-null backup date produces the prompt; a null date falls through the elvis
        // branch straight to goToMain.
        backupDate?.let {
            // Format the backup date into a string
            val date = "yyyy-MM-dd HH:mm:ss".let { it1 ->
                DateFormatter.format(
                    it, it1
                )
            }
            // Confirming starts the restore and keeps this activity open for the restore result.
            // Cancelling leaves without restoring.
            DialogHelper.getInstance().showConfirmDialog(
                this,
                getString(R.string.aviso),
                "Hay una copia de seguridad con fecha '$date', ¿desea importarla? ",
                "Importar",
                "No importar",
                object : DialogCallback() {
                    override fun onConfirm() {
                        AnalyticsTracker.getInstance().trackAccount(
                            this@LoginActivity.applicationContext,
                            AnalyticsTracker.AccountEvent.IMPORT_BACKUP
                        )
                        // The spinner and the final dialog come from handleRestoreState once
                        // restoreLiveData emits.
                        viewModel?.restoreBackup()
                    }

                    override fun onCancel() {
                        goToMain()
                    }
                })
        } ?: goToMain()

    }

    /**
     * Shows the error with only a continue button; confirming still leaves through goToMain rather
     * than retrying.
     */
    private fun showBackupError(errorMessage: String) {
        this.dismissDialog();
        this.getDialogManager()?.showConfirmDialog(this, getString(R.string.aviso),
            errorMessage, "Continuar", null, object : DialogCallback() {
                override fun onConfirm() {
                    goToMain()
                }
            })
    }

    private fun showRestoreSuccess() {
        this.dismissDialog();
        this.getDialogManager()?.showConfirmDialog(this, getString(R.string.aviso),
            "Copia de seguridad restaurada con éxito", "Continuar", null, object : DialogCallback() {
                override fun onConfirm() {
                    goToMain()
                }
            })
    }

    /**
     * Same flow as the success dialog: both end in goToMain once confirmed, whatever the restore
     * outcome.
     */
    private fun showRestoreFailure() {
        this.dismissDialog();
        this.getDialogManager()?.showConfirmDialog(this, getString(R.string.aviso),
            "No se ha podido restaruar la copia de seguridad", "Continuar", null, object : DialogCallback() {
                override fun onConfirm() {
                    goToMain()
                }
            })
    }

    fun observeViewModel() {

        // The ViewModel is scoped to this activity, so the same instance and its LiveData outlive
        // configuration changes. Both observers follow this activity's lifecycle.
        this.viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        this.viewModel?.loginLiveData?.observe(this, Observer {
            handleBackupState(it)
        })

        this.viewModel?.restoreLiveData?.observe(this, Observer {
            handleRestoreState(it)
        })
    }

    /**
     * Every finish plays the from_top_to_bottom exit animation with no enter animation, including
     * finishes from goToMain and the navigation buttons.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            0,
            R.anim.from_top_to_bottom
        )
    }

    override fun onBackPressed() {
        // As task root, back opens MainActivity instead of leaving the app. Here finish runs
        // before startActivity, the reverse of the order in goToMain.
        if (isTaskRoot) {
            val intent = Intent(this@LoginActivity, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            finish()
            startActivity(intent)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.login_activity)
        AnalyticsTracker.getInstance().trackHome(applicationContext, AnalyticsTracker.HomeEvent.LOGIN)
        binding?.setClickHandler(this)

        // Initialize the viewmodel and add an observer
        observeViewModel()

        // Email must be non-blank and a valid address, while the password only needs to be
        // non-blank. Each rule carries its own message string.
        this.binding?.emailInput?.bindValidator(
            Validator().addRule(NotBlankRule(getString(R.string.mandatory_field))).addRule(
                EmailRule(getString(R.string.invalid_mail))
            )
        )
        this.binding?.passwordInput?.bindValidator(
            Validator().addRule(NotBlankRule(getString(R.string.mandatory_field))))

        this.binding?.emailInput?.bindFocusValidation()
        this.binding?.passwordInput?.bindFocusValidation()
    }

    override fun onClick(view: View, entity: Void?) {
        when (view.id) {
            R.id.btnAcceder -> {
                // Re-entrancy guard while the login is being submitted
                if (!submitting) {
                    // Records whether login was actually sent. If validation fails or anything
                    // throws, the finally block clears submitting so the button works again.
                    var dispatched = false
                    try {
                        submitting = true
                        val userName = binding?.emailInput?.text?.toString();
                        val password = binding?.passwordInput?.text?.toString();
                        // Hide keyboard
                        DialogHelper.getInstance().hideKeyboard(this, binding?.passwordInput)

                        // Validate input and login
                        if (listOf(userName, password).hasNoNulls()) {
                            // Both fields are validated even when the first fails, because the
                            // list is built before allTrue runs, so each field shows its own
                            // error.
                            if ((
                                    listOf(
                                        binding?.emailInput!!.validateTagged(),
                                        binding?.passwordInput!!.validateTagged()
                                    ).allTrue()
                                )
                            ) {
                                viewModel?.login(userName!!, password!!)
                                // From here submitting stays true until handleBackupState receives
                                // READY or ERROR.
                                dispatched = true
                            }
                        }
                    } finally {
                        if (!dispatched) {
                            submitting = false
                        }
                    }
                }
            }

            R.id.btnRegistrar -> {
                // Registration and recovery replace this screen; finishing it means back does not
                // return to the login form.
                val i = Intent(this, RegisterActivity::class.java)
                this.startActivity(i)
                this.finish()
            }

            R.id.btnRecuperar -> {
                val i = Intent(this, RecoveryPasswordActivity::class.java)
                this.startActivity(i)
                this.finish()
            }
            R.id.btnCrossClose -> {
                // Close behaves exactly like the back button, including the redirect to
                // MainActivity when this is the task root.
                this.onBackPressed()
            }
        }
    }
}
