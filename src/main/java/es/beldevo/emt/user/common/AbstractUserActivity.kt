/*
 * Base activity for user screens that provides error-message lookup, contrast theming and one
 * tracked spinner dialog. The DialogHelper is only fetched in onCreate, so every dialog call
 * before that is skipped while it is null. showDialog stores the spinner it creates so that
 * dismissDialog can close it. showAlert dismisses that spinner first, then shows a message under
 * the aviso title.
 */
package es.beldevo.emt.user.common

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.core.PreferencesStore
import app.dialogs.DialogHelper
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity

abstract class AbstractUserActivity : BaseActivity() {

    private var dialogManager: DialogHelper? = null
    private var currentDialog: AlertDialog? = null
    fun getErrorMessage(code: Int?, message: String?): String {
        var m = message

        code?.let {
            // Looks up a string named after the code: code 7 maps to message_user_exception_7.
            // getIdentifier returns 0 when no such resource exists, which leaves the given message
            // in place.
            val resId = resources.getIdentifier("message_user_exception_${code}", "string", packageName)
            if (resId != 0) {
                m = resources.getString(resId)
            }
        }
        // Falls back to the generic error text when neither a code resource nor a message was
        // found, so the assertion below cannot fail.
        if (m == null) {
            m = resources.getString(R.string.message_user_error)
        }
        return m!!
    }

    override fun applyContrastTheme() {
        val contrasteActual = PreferencesStore.getInstance(this).contrast
        // Contrast 0 and 1 select MDTheme. Contrast 2 selects MDTheme_MuyAltoContraste and also
        // applies it at once. Any other value leaves themeResId unchanged.
        if (contrasteActual >= 0 && contrasteActual < 2) {
            themeResId = R.style.MDTheme
        } else if (contrasteActual == 2) {
            themeResId = R.style.MDTheme_MuyAltoContraste
            this.setTheme(R.style.MDTheme_MuyAltoContraste)
        }
    }

    protected fun getDialogManager(): DialogHelper? {
        return dialogManager
    }

    fun dismissDialog() {
        dialogManager?.dismissDialog(this.currentDialog)
    }

    /**
     * Shows an alert. Dismisses any current dialog before
     */
    fun showAlert(message: String) {
        dismissDialog()
        dialogManager?.showMessage(this, getString(R.string.aviso), message)
    }

    fun showDialog() {
        // Creates a spinner only when none is tracked or the tracked one is not showing, so
        // repeated calls do not stack dialogs.
        if (this.currentDialog == null || this.currentDialog?.isShowing != true) {
            this.currentDialog = dialogManager?.createSpinnerDialog(this, themeResId)
            currentDialog?.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogManager = DialogHelper.getInstance()
    }
}
