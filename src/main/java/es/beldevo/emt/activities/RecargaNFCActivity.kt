/*
 * Drives an NFC card screen that reads a MifareClassic card, lets the user pick an operation,
 * starts BlockCardTask and then either opens a payment web activity or writes a charge with
 * ChargeCardTask or ChargeEMTCardTask. Tags arrive through foreground dispatch in onNewIntent,
 * which stores the card in mifareCard and, depending on the visible fragment, starts
 * GetEMTCardTask or runs a one-time MifareClassic compatibility check. Background NfcAsyncTask
 * subclasses report back through the public on...Finished methods, which swap fragments, replace
 * operationData's meta and show one alert at a time through the shared alertDialog field. A
 * payment result is parsed in onActivityResult into responseCode and responseData, consumed once
 * by processTpvResponse, and every charge is guarded by a two-minute Handler watchdog that
 * onRechargeFinished disarms.
 */
package es.beldevo.emt.activities

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import app.core.AnalyticsTracker
import app.core.AppLog
import app.core.MifareHelper
import app.core.PreferencesStore
import app.database.TransitRepository
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.errors3.ApiException
import app.errors3.ClientException
import app.errors3.ServerException
import app.nfc2.CheckNfcFragment
import app.nfc2.ReadNfcFragment
import app.nfc2.NfcOperationSelectorFragment
import booking.model.FareInfo
import booking.model.FullStatusResponse
import booking.model.ReservationInfo
import booking.model.Status
import app.session.SessionData
import app.nfc.BlockCardTask
import tasks.CancelUnblockTask
import app.nfc.ChargeCardTask
import app.nfc.ChargeEMTCardTask
import app.nfc.GetEMTCardTask
import app.nfc.NfcAsyncTask
import app.nfc.UnblockCardTask
import app.nfc.UnblockEMTCardTask

import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.TarjetaEMT

import java.net.HttpURLConnection
import java.sql.SQLException
import java.util.ArrayList
import java.util.TreeMap

/**
 * Holds one card session at a time: the card handle, the session read from it and the chosen title
 * sit in fields shared by every callback, so each new tag or task result overwrites what the
 * previous one left.
 */
class RecargaNFCActivity : BaseActivity() {

    companion object {
        /**
         * Request code for the payment web activity; onActivityResult matches it to copy the
         * payment extras into responseData.
         */
        private const val REQUEST_TPV = 11
        /**
         * Request code for the system NFC settings screen opened from the reactivation dialog; on
         * return the stored payment result is processed.
         */
        private const val REQUEST_ACTIVATE_NFC_DEVICE = 111
    }

    /**
     * Fragment last placed in frameLayout. Timeouts, tag handling and result dialogs branch on its
     * type, and onBackPressed re-reads it from the container after popping.
     */
    private var currentFragment: androidx.fragment.app.Fragment? = null

    /**
     * Null on devices without NFC; enableNfcDispatch and disableNfcDispatch then do nothing.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Built in onCreate together with intentFilters; both are handed to enableForegroundDispatch
     * in onResume.
     */
    private var pendingIntent: PendingIntent? = null
    private var intentFilters: Array<IntentFilter>? = null

    /**
     * Session read from the card; set by onReadFinished, cleared to null when a tag arrives on the
     * read or check screen, and its meta is replaced after unlock and recharge results.
     */
    private var operationData: SessionData? = null
    /**
     * Handle for the last discovered tag. MifareHelper.validate checks it before every write task,
     * and it is reachable from outside through getMifareCard.
     */
    private var mifareCard: MifareClassic? = null

    /**
     * Task started last. The read, unlock and recharge handlers clear it; the watchdog sets
     * aborted on it when it is a charge task.
     */
    private var currentTask: NfcAsyncTask<*, *, *>? = null

    /**
     * Progress dialog created by showTaskDialog; the reference is replaced on each call and kept
     * after dismissing.
     */
    private var taskDialog: DialogHelper.ProgressDialog? = null
    /**
     * The single alert on screen. Each path dismisses the previous one before assigning a new one,
     * so two alerts from this field never stack.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Found in onCreate; showMessage ignores every message while it is null.
     */
    private var messagesLayout: LinearLayout? = null

    /**
     * Fare picked on the selector. onOperationFinished uses its fare to choose between paying and
     * charging directly, and it is saved across recreation.
     */
    private var selectedTitle: FareInfo? = null
    /**
     * Reservation used as fallback title when no fare is selected; unlike selectedTitle it is not
     * saved in onSaveInstanceState.
     */
    private var alternateTitle: ReservationInfo? = null

    /**
     * Repository assigned in onCreate and used only by saveCardToDatabase.
     */
    private var database: TransitRepository? = null

    /**
     * False while a charge is running; set to true by onRechargeFinished or by a failed card
     * validation so that a pending watchdog does nothing.
     */
    private var operationFinished: Boolean = false
    /**
     * Recreated for every charge; its callbacks are removed before re-arming, when a result
     * arrives, and in onDestroy.
     */
    private var timeoutHandler: Handler? = null

    /**
     * Activity result code of the payment screen, held until processTpvResponse consumes it; saved
     * with responseData so a result waiting behind the NFC settings screen survives recreation.
     */
    private var responseCode: Int? = null
    /**
     * Extras copied from the payment result, keyed by name: referenciaEMT, referenciaTPV, result,
     * Ds_Response and pasoDelPago for OK, only pasoDelPago for CANCELED.
     */
    private var responseData: TreeMap<String, String?>? = null

    private val TAG = RecargaNFCActivity::class.java.simpleName

    /**
     * Turns an exception into a user message and appends its code. ServerException codes 10000 and
     * 10010 have their own strings; other server codes are reduced modulo 1000 and matched to HTTP
     * status constants, so 1503 yields the 503 text followed by a newline and "Error: 1503".
     * ClientException codes listed below have their own strings and every unlisted one gets
     * nfcexception_code_default; any other ApiException gets nfcexception_default.
     */
    private fun buildErrorMessage(exception: ApiException): String {

        val string: String
        val code = exception.code

        if (exception is ServerException) {
            string = when (code) {

                10000 -> {
                    resources.getString(R.string.nfcexception_code_wsconnectexception)
                }

                10010 -> {
                    resources.getString(R.string.nfcexception_code_wsioexception)
                }

                else -> {
                    // The remainder keeps the last three digits, so 404 and 2404 both pick the 404
                    // text; a negative code gives a negative remainder and lands in the other-code
                    // branch.
                    when (code % 1000) {

                        HttpURLConnection.HTTP_UNAVAILABLE ->
                            resources.getString(R.string.nfcexception_http_code_503)

                        HttpURLConnection.HTTP_NOT_FOUND ->
                            resources.getString(R.string.nfcexception_http_code_404)

                        HttpURLConnection.HTTP_BAD_REQUEST ->
                            resources.getString(R.string.nfcexception_http_code_400)

                        HttpURLConnection.HTTP_INTERNAL_ERROR ->
                            resources.getString(R.string.nfcexception_http_code_500)

                        else -> resources.getString(R.string.nfcexception_http_code_other)
                    }
                }
            }

        } else if (exception is ClientException) {
            string = when (code) {

                20001 ->
                    resources.getString(R.string.nfcexception_code_ioexception)

                20002 ->
                    resources.getString(R.string.nfcexception_code_taglostexception)

                20003 ->
                    resources.getString(R.string.nfcexception_code_mifareclassicnull)

                20006 ->
                    resources.getString(R.string.nfcexception_code_operationdatanull)

                20007 ->
                    resources.getString(R.string.nfcexception_code_blockidentifierlistnull)

                20008 ->
                    resources.getString(R.string.nfcexception_code_blockidentifierlistempty)

                20009 ->
                    resources.getString(R.string.nfcexception_code_blockauthenticationfailed)

                20010 ->
                    resources.getString(R.string.nfcexception_code_block2savenull)

                20011 ->
                    resources.getString(R.string.nfcexception_code_blocks2savenull)

                20012 ->
                    resources.getString(R.string.nfcexception_code_blocks2saveempty)

                20014 ->
                    resources.getString(R.string.nfcexception_code_unexpectedtagid)

                20015 ->
                    resources.getString(R.string.nfcexception_code_expectedcardcontentnull)

                20016 ->
                    resources.getString(R.string.nfcexception_code_expectedcardcontentemtpy)

                20017 ->
                    resources.getString(R.string.nfcexception_code_illegalblockcontent)

                20018 ->
                    resources.getString(R.string.nfcexception_code_operationtimeout)

                else -> resources.getString(R.string.nfcexception_code_default)
            }
        } else {
            string = resources.getString(R.string.nfcexception_default)
        }

        // The raw code is appended in every branch, including the generic ones.
        return "$string\nError: $code"
    }

    /**
     * Check screen, used while MifareClassic support is not recorded as true; a tag seen while it
     * is visible triggers the compatibility check in onNewIntent.
     */
    private fun showWelcomeFragment() {

        val transaction = supportFragmentManager.beginTransaction()

        currentFragment = CheckNfcFragment.newInstance()
        // The same tag serves as fragment tag and back stack name; onBackPressed finds the top
        // fragment by the entry name, so the two must stay equal in every show method.
        transaction.replace(R.id.frameLayout, currentFragment!!, CheckNfcFragment.logTag)
        transaction.addToBackStack(CheckNfcFragment.logTag)
        transaction.commit()
    }

    /**
     * Reader screen, used once MifareClassic support is stored as true; a tag seen while it is
     * visible starts a fresh card read.
     */
    private fun showReaderFragment() {

        val transaction = supportFragmentManager.beginTransaction()

        currentFragment = ReadNfcFragment.newInstance()
        transaction.replace(R.id.frameLayout, currentFragment!!, ReadNfcFragment.logTag)
        transaction.addToBackStack(ReadNfcFragment.logTag)
        transaction.commit()
    }

    private fun showSelectorFragment() {

        val transaction = supportFragmentManager.beginTransaction()

        // Selector screen, shown by onReadFinished after a successful read; the watchdogs and the
        // result dialogs act on it only while it is current.
        currentFragment = NfcOperationSelectorFragment.create2()
        transaction.replace(R.id.frameLayout, currentFragment!!, NfcOperationSelectorFragment.TAG)
        transaction.addToBackStack(NfcOperationSelectorFragment.TAG)
        transaction.commit()
    }

    /**
     * Runs the charge through ChargeEMTCardTask when the payment screen did not report success,
     * passing responseCode, amount, referenceEmt and paymentStep as task arguments in that order.
     * The watchdog is armed before validation so it also covers a task that hangs.
     */
    private fun startRechargeTask(
        responseCode: Int?,
        titleCode: Long?,
        alternativeTitle: Long?,
        amount: Int?,
        referenceEmt: String?,
        paymentStep: String?
    ) {

        // The flag is reset before arming so an earlier finished charge cannot silence this
        // watchdog; any old pending timeout is dropped and a new Handler is bound to the current
        // thread's looper.
        operationFinished = false
        timeoutHandler?.removeCallbacksAndMessages(null)
        timeoutHandler = Handler()

        // The watchdog fires after 120000 ms, which is two minutes. It acts only if no result has
        // arrived and the selector screen is still current. A running ChargeEMTCardTask is flagged as
        // aborted; otherwise a timeout dialog is shown and confirming it closes the activity.
        timeoutHandler!!.postDelayed({
            if (!operationFinished && currentFragment is NfcOperationSelectorFragment) {
                if (currentTask != null && currentTask is ChargeEMTCardTask) {
                    currentTask!!.aborted = true
                } else {
                    DialogHelper.getInstance().dismissDialog(alertDialog)
                    val msg =
                    if (amount != null && amount > 0) {
                        getString(R.string.atencion_timeout_excedido_retencion_realizada)
                    } else {
                        getString(R.string.atencion_timeout_excedido)
                    }
                    // No dialog is built once the activity is finishing or destroyed; the same
                    // check precedes every alert in the class.
                    if (!isDestroyed && !isFinishing) {
                        alertDialog = DialogHelper.getInstance().buildAlertDialog(
                            this,
                            getString(R.string.atencion),
                            msg,
                            getString(R.string.aceptar),
                            null,
                            object : DialogCallback() {
                                override fun onConfirm() {
                                    finish()
                                }
                            })
                        alertDialog!!.show()
                    }
                }
            }
        }, 120000)

        try {
            // If validate throws a ClientException the task is never started and the catch below
            // reports the code instead.
            MifareHelper.validate(mifareCard)
            val task = ChargeEMTCardTask(this)
            currentTask = task
            task.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                responseCode, amount, referenceEmt, paymentStep
            )

        } catch (ce: ClientException) {

            // The charge never started, so the watchdog is marked finished and disarmed; otherwise
            // it would later stack a timeout dialog over the one shown here.
            operationFinished = true
            timeoutHandler!!.removeCallbacksAndMessages(null)

            DialogHelper.getInstance().dismissDialog(alertDialog)
            // For code 20001 the user can try again with the card. Either button restarts
            // ChargeEMTCardTask with the same arguments.
            if (ce.code == 20001) {

                if (!isDestroyed && !isFinishing) {
                    alertDialog = DialogHelper.getInstance().buildAlertDialog(
                        this,
                        getString(R.string.atencion),
                        getString(R.string.atencion_tarjeta_no_detectada_retencion_cancelada),
                        getString(R.string.continuar),
                        getString(R.string.cancelar),
                        object : DialogCallback() {
                            override fun onConfirm() {
                                val task = ChargeEMTCardTask(this@RecargaNFCActivity)
                                currentTask = task
                                task.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    responseCode, amount, referenceEmt, paymentStep
                                )
                            }
                            override fun onCancel() {
                                val task = ChargeEMTCardTask(this@RecargaNFCActivity)
                                currentTask = task
                                task.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    responseCode, amount, referenceEmt, paymentStep
                                )
                            }
                        })
                    alertDialog!!.show()
                }
            } else {
                // Any other validation code ends the flow: the dialog shows buildErrorMessage and
                // confirming closes the activity.
                if (!isDestroyed && !isFinishing) {
                    alertDialog = DialogHelper.getInstance().buildAlertDialog(
                        this,
                        getString(R.string.titulo_error_tarjeta),
                        buildErrorMessage(ce),
                        getString(R.string.aceptar),
                        null,
                        object : DialogCallback() {
                            override fun onConfirm() {
                                finish()
                            }
                        })
                    alertDialog!!.show()
                }
            }
        }
    }

    /**
     * Starts GetEMTCardTask with no arguments; unlike the write paths, no card validation runs
     * first and no watchdog is armed.
     */
    private fun startCardReadTask() { // Lectura de la tarjeta NFC

        val task = GetEMTCardTask(this)
        currentTask = task
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Returns null for a null or empty list; otherwise a leading newline, then each message
     * followed by a blank line, so ["A", "B"] becomes "\nA\n\nB\n\n". It iterates over a copy of
     * the list rather than the caller's list.
     */
    private fun joinMessages(messages: List<String>?): String? {

        var buffer: StringBuilder? = null

        if (!messages.isNullOrEmpty()) {

            buffer = StringBuilder()
            buffer.append("\n")

            for (message in ArrayList(messages)) {
                buffer.append(message)
                buffer.append("\n\n")
            }
        }

        return buffer?.toString() ?: null
    }

    /**
     * Last element, or null for a null or empty list; used to put the final task message in the
     * bottom message bar.
     */
    private fun lastMessage(messages: List<String>?): String? {
        return if (messages != null && messages.isNotEmpty()) messages[messages.size - 1] else null
    }

    /**
     * Exposes the current card handle, which may be null before any tag is seen or when the tag is
     * not MifareClassic.
     */
    fun getMifareCard(): MifareClassic? {
        return mifareCard
    }

    /**
     * Exposes the current session; the unlock and recharge dialogs use it with !!, so it must be
     * set by then.
     */
    fun getOperationData(): SessionData? {
        return operationData
    }

    /**
     * Does nothing when no progress dialog was ever created; the reference stays set after
     * dismissing.
     */
    fun dismissTaskDialog() {
        if (taskDialog != null) {
            DialogHelper.getInstance().dismissDialog(taskDialog)
        }
    }

    // Abre la pasarela de pago web para la recarga del título seleccionado
    private fun launchPaymentWeb(fareInfo: FareInfo) {

        // Nothing happens unless the session has meta with a status; in that case no screen opens
        // and no dialog is shown.
        if (operationData != null && operationData!!.meta != null && operationData!!.meta!!.status != null) {

            val status = operationData!!.meta!!.status
            val intent = Intent(this, RecargaWebActivity::class.java)
            intent.putExtra("id_recarga_nfc", operationData!!.uidop)
            // The server base comes from a system property with a built-in fallback, and the page
            // is requested in NFC mode.
            intent.putExtra("url", (System.getProperty("emt.server") ?: "https://www.transit.example") + "/mobile/recargaFromApp.html?nfc=true")
            intent.putExtra("num_tarjeta", status!!.num.toString())
            intent.putExtra(
                "digito_control",
                (status.typeCtl * 1000 + status.subtypeCtl * 100 + status.control!!).toString()
            )
            intent.putExtra("id_titulo_recarga", fareInfo.code)
            intent.putExtra("op_preseleccionada", fareInfo.name)
            intent.putExtra("importe", fareInfo.fare)
            // The result comes back to onActivityResult under REQUEST_TPV.
            startActivityForResult(intent, REQUEST_TPV)
        }
    }

    /**
     * Starts BlockCardTask with t as the selected title code and a as that title's comp, falling
     * back to the alternate title's code when no fare is selected; with selectedTitle null and an
     * alternate title of code 7, t is null and a is 7. On validation code 20001 the user may retry
     * the block or, on cancel, run UnblockEMTCardTask with the same pair.
     */
    fun retryWriteOperation() {

        val t: Long? = if (selectedTitle != null) selectedTitle!!.code else null
        val a: Long? = if (selectedTitle != null) {
            selectedTitle!!.comp
        } else if (alternateTitle != null) {
            alternateTitle!!.code
        } else {
            null
        }

        try {
            MifareHelper.validate(mifareCard)
            val task = BlockCardTask(this)
            currentTask = task
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, t, a)

        } catch (ce: ClientException) {

            DialogHelper.getInstance().dismissDialog(alertDialog)

            if (!isDestroyed && !isFinishing) {
                if (ce.code == 20001) {
                    alertDialog = DialogHelper.getInstance().buildAlertDialog(
                        this,
                        getString(R.string.atencion),
                        getString(R.string.atencion_tarjeta_no_detectada),
                        getString(R.string.continuar),
                        getString(R.string.cancelar),
                        object : DialogCallback() {
                            override fun onConfirm() {
                                val task = BlockCardTask(this@RecargaNFCActivity)
                                currentTask = task
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, t, a)
                            }

                            override fun onCancel() {
                                val task = UnblockEMTCardTask(this@RecargaNFCActivity)
                                currentTask = task
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, t, a)
                            }
                        })
                } else {
                    alertDialog = DialogHelper.getInstance().buildAlertDialog(
                        this,
                        getString(R.string.titulo_error_tarjeta),
                        buildErrorMessage(ce),
                        getString(R.string.aceptar),
                        null,
                        object : DialogCallback() {
                            override fun onConfirm() {
                                finish()
                            }
                        })
                }
                // One show call covers both branches and runs only inside the finishing guard.
                alertDialog!!.show()
            }
        }
    }

    /**
     * Starts CancelUnblockTask directly, without validating the card first.
     */
    fun startCancelUnblockTask() {
        val task = CancelUnblockTask(this)
        currentTask = task
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Result handler for the unlock tasks. An exception gives an error dialog that closes the
     * activity; otherwise confirming either closes the activity or, when a status came back and
     * the selector is current, stores it as fresh meta and rebinds the selector's card views. The
     * last message also goes to the message bar.
     */
    fun onUnlockResult(
        p_canceled: Boolean,
        p_success: Boolean,
        p_exception: ApiException?,
        p_messages: List<String>?,
        p_status: Status?
    ) {

        reconfigureToolBar(null, resources.getString(R.string.nfc_fragment_title_result))
        currentTask = null

        if (p_exception != null) {

            var title = getString(R.string.titulo_error_tarjeta)
            // Task messages take priority over the generic text built from the exception code.
            val message =

                    if (!p_messages.isNullOrEmpty())
                        joinMessages(p_messages)
                    else
                        buildErrorMessage(p_exception)
            val buttonText = getString(R.string.aceptar)

            val cb = object : DialogCallback() {
                override fun onConfirm() {
                    finish()
                }
            }

            DialogHelper.getInstance().dismissDialog(alertDialog)
            if (!isDestroyed && !isFinishing) {
                alertDialog = DialogHelper.getInstance().buildAlertDialog(
                    this,
                    title,
                    message,
                    buttonText,
                    null,
                    cb)
                alertDialog!!.show()
            }

        } else {

            var title = if (p_canceled) {
                getString(R.string.texto_dialogo_post_desbloqueo_cancelado)
            } else {
                getString(R.string.titulo_dialogo_post_desbloqueo_finalizado)
            }

            // Precedence is task messages, then the cancelled text, then the success text, else
            // the unsuccessful text.
            val message =
                    if (!p_messages.isNullOrEmpty())
                        joinMessages(p_messages)
                    else if (p_canceled)
                        resources.getString(R.string.texto_dialogo_post_desbloqueo_cancelado)
                    else if (p_success)
                        resources.getString(R.string.texto_dialogo_post_desbloqueo_finalizado)
                    else
                        resources.getString(R.string.texto_dialogo_post_desbloqueo_finalizado_sin_exito)

            val buttonText = getString(R.string.aceptar)

            val cb = object : DialogCallback() {

                override fun onConfirm() {

                    if (p_status == null || currentFragment !is NfcOperationSelectorFragment) {
                        finish()
                    } else {
                        // A new FullStatusResponse carrying only the returned status replaces the
                        // session meta; getOperationData must not be null at this point.
                        val meta = FullStatusResponse()
                        meta.status = p_status
                        getOperationData()!!.meta = meta
                        (currentFragment as NfcOperationSelectorFragment).bindCardViews(
                            currentFragment!!.view!!
                        )
                    }
                }
            }

            DialogHelper.getInstance().dismissDialog(alertDialog)
            if (!isDestroyed && !isFinishing) {
                alertDialog = DialogHelper.getInstance().buildAlertDialog(
                    this,
                    title,
                    message,
                    buttonText,
                    null,
                    cb)
                alertDialog!!.show()
            }
        }

        // Runs in both branches, after the dialog has been shown.
        showMessage(lastMessage(p_messages))
    }

    /**
     * Validates the card, then starts UnblockCardTask. On code 20001 the user may retry it or
     * cancel into CancelUnblockTask; any other code shows the error and closes the activity on
     * confirm.
     */
    fun startCardRead() {
        try {
            MifareHelper.validate(mifareCard)
            val task = UnblockCardTask(this)
            currentTask = task
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } catch (ce: ClientException) {
            DialogHelper.getInstance().dismissDialog(alertDialog)
            if (!isDestroyed && !isFinishing) {
                if (ce.code == 20001) {
                    alertDialog = DialogHelper.getInstance().buildAlertDialog(
                        this,
                        getString(R.string.atencion),
                        getString(R.string.atencion_tarjeta_no_detectada),
                        getString(R.string.continuar),
                        getString(R.string.cancelar),
                        object : DialogCallback() {
                            override fun onConfirm() {
                                val task = UnblockCardTask(this@RecargaNFCActivity)
                                currentTask = task
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            }

                            override fun onCancel() {
                                val task = CancelUnblockTask(this@RecargaNFCActivity)
                                currentTask = task
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            }
                        })
                } else {
                    alertDialog = DialogHelper.getInstance().buildAlertDialog(
                        this,
                        getString(R.string.titulo_error_tarjeta),
                        buildErrorMessage(ce),
                        getString(R.string.aceptar),
                        null,
                        object : DialogCallback() {
                            override fun onConfirm() {
                                finish()
                            }
                        })
                }
                alertDialog!!.show()
            }
        }
    }

    /**
     * Requires both an adapter and a fragment; onCreate always places a fragment, so on a device
     * with NFC dispatch is turned off in every onPause.
     */
    private fun disableNfcDispatch() {
        if (nfcAdapter != null && currentFragment != null) {
            nfcAdapter!!.disableForegroundDispatch(this)
        }
    }

    /**
     * Called from onResume; tags matching intentFilters are then delivered to onNewIntent through
     * pendingIntent instead of other apps.
     */
    private fun enableNfcDispatch() {
        if (nfcAdapter != null && currentFragment != null) {
            nfcAdapter!!.enableForegroundDispatch(this, pendingIntent, intentFilters, null)
        }
    }

    /**
     * Consumes the stored payment result: RESULT_OK goes to handlePaymentResult, RESULT_CANCELED
     * to continuePayment, and any other code does nothing. The finally block clears both fields
     * even if a handler throws, so each stored result is processed at most once.
     */
    private fun processTpvResponse() {
        try {
            if ((responseCode != null) && (RESULT_OK == responseCode)) {
                handlePaymentResult()
            }

            if ((responseCode != null) && (responseCode!! == RESULT_CANCELED)) {
                continuePayment()
            }
        } finally {
            responseCode = null
            responseData = null
        }
    }

    /**
     * For a cancelled payment with extras, restarts the charge with the payment step as the
     * response code; without extras only a message is shown. pasoDelPago defaults to 10000 when
     * missing or not numeric, so "3" gives 3 and "x" gives 10000. selectedTitle must be set here.
     */
    private fun continuePayment() {
        if (responseData != null) {
            responseData?.let {
                var paymentStep = 10000
                val stepStr = it["pasoDelPago"]
                if (stepStr != null) {
                    try {
                        paymentStep = stepStr.toInt()
                    } catch (ex: java.lang.Exception) {
                    }
                }
                // referenceEmt and paymentStep are passed as null on this path.
                startRechargeTask(
                    paymentStep,
                    selectedTitle!!.code,
                    selectedTitle!!.comp,
                    selectedTitle!!.fare,
                    null,
                    null)
            }
        } else {
            showMessage(resources.getString(R.string.pago_abortado))
        }
    }

    /**
     * If result equals "true" ignoring case, startPaymentTask runs ChargeCardTask with both
     * gateway references; any other value runs startRechargeTask with Ds_Response as the response
     * code, defaulting to 10000 when missing or not numeric, so "42" gives 42. No extras at all
     * only shows an error message.
     */
    private fun handlePaymentResult() {
        if (responseData != null) {
            responseData?.let {
                val result = it["result"]?.lowercase()
                if ("true" == result) {
                    startPaymentTask(
                        selectedTitle!!.code,
                        selectedTitle!!.comp,
                        selectedTitle!!.fare,
                        it["referenciaEMT"],
                        it["referenciaTPV"]
                    )
                } else {
                    var dsResponse = 10000
                    val dsResponseStr = it["Ds_Response"]
                    if (dsResponseStr != null) {
                        try {
                            dsResponse = dsResponseStr.toInt()
                        } catch (ex: java.lang.Exception) {
                        }
                    }
                    val pasoDelPago = it["pasoDelPago"]
                    startRechargeTask(
                        dsResponse,
                        selectedTitle!!.code,
                        selectedTitle!!.comp,
                        selectedTitle!!.fare,
                        it["referenciaEMT"],
                        pasoDelPago)
                }
            }
        } else {
            showMessage(resources.getString(R.string.pago_realizado_error_parametros))
        }
    }

    /**
     * Arms the same two-minute watchdog as startRechargeTask, but aborts only a running
     * ChargeCardTask, then validates the card and starts ChargeCardTask with title,
     * alternativeTitle, amount and both references in that order.
     */
    private fun startPaymentTask(
        title: Long?,                // Título principal
        alternativeTitle: Long?,
        amount: Int?,
        referenceEmt: String?,       // Referencia EMT de la pasarela de pago
        referenceTpv: String?        // Referencia TPV de la pasarela de pago
    ) {

        operationFinished = false
        timeoutHandler?.removeCallbacksAndMessages(null)
        timeoutHandler = Handler()

        timeoutHandler!!.postDelayed({
            if (!operationFinished && currentFragment is NfcOperationSelectorFragment) {
                if (currentTask != null && currentTask is ChargeCardTask) {
                    currentTask!!.aborted = true
                } else {
                    DialogHelper.getInstance().dismissDialog(alertDialog)
                    val msg =
                        if (amount != null && amount > 0) {
                            getString(R.string.atencion_timeout_excedido_retencion_realizada)
                        } else {
                            getString(R.string.atencion_timeout_excedido)
                        }
                    if (!isDestroyed && !isFinishing) {
                        alertDialog = DialogHelper.getInstance().buildAlertDialog(
                            this,
                            getString(R.string.atencion),
                            msg,
                            getString(R.string.aceptar),
                            null,
                            object : DialogCallback() {
                                override fun onConfirm() {
                                    finish()
                                }
                            })
                        alertDialog!!.show()
                    }
                }
            }
        }, 120000)

        try {
            MifareHelper.validate(mifareCard)
            val task = ChargeCardTask(this)
            currentTask = task
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, title, alternativeTitle, amount, referenceEmt, referenceTpv)

        } catch (ce: ClientException) {

            operationFinished = true
            timeoutHandler!!.removeCallbacksAndMessages(null)

            DialogHelper.getInstance().dismissDialog(alertDialog)
            // On code 20001 a positive amount selects the retention variant of the
            // card-not-detected text; the confirm button retries ChargeCardTask with identical
            // arguments.
            if (ce.code == 20001) {

                val msg =
                    if (amount != null && amount > 0) {
                        getString(R.string.atencion_tarjeta_no_detectada_retencion_realizada)
                    } else {
                        getString(R.string.atencion_tarjeta_no_detectada)
                    }

                if (!isDestroyed && !isFinishing) {
                    alertDialog = DialogHelper.getInstance().buildAlertDialog(
                        this,
                        getString(R.string.atencion),
                        msg,
                        getString(R.string.aceptar),
                        getString(R.string.cancelar),
                        object : DialogCallback() {
                            override fun onConfirm() {
                                val task = ChargeCardTask(this@RecargaNFCActivity)
                                currentTask = task
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, title, alternativeTitle, amount, referenceEmt, referenceTpv)
                            }
                            override fun onCancel() {
                                val task = ChargeEMTCardTask(this@RecargaNFCActivity)
                                currentTask = task
                                // Cancelling starts ChargeEMTCardTask with step 4 and the same
                                // amount and references, instead of retrying ChargeCardTask.
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 4, amount, referenceEmt, referenceTpv)
                            }
                        })
                    alertDialog!!.show()
                }

            } else {
                // Any other validation code shows the formatted error and closes the activity on
                // confirm.
                if (!isDestroyed && !isFinishing) {
                    alertDialog = DialogHelper.getInstance().buildAlertDialog(
                        this,
                        getString(R.string.titulo_error_tarjeta),
                        buildErrorMessage(ce),
                        getString(R.string.aceptar),
                        null,
                        object : DialogCallback() {
                            override fun onConfirm() {
                                finish()
                            }
                        })
                    alertDialog!!.show()
                }
            }
        }
    }

    /**
     * Handles the outcome of the block step. Errors and cancellations show an informational dialog
     * and leave the screen open. On success the order of checks picks the next step: a positive
     * fare opens the payment web; a null or zero fare charges with the title code in the
     * alternativeTitle slot; a negative fare falls through to the alternate title, and with
     * neither a charge with no titles runs.
     */
    fun onOperationFinished(
        p_canceled: Boolean,
        p_success: Boolean,
        p_exception: ApiException?,
        messages: List<String>?
    ) {

        // With a ready session and the selector visible, its actions are hidden before any result
        // dialog appears.
        if (operationData != null && operationData!!.ready && currentFragment != null && currentFragment is NfcOperationSelectorFragment && currentFragment!!.isVisible) {
            (currentFragment as NfcOperationSelectorFragment).hideActions()
        }

        DialogHelper.getInstance().dismissDialog(alertDialog)

        // Both cases build the dialog without a callback and also push the last message to the
        // message bar.
        if (p_exception != null || p_canceled) { // Error o bloqueo cancelado: se informa al usuario

            var title: String? = null
            var message: String? = null

            if (p_exception != null) {
                title = getString(R.string.titulo_error_tarjeta)
                message = if (!messages.isNullOrEmpty())
                    joinMessages(messages)
                else
                    buildErrorMessage(p_exception)
            } else if (p_canceled) {
                title = getString(R.string.titulo_dialogo_post_bloqueo_cancelado)
                message =
                    if (!messages.isNullOrEmpty())
                        joinMessages(messages)
                    else
                        resources.getString(R.string.texto_dialogo_post_bloqueo_cancelado)
            }

            if (!isDestroyed && !isFinishing) {
                alertDialog = DialogHelper.getInstance().buildAlertDialog(
                    this, title, message
                )
                alertDialog!!.show()
            }

            showMessage(lastMessage(messages))

        } else { // Bloqueo realizado: se continúa con el pago o con la carga

            if (p_success && selectedTitle != null && selectedTitle!!.fare != null && selectedTitle!!.fare!! > 0) {
                launchPaymentWeb(selectedTitle!!)
                return
            }

            if (p_success && selectedTitle != null) {
                if (selectedTitle!!.fare == null) {
                    startPaymentTask(
                        null,
                        selectedTitle!!.code,
                        null,
                        null, // Pago
                        null  // TPV
                    )
                    return
                }
                if (selectedTitle!!.fare == 0) {
                    startPaymentTask(
                        null,
                        selectedTitle!!.code,
                        null,
                        null,  // Pago
                        null   // TPV
                    )
                    return
                }
            }

            if (p_success && alternateTitle != null) {
                startPaymentTask(null, alternateTitle!!.code, null, null, null)
                return
            }

            // An unsuccessful block without an exception or cancellation shows a dialog only when
            // there are messages; with none, nothing is shown.
            if (p_success) {
                startPaymentTask(null, null, null, null, null)
            } else if (!messages.isNullOrEmpty()) {

                val message = joinMessages(messages)

                if (!isDestroyed && !isFinishing) {
                    alertDialog = DialogHelper.getInstance().buildAlertDialog(
                        this,
                        getString(R.string.titulo_dialogo_post_carga_finalizado),
                        message
                    )

                    alertDialog!!.show()
                }
                showMessage(lastMessage(messages))
            }
        }
    }


    /**
     * Final step of a charge. The task is cleared, the operation marked finished and the watchdog
     * disarmed first, so a late timeout cannot fire over the result. operationData must be set,
     * and when no status is passed its existing meta must exist too. Title and message follow the
     * same precedence as the other handlers; an unsuccessful, non-cancelled result without
     * messages leaves the message null.
     */
    fun onRechargeFinished(canceled: Boolean, success: Boolean, cause: ApiException?, messages: List<String>?, status: Status?) {

        reconfigureToolBar(null, resources.getString(R.string.nfc_fragment_title_result))
        currentTask = null            /* La tarea ha finalizado */
        operationFinished = true
        timeoutHandler?.removeCallbacksAndMessages(null)

        val data = operationData!!
        val md = data.meta
        val modifiedMeta = FullStatusResponse()

        // The new meta takes the status reported by the task, or the previous one. renew and
        // titles are left empty instead of copied. The meta is stored only when a status is known.
        if (status != null) {
            // The status reported by the task wins; only when it is null is the previous status
            // carried over.
            modifiedMeta.status = status
        } else {
            modifiedMeta.status = md!!.status
        }
        if (modifiedMeta.status != null) {
            data.meta = modifiedMeta
        }

        val title : String?
        var message : String? = null

        if (cause != null) {
            title = getString(R.string.titulo_error_tarjeta)
            message = if (!messages.isNullOrEmpty()) joinMessages(messages) else buildErrorMessage(cause)
        } else {
            title = if (canceled) getString(R.string.titulo_dialogo_post_carga_cancelado) else getString(R.string.titulo_dialogo_post_carga_finalizado)
            if (!messages.isNullOrEmpty()) {
                message = joinMessages(messages)
            } else if (canceled) {
                message = resources.getString(R.string.texto_dialogo_post_carga_cancelado)
            } else if (success) {
                message = resources.getString(R.string.texto_dialogo_post_carga_finalizado)
            }
        }

        DialogHelper.getInstance().dismissDialog(alertDialog)
        if (!isDestroyed && !isFinishing) {
            alertDialog = DialogHelper.getInstance().buildAlertDialog(
                this, title, message,
                getString(R.string.aceptar), null, object : DialogCallback() {
                    override fun onConfirm() {

                        // Confirm closes the activity when no status is known or the selector is
                        // no longer current; otherwise the new meta is stored again and the
                        // selector's card views are rebound.
                        if (modifiedMeta.status == null || currentFragment !is NfcOperationSelectorFragment) {
                            finish()
                        } else {
                            getOperationData()!!.meta = modifiedMeta
                            (currentFragment as NfcOperationSelectorFragment).bindCardViews(currentFragment!!.view!!)
                        }
                    }
                })
            alertDialog!!.show()
        }

        // The last message also appears in the message bar, whatever the outcome.
        showMessage(lastMessage(messages))
    }

    /**
     * Ignores null or empty text and a missing layout. The text is also set as content description
     * so accessibility services read it, and the layout is revealed 100 ms later on the UI thread.
     */
    private fun showMessage(message: String?) {
        if ((message != null) && (message.isNotEmpty()) && (messagesLayout != null)) {
            val tv = findViewById<TextView>(R.id.mensajesRecargaNFCTV)
            tv.contentDescription = message
            tv.text = message
            val handler = Handler()
            handler.postDelayed({
                runOnUiThread { messagesLayout!!.visibility = View.VISIBLE }
            }, 100)
        }
    }


    /**
     * The selected fare is read by retryWriteOperation, onOperationFinished and the payment result
     * handlers.
     */
    fun setSelectedTitle(fi: FareInfo?) {
        selectedTitle = fi
    }

    /**
     * Fallback title for the block and charge steps when no fare is selected.
     */
    fun setAlternateTitle(ri: ReservationInfo?) {
        alternateTitle = ri
    }

    /**
     * Builds a progress dialog bound to the given task, keeps it for dismissTaskDialog and returns
     * it; each call replaces the stored reference.
     */
    fun showTaskDialog(task: NfcAsyncTask<*, *, *>, title: String, message: String): DialogHelper.ProgressDialog {
        taskDialog = DialogHelper.getInstance().createProgressDialog(this, task, title, message)
        taskDialog?.show()
        return taskDialog!!
    }

    /**
     * Successful reads with session data store it and move to the selector with no dialog; a
     * successful read without data does nothing. Exceptions and unsuccessful reads show a dialog
     * whose confirm closes the activity.
     */
    fun onReadFinished(p_canceled: Boolean, p_success: Boolean, p_exception: ApiException?, p_sessionData: SessionData?, list: List<String>?) {

        currentTask = null

        if (p_exception != null) {

            DialogHelper.getInstance().dismissDialog(alertDialog)

            val message =
                    if (!list.isNullOrEmpty())
                        joinMessages(list)
                    else
                        buildErrorMessage(p_exception)

            val cb = object : DialogCallback() {
                override fun onConfirm() {
                    finish()
                }
            }

            if (!isDestroyed && !isFinishing) {
                alertDialog = DialogHelper.getInstance().buildAlertDialog(
                    this,
                    getString(R.string.titulo_error_tarjeta),
                    message,
                    getString(R.string.aceptar),
                    null,
                    cb)
                alertDialog!!.show()
            }

        } else {

            // The success branch does not dismiss alertDialog, so an alert already on screen stays
            // while the selector appears.
            if (p_success) {

                if (p_sessionData != null) {
                    operationData = p_sessionData
                    showSelectorFragment()
                }

            } else {

                DialogHelper.getInstance().dismissDialog(alertDialog)

                val title = if (p_canceled) {
                    getString(R.string.titulo_dialogo_post_lectura_cancelado)
                } else {
                    getString(R.string.titulo_dialogo_post_lectura_incompleto)
                }

                val message =
                    if (!list.isNullOrEmpty())
                        joinMessages(list)
                    else if (p_canceled)
                        resources.getString(R.string.texto_dialogo_post_lectura_cancelado)
                    else
                        resources.getString(R.string.texto_dialogo_post_lectura_incompleto)

                val cb = object : DialogCallback() {
                    override fun onConfirm() {
                        finish()
                    }
                }

                if (!isDestroyed && !isFinishing) {
                    alertDialog = DialogHelper.getInstance().buildAlertDialog(
                        this,
                        title,
                        message,
                        getString(R.string.aceptar),
                        null,
                        cb)
                    alertDialog!!.show()
                }
            }
        }
    }

    /**
     * Lets code outside the activity close the screen.
     */
    fun closeActivity() {
        finish()
    }

    /**
     * Always reports the charge as cancelled, so the dialog gets the cancelled title and, with an
     * empty list, the cancelled text.
     */
    fun reportRechargeMessages(p_success: Boolean, p_exception: ApiException?, messages: List<String>, status: Status?) {
        onRechargeFinished(true, p_success, p_exception, messages, status)
    }

    fun closeAfterDialog() {
        finish()
    }

    /**
     * For REQUEST_TPV the result code is always stored, while extras are copied only for OK or
     * CANCELED with extras. The card is then validated: if it passes, the result is processed at
     * once; if it fails on a device listed in the devices array, the user may open NFC settings,
     * with processing on return, or cancel and process immediately; other devices process
     * immediately.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Vuelta de los ajustes de NFC
        if (requestCode == REQUEST_ACTIVATE_NFC_DEVICE) {
            // Processes the payment result stored before the settings screen was opened.
            processTpvResponse()
        }

        // Vuelta de la pasarela de pago
        if (requestCode == REQUEST_TPV) {

            responseCode = resultCode

            if ((responseCode != null) && (RESULT_OK == responseCode) && (data != null)) {
                val bundle = data.extras
                if (bundle != null) {
                    responseData = TreeMap()
                    responseData!!["referenciaEMT"] = bundle.getString("referenciaEMT")
                    responseData!!["referenciaTPV"] = bundle.getString("referenciaTPV")
                    // The boolean extra is stored as "true" or "false", the form
                    // handlePaymentResult compares against.
                    responseData!!["result"] = bundle.getBoolean("result").toString()
                    // Missing Ds_Response and pasoDelPago both default to 10000 and are kept as
                    // strings.
                    responseData!!["Ds_Response"] = bundle.getString("Ds_Response", "10000")
                    responseData!!["pasoDelPago"] = bundle.getInt("pasoDelPago", 10000).toString()
                }
            }

            // A cancelled payment carries only the payment step, which continuePayment uses as the
            // response code.
            if ((responseCode != null) && (responseCode!! == RESULT_CANCELED) && (data != null)) {
                val bundle = data.extras
                if (bundle != null) {
                    responseData = TreeMap()
                    responseData!!["pasoDelPago"] = bundle.getInt("pasoDelPago", 10000).toString()
                }
            }

            try {
                MifareHelper.validate(mifareCard)
                processTpvResponse()

            } catch (ce: ClientException) {

                val deviceIncompatibleNfc = resources.getStringArray(R.array.devices)

                // Build.DEVICE is compared exactly against each entry of the resource array.
                if (Build.DEVICE in deviceIncompatibleNfc) {

                    DialogHelper.getInstance().dismissDialog(alertDialog)

                    if (!isDestroyed && !isFinishing) {
                        alertDialog = DialogHelper.getInstance().buildAlertDialog(
                            this,
                            getString(R.string.titulo_error_tarjeta),
                            getString(R.string.dialogo_reactivacion_nfc),
                            getString(R.string.dialogo_reactivacion_nfc_ir_a_ajustes),
                            getString(R.string.dialogo_reactivacion_nfc_cancelar),
                            object : DialogCallback() {
                                override fun onConfirm() {
                                    startActivityForResult(
                                        Intent(Settings.ACTION_NFC_SETTINGS),
                                        REQUEST_ACTIVATE_NFC_DEVICE
                                    )
                                }

                                override fun onCancel() {
                                    processTpvResponse()
                                }
                            })
                        alertDialog!!.show()
                    }

                } else {
                    processTpvResponse()
                }
            }
        }
    }

    /**
     * Finishes from the check or read screen or with an empty stack: those first screens are also
     * on the back stack, so popping them would leave frameLayout empty. From deeper screens it
     * pops one entry and re-reads currentFragment from the container.
     */
    override fun onBackPressed() {
        var topFragment: Fragment? = null
        if (supportFragmentManager.backStackEntryCount > 0) {
            // The entry name equals the fragment tag set by the show methods, so the tag lookup
            // finds the top fragment.
            val topFragmentKey = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1).name
            topFragment = supportFragmentManager.findFragmentByTag(topFragmentKey)
        }
        if ((topFragment == null) || (topFragment is CheckNfcFragment) || (topFragment is ReadNfcFragment)) {
            finish()
        } else {
            super.onBackPressed()
            currentFragment = supportFragmentManager.findFragmentById(R.id.frameLayout)
        }
    }

    /**
     * Builds the foreground dispatch pieces and picks the first screen from the stored
     * MifareClassic support flag: true shows the reader, false or unknown shows the check screen.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.recargas_nfc_activity)

        setToolbarTitle(getString(R.string.recargasNFC))

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // SINGLE_TOP makes tag intents reach onNewIntent on this instance instead of starting a
        // new one.
        val topIntent = Intent(this, RecargaNFCActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_MUTABLE lets the system fill the tag extras into the pending intent.
        pendingIntent = PendingIntent.getActivity(
            this,
            0,
            topIntent,
            PendingIntent.FLAG_MUTABLE
        )

        val filter = IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        intentFilters = arrayOf(filter)

        // Nullable: null means no compatibility check has stored a result yet.
        val nfCompatibility = PreferencesStore.getInstance(this).mifareClassicSupport

        if (nfCompatibility != null && nfCompatibility) {
            showReaderFragment()
        } else {
            showWelcomeFragment()
        }

        messagesLayout = findViewById<LinearLayout>(R.id.mensajesRecargaNFC)

        database = EmtApp.dataService
    }

    /**
     * Drops any pending watchdog so no timeout dialog is built after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        timeoutHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Every discovered tag is tracked and becomes mifareCard; if reading the tag extras throws, a
     * non-cancelable dialog closes the activity. The visible fragment then decides: the reader
     * clears the session and starts a fresh read, the check screen records MifareClassic support
     * from the tag's tech list and offers to recreate or close.
     */
    @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    override fun onNewIntent(intent: Intent) {

        val action = intent.action

        if (NfcAdapter.ACTION_TAG_DISCOVERED == action) {

            // Seguimiento de uso
            AnalyticsTracker.getInstance().trackOther(this, AnalyticsTracker.OtherEvent.NFC_READ_CARD_BALANCE)

            val nfcTag: Tag?

            try {
                nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
                // MifareClassic.get returns null for tags without that technology, so mifareCard
                // can become null here without an exception.
                mifareCard = MifareClassic.get(nfcTag)
            } catch (e: Exception) {

                AnalyticsTracker.getInstance().trackOther(this, AnalyticsTracker.OtherEvent.ERROR_WHILE_GETTING_CARD_TECH)

                val alertDialogBuilder = DialogHelper.getInstance().createBuilder(this)
                alertDialogBuilder.setTitle(R.string.nfc_title_error_while_getting_mifareclassic)
                alertDialogBuilder.setMessage(R.string.nfc_message_error_while_getting_mifareclassic)
                alertDialogBuilder.setCancelable(false)
                alertDialogBuilder.setPositiveButton(
                    resources.getText(R.string.aceptar)
                ) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
                alertDialogBuilder.create().show()
                return
            }

            if (currentFragment != null && currentFragment is ReadNfcFragment) {
                if (currentFragment!!.isVisible) {
                    operationData = null
                    startCardReadTask()
                }
            }

            if (currentFragment != null && currentFragment is CheckNfcFragment) {
                if (currentFragment!!.isVisible) {
                    operationData = null
                    var isNfcCompatible = false
                    val nfcCompatibility = PreferencesStore.getInstance(this).mifareClassicSupport
                    // True only when no result was stored before; it is read before the new result
                    // is saved below.
                    val firstCheck = nfcCompatibility == null
                    if (nfcTag?.techList != null) {
                        for (s in nfcTag.techList) {
                            if ("android.nfc.tech.MifareClassic" == s) {
                                isNfcCompatible = true
                                break
                            }
                        }
                        // Saved only when the tag reports a tech list; a later recreate reads it
                        // in onCreate.
                        PreferencesStore.getInstance(this).setMifareClassicSupport(isNfcCompatible)
                    }

                    DialogHelper.getInstance().dismissDialog(alertDialog)

                    val alertDialogBuilder = DialogHelper.getInstance().createBuilder(this)

                    if (isNfcCompatible) {
                        alertDialogBuilder.setTitle(R.string.titulo_dispositivo_compatible_con_nfc)
                        alertDialogBuilder.setMessage(R.string.mensaje_dispositivo_compatible_con_nfc)
                    } else {
                        alertDialogBuilder.setTitle(R.string.titulo_dispositivo_no_compatible_con_nfc)
                        alertDialogBuilder.setMessage(R.string.mensaje_dispositivo_no_compatible_con_nfc)

                        // Si ya se había comprobado antes, se ofrece no volver a preguntar
                        if (!firstCheck) {
                            // Checking the box stores setNfcTestShown(false) and unchecking stores
                            // true.
                            val checkBoxLayout = View.inflate(this, R.layout.checkbox, null)
                            val checkBox = checkBoxLayout.findViewById<CheckBox>(R.id.checkbox)
                            checkBox.setOnCheckedChangeListener { _, isChecked ->
                                PreferencesStore.getInstance(this).setNfcTestShown(!isChecked)
                            }
                            checkBox.setText(R.string.mensaje_dispositivo_no_compatible_con_nfc_omitible_pregunta)
                            alertDialogBuilder.setView(checkBoxLayout)
                        }
                    }

                    alertDialogBuilder.setCancelable(false)
                    alertDialogBuilder.setPositiveButton(
                        resources.getText(R.string.aceptar)
                    ) { dialog, _ ->
                        dialog.dismiss()
                        if (isNfcCompatible) {
                            // recreate reruns onCreate, which now finds support stored as true and
                            // shows the reader screen.
                            recreate()
                        } else {
                            finish()
                        }
                    }

                    alertDialog = alertDialogBuilder.create()
                    alertDialog!!.show()
                }
            }
        }
    }

    /**
     * A failure while turning off dispatch shows an error dialog that closes the activity on
     * confirm.
     */
    override fun onPause() {

        super.onPause()

        try {
            disableNfcDispatch()
        } catch (ce: Exception) {

            if (!isDestroyed  && !isFinishing) {
                DialogHelper.getInstance().dismissDialog(alertDialog)

                alertDialog = DialogHelper.getInstance().buildAlertDialog(
                    this,
                    getString(R.string.titulo_error_tarjeta),
                    getString(R.string.text_error_tarjeta),
                    getString(R.string.aceptar),
                    null,
                    object : DialogCallback() {
                        override fun onConfirm() {
                            finish()
                        }
                    })
                alertDialog!!.show()
            }
        }
    }

    /**
     * Restores only the selected title and the pending payment result; the type checks give null
     * for missing or mismatched values. The card handle, session and alternate title are not
     * restored.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {

        super.onRestoreInstanceState(savedInstanceState)

        var savedData : Any? = savedInstanceState.getSerializable("selectedTitle")
        selectedTitle = if (savedData is FareInfo) savedData else null

        savedData = savedInstanceState.getSerializable("tpvResponseCode")
        responseCode = if (savedData is Int) savedData else null

        savedData = savedInstanceState.getSerializable("tpvResponseData")
        responseData = if (savedData is TreeMap<*, *>) savedData as TreeMap<String, String?>? else null

    }

    /**
     * Dispatch is turned on again on every resume; a failure shows an error dialog that closes the
     * activity.
     */
    override fun onResume() {

        super.onResume()

        try {
            enableNfcDispatch()
        } catch (ce: Exception) {

            DialogHelper.getInstance().dismissDialog(alertDialog)

            if (!isDestroyed  && !isFinishing) {
                alertDialog = DialogHelper.getInstance().buildAlertDialog(
                    this,
                    getString(R.string.titulo_error_tarjeta),
                    getString(R.string.text_error_tarjeta),
                    getString(R.string.aceptar),
                    null,
                    object : DialogCallback() {
                        override fun onConfirm() {
                            finish()
                        }
                    })
                alertDialog!!.show()
            }
        }

        // Same condition as in onOperationFinished: a ready session on the visible selector has
        // its actions hidden again after returning.
        if ((operationData != null) && (operationData!!.ready) && (currentFragment != null) && (currentFragment is NfcOperationSelectorFragment) && (currentFragment!!.isVisible)) {
            (currentFragment as NfcOperationSelectorFragment).hideActions()
        }
    }

    /**
     * Keeps the selected title and a payment result that may still be waiting behind the NFC
     * settings screen.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)

        outState.putSerializable("selectedTitle", selectedTitle)
        outState.putSerializable("tpvResponseCode", responseCode)
        outState.putSerializable("tpvResponseData", responseData)
    }

    /**
     * Saves the card from the current status only when an equal card is not already stored. The
     * number is status.num, the control field uses the same packing as launchPaymentWeb, and the
     * name joins type and number, so type X with number 123 gives "X 123". A null status saves
     * nothing; a SQLException is logged and otherwise ignored.
     */
    fun saveCardToDatabase() {

        val md = operationData!!.meta
        // Throws at once if the session has no meta, before any card fields are read.
        md!!
        val status = md.status

        if (status != null) {

            val tarjetaEMTDI = status.num.toString()
            val tarjetaEMTDD = (status.typeCtl * 1000 + status.subtypeCtl * 100 + status.control!!).toString()

            val tarjetaEMT = TarjetaEMT()
            tarjetaEMT.numero = tarjetaEMTDI
            tarjetaEMT.dd = tarjetaEMTDD
            tarjetaEMT.nombre = status.type.toString() + " " + status.num
            tarjetaEMT.tipo = status.title

            try {

                if (!database!!.existsTarjeta(tarjetaEMT)) { // La tarjeta no está en la base de datos, la añadimos
                    database!!.addTarjeta(tarjetaEMT)
                }

            } catch (e: SQLException) {
                AppLog.logException(TAG, e)
            }
        }
    }
}
