/*
 * Builds and shows alert, prompt, progress, spinner and bottom-sheet dialogs through one shared
 * instance obtained from getInstance. The message, confirm, alert and GPS paths all end in
 * buildAlertDialogWithCheckbox, and that method, the prompt, the tracing dialog and the spinner
 * get their builder from createBuilder, which picks builder type and style from the activity's
 * theme and API level. showMessage, showConfirmDialog, showAlert and showAlertWithCheckbox skip
 * showing when the activity is finishing or destroyed. Work that needs the dialog's buttons, such
 * as accessibility labels or disabling OK, runs only after show, because AlertDialog creates its
 * buttons then.
 */
package app.dialogs

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.InputFilter
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat

import com.google.android.material.bottomsheet.BottomSheetDialog

import app.core.PreferencesStore
import app.nfc.NfcAsyncTask
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import base.ClickHandler

import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.activities.SeguimientoActivity
import es.beldevo.emt.activities.TrayectoActivity

/**
 * The constructor is private, so the only instance comes from the companion's getInstance.
 */
class DialogHelper private constructor() {

    /**
     * AlertDialog whose title and message go to caller-supplied TextViews instead of the built-in
     * ones. On API 22+ it uses AlertDialogCustom; below that, theme 0 lets AlertDialog take its
     * theme from the context.
     */
    open class TitledDialog constructor(context: Context) :
        AlertDialog(context, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) R.style.AlertDialogCustom else 0) {
        private var titleView: TextView? = null
        private var messageView: TextView? = null
        private var title: String? = null
        private var message: String? = null

        fun setMessageView(messageView: TextView?) {
            this.messageView = messageView
        }

        fun setTitleView(titleView: TextView?) {
            this.titleView = titleView
        }

        /**
         * super is not called, so the text only reaches the custom view. A null text, or a view
         * not set yet, leaves the text unchanged.
         */
        override fun setMessage(str: CharSequence?) {
            if (this.messageView != null && str != null) {
                this.message = str.toString()
                this.messageView!!.text = this.message
            }
        }

        /**
         * Same rule as setMessage: setTitleView must run first or the title is dropped.
         */
        override fun setTitle(str: CharSequence?) {
            if (this.titleView != null && str != null) {
                this.title = str.toString()
                this.titleView!!.text = this.title
            }
        }
    }

    /**
     * Adds the bottom hint line and the progress bar. inferiorView must be set before setWaiting,
     * which uses it with !!.
     */
    class ProgressDialog(context: Context) : TitledDialog(context) {
        var inferiorView: TextView? = null
        private var progressBar: ProgressBar? = null

        fun setProgressBar(progressBar: ProgressBar?) {
            this.progressBar = progressBar
        }

        /**
         * true makes the bar determinate and shows the wait text. false shows the important-notice
         * text and makes the bar indeterminate.
         */
        fun setWaiting(z: Boolean) {
            if (z) {
                if (this.progressBar != null) {
                    this.progressBar!!.isIndeterminate = !z
                }
                this.inferiorView!!.setText(R.string.dialogo_progreso_nfc_wait)
                return
            }
            this.inferiorView!!.setText(R.string.dialogo_progreso_nfc_importante)
            if (this.progressBar != null) {
                this.progressBar!!.isIndeterminate = !z
            }
        }
    }

    /**
     * Inflates dialogo_progreso, wires its views into a ProgressDialog, fills in title and
     * message, and returns the dialog without showing it. setCancelable(false) stops back presses
     * and outside touches from closing it.
     */
    fun createProgressDialog(
        activity: Activity,
        nfcAsyncTask: NfcAsyncTask<*, *, *>?,
        title: String?,
        message: String?
    ): ProgressDialog {
        val dialog: ProgressDialog = ProgressDialog(activity)
        dialog.setCancelable(false)
        val dialogView: View? =
            activity.layoutInflater.inflate(R.layout.dialogo_progreso, null as ViewGroup?)
        dialogView?.let {
            dialog.setView(it)

            // The views are registered before setTitle and setMessage below, since TitledDialog
            // drops text when its view is missing.
            dialog.setTitleView(it.findViewById<TextView>(R.id.tvTitle))
            dialog.setMessageView(it.findViewById<TextView>(R.id.tvMessage))
            dialog.setProgressBar(it.findViewById<ProgressBar>(R.id.progress))
            dialog.inferiorView = it.findViewById<TextView>(R.id.tvInferior)
            dialog.inferiorView?.visibility = View.VISIBLE
            // Starts with the same hint text that setWaiting(false) shows.
            dialog.inferiorView?.text = activity.getString(R.string.dialogo_progreso_nfc_importante)
            title?.let {
                dialog.setTitle(title)
            }
            message?.let {
                dialog.setMessage(message)
            }

            // Cancel only sets the task's cancelled flag and greys out the button. The task is not
            // stopped here, and with no task the press does nothing more than the dialog's default
            // button handling.
            dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.cancelar),
                DialogInterface.OnClickListener { dialogInterface, i ->
                    nfcAsyncTask?.let {
                        nfcAsyncTask.cancelled = true
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = false
                    }
                })
        }
        return dialog
    }

    /**
     * Looks up a string by name in the app's package. Returns 0 when resources is null or no
     * string has that name.
     */
    fun getStringResourceId(resources: Resources?, resourceName: String): Int {
        return if (resources != null) resources.getIdentifier(
            resourceName,
            "string",
            "es.beldevo.emt"
        ) else 0
    }

    /**
     * Same lookup for drawables, but a miss or null resources returns defaultValue instead of 0.
     */
    fun getDrawableResourceId(resources: Resources?, resourceName: String, defaultValue: Int): Int {
        val res: Int =
            if (resources != null) resources.getIdentifier(resourceName, "drawable", "es.beldevo.emt") else 0;
        return if (res != 0) res else defaultValue;
    }

    /**
     * Hides the soft keyboard attached to editText's window, so editText must be non-null.
     */
    fun hideKeyboard(activity: Activity, editText: EditText?) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText!!.windowToken, 0)
    }

    /**
     * Replaces any accessibility delegate on view with one that names its click action after
     * label. Nothing happens when either argument is null.
     */
    fun setAccessibilityLabel(view: View?, label: String?) {
        view?.let {
            label?.let {
                ViewCompat.setAccessibilityDelegate(view!!, LabelAccessibilityDelegate(label!!));
            }
        }
    }

    /**
     * Shows a single OK dialog. The DialogCallback makes it non-cancelable, so only OK closes it.
     */
    fun showMessage(activity: Activity?, title: String?, message: String?) {
        activity?.let {
            val dialog = buildAlertDialog(
                activity,
                title,
                message,
                activity.resources?.getString(R.string.aceptar),
                null,
                DialogCallback()
            )
            // Showing a dialog for a finishing or destroyed activity fails when its window is
            // added, so the dialog is skipped.
            if (!activity.isDestroyed && !activity.isFinishing) {
                dialog.show()
            }
        }
    }

    /**
     * Two-button dialog that forwards OK and cancel to callback. A null callback gives a
     * cancelable dialog with no buttons.
     */
    fun showConfirmDialog(
        activity: Activity?,
        title: String?,
        message: String?,
        okLabel: String?,
        cancelLabel: String?,
        callback: ConfirmCallback?
    ) {
        activity?.let {
            val dialog = buildAlertDialog(
                activity,
                title,
                message,
                okLabel,
                cancelLabel,
                callback
            )
            if (!activity.isDestroyed && !activity.isFinishing) {
                dialog.show()
            }
        }
    }

    /**
     * Like showConfirmDialog, plus spoken labels for the buttons' click actions from the two
     * *Action arguments.
     */
    fun showAlert(
        activity: Activity?, title: String, message: String,
        positiveButtonText: String, cancelLabel: String?,
        callback: ConfirmCallback?, positiveButtonTextAction: String, cancelLabelAction: String?
    ) {
        activity?.let {
            val dialog = buildAlertDialog(
                activity,
                title, message, positiveButtonText, cancelLabel, callback,
                positiveButtonTextAction, cancelLabelAction
            )
            if (!activity.isDestroyed && !activity.isFinishing) {
                dialog.show()
            }
        }
    }

    /**
     * Adds a checkbox whose toggles go to cbHandler. The checkbox appears only when cbHandler is
     * non-null, and cbValue only has to be non-null.
     */
    fun showAlertWithCheckbox(
        activity: Activity?, title: String, message: String,
        positiveButtonText: String, cancelLabel: String?,
        callback: ConfirmCallback?, positiveButtonTextAction: String, cancelLabelAction: String?,
        cbValue: Boolean, cbHandler: ClickHandler<Boolean>?
    ) {
        activity?.let {
            val dialog = buildAlertDialogWithCheckbox(
                activity,
                title, message, positiveButtonText, cancelLabel, callback,
                positiveButtonTextAction, cancelLabelAction, cbValue, cbHandler
            )
            if (!activity.isDestroyed && !activity.isFinishing) {
                dialog.show()
            }
        }
    }

    /**
     * Confirm opens the system location settings through GpsSettingsCallback. A null activity
     * shows nothing.
     */
    fun showGpsDisabledDialog(activity: Activity?) {
        showConfirmDialog(
            activity,
            activity?.getString(R.string.atencion),
            activity?.getString(R.string.gps_not_enabled_text),
            activity?.getString(R.string.gps_not_enabled_ok_button),
            activity?.getString(R.string.gps_not_enabled_cancel_button),
            GpsSettingsCallback(activity)
        )
    }

    fun showNoInternetToast(activity: Activity?) {
        Toast.makeText(activity, activity?.getString(R.string.no_internet), Toast.LENGTH_LONG)
            .show()
    }

    /**
     * Prompt with the standard OK and cancel labels, an empty field and no filter.
     */
    fun showPromptDialog(
        activity: Activity,
        title: String,
        message: String,
        hint: String,
        inputType: Int,
        maxLength: Int,
        requireInput: Boolean,
        promptDialogCallBack: PromptCallback
    ) {
        val okLabel = activity.resources.getString(R.string.aceptar)
        val cancelLabel = activity.resources.getString(R.string.cancelar)
        showEditablePrompt(
            activity, title, message, hint, inputType,
            null, maxLength, requireInput, okLabel, cancelLabel, promptDialogCallBack
        )
    }

    /**
     * Inflates prompt_view and shows a non-cancelable dialog whose OK passes the typed text to
     * onConfirm. When requireInput is set, the optional filter adds its own test for enabling OK.
     * Nothing is shown if the layout has no R.id.editText.
     */
    fun showEditablePrompt(
        activity: Activity,
        title: String,
        message: String,
        hint: String,
        inputType: Int,
        initialValue: String?,
        maxLength: Int,
        requireInput: Boolean,
        positiveButtonText: String,
        cancelLabel: String?,
        promptDialogCallBack: PromptCallback,
        filter: ((String) -> Boolean)? = null
    ) {
        val promptView: View? =
            activity.layoutInflater.inflate(R.layout.prompt_view, null as ViewGroup?)
        promptView?.let {
            val editText = promptView.findViewById<AppCompatEditText>(R.id.editText)
            editText?.let {
                editText.hint = hint
                editText.inputType = inputType
                // Replaces any filters from the layout and cuts input at maxLength. With maxLength
                // 4, pasting "abcdef" keeps "abcd".
                editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))
                initialValue?.let {
                    editText.setText(initialValue)
                }

                // Both buttons share this listener, and the keyboard is hidden after whichever
                // callback ran.
                val clickListener = DialogInterface.OnClickListener { dialog, id ->
                    when (id) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            promptDialogCallBack.onConfirm(editText.text!!.toString())
                        }
                        DialogInterface.BUTTON_NEGATIVE -> {
                            promptDialogCallBack.onCancel()
                        }
                        else -> {
                        }
                    }
                    hideKeyboard(activity, editText)
                }

                val builder = createBuilder(activity)
                builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false).setView(promptView)
                    .setPositiveButton(positiveButtonText, clickListener)
                    .setNegativeButton(cancelLabel, clickListener)

                val dialog = builder.create()
                dialog.show()
                // getButton only returns a button after show, so this must follow it. OK starts
                // disabled and is checked again only on text changes, so an initialValue alone
                // does not enable it.
                if (requireInput) {
                    val okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    okButton?.let {
                        okButton.isEnabled = false
                        editText.addTextChangedListener(ButtonEnablerWatcher(okButton, filter))
                    }
                }
            }
        }
    }

    /**
     * Prompt prefilled with initialValue, with the standard labels and no filter.
     */
    fun showPromptWithText(
        activity: Activity,
        title: String,
        message: String,
        hint: String,
        inputType: Int,
        initialValue: String?,
        maxLength: Int,
        requireInput: Boolean,
        promptDialogCallBack: PromptCallback
    ) {
        val okLabel = activity.resources.getString(R.string.aceptar)
        val cancelLabel = activity.resources.getString(R.string.cancelar)
        showEditablePrompt(
            activity,
            title,
            message,
            hint,
            inputType,
            initialValue,
            maxLength,
            requireInput,
            okLabel,
            cancelLabel,
            promptDialogCallBack
        )
    }

    /**
     * OK opens the system request to enable Bluetooth with request code 1001, so the result
     * arrives in the activity's onActivityResult. Cancel skips Bluetooth and opens
     * TrayectoActivity when EmtApp.trajectoryController is null, otherwise SeguimientoActivity.
     * The dialog stays cancelable because setCancelable is never called.
     */
    fun showTracingDialog(activity: Activity?) {
        val builder = createBuilder(activity)

        // builder title
        val strTitle = activity?.resources?.getString(R.string.app_name)
        builder.setTitle(strTitle)

        // builder message
        val strMessage = activity?.resources?.getString(R.string.message_tracing_bluetooth)
        builder.setMessage(strMessage)

        // builder checkbox
        val checkBox: View = View.inflate(activity, R.layout.checkbox, null)
        val cb = checkBox.findViewById<CheckBox>(R.id.checkbox)
        // The preference is written on every toggle, before any button is pressed.
        cb.setOnCheckedChangeListener { buttonView, isChecked ->
            PreferencesStore.getInstance(activity).bluetoothNeverAskAgain = isChecked
        }
        val strCb = activity?.resources?.getString(R.string.message_checkbox_not_show_again)
        cb.text = strCb
        builder.setView(checkBox)

        // builder positive button
        val strPositiveButtonLabel: CharSequence? =
            activity?.resources?.getText(R.string.aceptar)
        builder.setPositiveButton(strPositiveButtonLabel) { dialog, which ->
            dialog.dismiss()

            // open enabling bluetooth system dialog
            val btEnableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            activity?.startActivityForResult(btEnableIntent, 1001)
        }

        // builder negative button
        val strNegativeButtonLabel = activity?.resources?.getString(R.string.cancelar)
        builder.setNegativeButton(strNegativeButtonLabel) { dialog, which ->
            dialog.dismiss()

            // if it isn't monitoring, start trip beginning
            if (EmtApp.trajectoryController == null) {
                // start TrayectoActivity
                val t1Intent = Intent(activity, TrayectoActivity::class.java)
                activity?.startActivity(t1Intent)
            } else {
                val trackingIntent = Intent(activity, SeguimientoActivity::class.java)
                activity?.startActivity(trackingIntent)
            }
        }

        val dialogTracing = builder.create()
        dialogTracing.show()
    }

    /**
     * Accepts null and dismisses only a dialog that is showing.
     */
    fun dismissDialog(dialog: AlertDialog?) {
        dialog?.let {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
    }

    /**
     * The default arguments give a non-cancelable dialog with a single OK button. It delegates
     * with null checkbox arguments, so no checkbox is added.
     */
    fun buildAlertDialog(
        activity: Activity,
        title: String?,
        message: CharSequence?,
        positiveButtonMessage: String? = activity.resources?.getString(R.string.aceptar),
        negativeButtonMessage: String? = null,
        confirmCallback: ConfirmCallback? = DialogCallback(),
        okLabelAction: String? = null,
        cancelLabelAction: String? = null
    ): AlertDialog {

        return buildAlertDialogWithCheckbox(activity, title, message, positiveButtonMessage,
            negativeButtonMessage, confirmCallback, okLabelAction, cancelLabelAction, null, null)
    }

    /**
     * Assembles the dialog without showing it. The callback decides cancelability and buttons, the
     * checkbox pair decides whether a checkbox view is set, and the *Action labels are attached
     * once the dialog is shown.
     */
    fun buildAlertDialogWithCheckbox(
        activity: Activity,
        title: String?,
        message: CharSequence?,
        positiveButtonMessage: String?,
        negativeButtonMessage: String?,
        confirmCallback: ConfirmCallback?,
        okLabelAction: String?,
        cancelLabelAction: String?,
        isChecked: Boolean?,
        cbHandler: ClickHandler<Boolean>?
    ): AlertDialog {
        val builder = createBuilder(activity)

        // An empty title or message is treated like null and left unset.
        if (title != null && title.isNotEmpty())
            builder.setTitle(title)

        if (message != null && message.isNotEmpty())
            builder.setMessage(message)

        // A callback makes the dialog non-cancelable and adds a button for each non-null label.
        // Without a callback the dialog is cancelable and has no buttons, even when labels are
        // given.
        confirmCallback?.let {
            builder.setCancelable(false)
            val clickListener = DialogInterface.OnClickListener { dialog, id ->
                when (id) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        confirmCallback.onConfirm()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        confirmCallback.onCancel()
                    }
                    else -> {
                    }
                }
                // Dismissed explicitly after either callback returns.
                dialog.dismiss()
            }
            positiveButtonMessage?.let {
                builder.setPositiveButton(positiveButtonMessage, clickListener)
            }
            negativeButtonMessage?.let {
                builder.setNegativeButton(
                    negativeButtonMessage?.let { negativeButtonMessage },
                    clickListener
                )
            }
        } ?: run {
            builder.setCancelable(true)
        }

        // Only the nullness of isChecked matters here. The checkbox starts in its layout state,
        // and each toggle passes the new value to cbHandler.
        isChecked?.let {
            cbHandler?.let {
                val checkBox: View = View.inflate(activity, R.layout.checkbox, null)
                val cb = checkBox.findViewById<CheckBox>(R.id.checkbox)
                cb.setOnCheckedChangeListener { buttonView, isChecked ->
                    cbHandler?.let { it.onClick(cb, isChecked) }
                }
                cb.setText(R.string.message_checkbox_not_show_again)
                builder.setView(checkBox)
            }
        }

        val dialog = builder.create()
        // Buttons exist only once the dialog is shown, so labels are attached here. Each label
        // needs both its button text and its action text to be non-null.
        dialog.setOnShowListener {
            // Accesibility actions
            if (positiveButtonMessage != null && okLabelAction != null) {
                val b1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                setAccessibilityLabel(b1, okLabelAction)
            }

            if (negativeButtonMessage != null && cancelLabelAction != null) {
                val b2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                setAccessibilityLabel(b2, cancelLabelAction)
            }
        }

        return dialog
    }

    /**
     * Below API 22 it uses theme 0, the context default. For a BaseActivity, MDTheme and
     * MDTheme_MuyAltoContraste get a MaterialAlertDialogBuilder with MDAlertDialog, and every
     * other theme gets AlertDialogCustom. Any other activity gets AlertDialogCustom. A null
     * activity reaches a !! path, so callers must pass one.
     */
    fun createBuilder(activity: Activity?): AlertDialog.Builder {
        var builder: AlertDialog.Builder
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            builder = AlertDialog.Builder(activity!!, 0)
        } else if (activity is BaseActivity) {
            val baseActivity = activity as BaseActivity
            when (baseActivity.themeResId) {
                R.style.AppTheme_Normal -> builder = AlertDialog.Builder(
                    activity,
                    R.style.AlertDialogCustom
                )
                R.style.MDTheme -> builder = MaterialAlertDialogBuilder(
                    activity,
                    R.style.MDAlertDialog
                )
                R.style.AppTheme_AltoContraste -> builder = AlertDialog.Builder(
                    activity,
                    R.style.AlertDialogCustom
                )
                R.style.AppTheme_MuyAltoContraste -> builder = AlertDialog.Builder(
                    activity,
                    R.style.AlertDialogCustom
                )
                R.style.MDTheme_MuyAltoContraste -> builder = MaterialAlertDialogBuilder(
                    activity,
                    R.style.MDAlertDialog
                )
                else -> builder = AlertDialog.Builder(
                    activity, R.style.AlertDialogCustom
                )
            }
        } else {
            builder = AlertDialog.Builder(activity!!, R.style.AlertDialogCustom)
        }
        return builder
    }

    /**
     * Builds a bottom sheet with a titled list and a close button, and returns it unshown. A row
     * tap closes the sheet before calling listener, so the listener runs with the sheet already
     * dismissed.
     */
    fun createBottomSheetList(
        baseActivity: BaseActivity, title: String, values: Array<String?>,
        descriptions: Array<String?>?,
        listener: AdapterView.OnItemClickListener
    ): BottomSheetDialog {
        val bottomSheetDialog = BottomSheetDialog(baseActivity)
        val inflater = baseActivity.layoutInflater
        val view = inflater.inflate(R.layout.bottom_sheet_dialog_list, null as ViewGroup?)
        val adapter =
            DescriptionListAdapter(baseActivity, values, descriptions)
        val listView = view.findViewById<ListView>(R.id.listView)
        val tvTitle = view.findViewById<TextView>(R.id.title)
        val button = view.findViewById<Button>(R.id.button)
        tvTitle.text = title
        listView.adapter = adapter

        // On API 22+ the divider color comes from the activity's theme; earlier versions use a
        // fixed light grey.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            listView.divider = ColorDrawable(
                ThemeHelper.getInstance().getThemeColor(
                    baseActivity,
                    baseActivity.themeResId, R.attr.ThemeColorGrisBanda
                )
            )
        else
            listView.divider = ColorDrawable(ContextCompat.getColor(baseActivity, R.color._ColorGrisClaro))
        // dividerHeight is in pixels, so 1 gives a hairline.
        listView.dividerHeight = 1


        listView.setOnItemClickListener { parent, view, position, id ->
            bottomSheetDialog.hide()
            bottomSheetDialog.dismiss()
            listener.onItemClick(parent, view, position, id)
        }
        button.setOnClickListener {
            bottomSheetDialog.hide()
            bottomSheetDialog.dismiss()
        }
        // The close button's click action is announced with the cerrar string.
        DialogHelper.getInstance().setAccessibilityLabel(button, baseActivity.getString(R.string.cerrar))
        bottomSheetDialog.setContentView(view)
        return bottomSheetDialog
    }

    /**
     * Spinner dialog built with the activity's usual builder. theme only tints the spinner.
     */
    fun createSpinnerDialog(activity: Activity, theme: Int): AlertDialog {
        val builder = createBuilder(activity)
        return buildSpinnerDialog(activity, theme, builder)
    }

    fun buildSpinnerDialog(
        activity: Activity,
        theme: Int,
        builder: AlertDialog.Builder
    ): AlertDialog {
        // Non-cancelable, so the caller must dismiss it.
        builder.setCancelable(false)
        val progress = ProgressBar(
            activity,
            null as AttributeSet?,
            android.R.attr.progressBarStyleLarge
        )
        progress.isIndeterminate = true
        // On API 22+ the tint comes from theme's ThemeColorAzul attribute; earlier versions use a
        // fixed blue color resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) DrawableCompat.setTint(
            progress.indeterminateDrawable,
            ThemeHelper.getInstance().getThemeColor(
                activity, theme,
                R.attr.ThemeColorAzul
            )
        ) else DrawableCompat.setTint(
            progress.indeterminateDrawable,
            ContextCompat.getColor(activity, R.color._ColorAzul)
        )
        builder.setView(progress)
        val res = builder.create()
        val window = res.window
        // A transparent window background leaves only the spinner visible.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        return res
    }

    companion object {
        private var instance: DialogHelper? = null

        @Synchronized
        fun getInstance(): DialogHelper {
            if (instance == null) {
                instance = DialogHelper()
            }
            return instance as DialogHelper
        }
    }
}
