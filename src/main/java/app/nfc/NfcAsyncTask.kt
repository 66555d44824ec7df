package app.nfc

import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import app.core.AppLog
import app.core.MifareHelper
import app.dialogs.DialogHelper
import app.errors3.ApiException
import app.errors3.ClientException
import app.session.SessionData
import booking.model.OrderedBlock
import es.beldevo.emt.activities.RecargaNFCActivity

/**
 * Base of the card tasks that RecargaNFCActivity runs. A task keeps its outcome (success, error,
 * the server's messages) for its onPostExecute, which hands it to the activity. The progress dialog
 * that a task shows sets cancelled from its Cancel button; the activity's watchdog sets aborted.
 */
abstract class NfcAsyncTask<Params, Progress, Result>(activity: RecargaNFCActivity) :
    AsyncTask<Params, Progress, Result>() {

    val activity: RecargaNFCActivity? = activity

    /**
     * The context MifareHelper vibrates with between connection attempts.
     */
    val context: Context?
        get() = activity

    protected abstract val tag: String

    var success = false

    var error: ApiException? = null

    /**
     * Set by the user through the progress dialog's Cancel button.
     */
    @Volatile
    var cancelled = false

    /**
     * Set by the activity when the operation ran past its time limit.
     */
    @Volatile
    var aborted = false

    val messages: MutableList<String> = ArrayList()

    var progressDialog: DialogHelper.ProgressDialog? = null

    /**
     * While MifareHelper waits for the card to come back, the dialog shows the wait text and its
     * Cancel button can be used; otherwise it asks to keep the card still and Cancel is disabled.
     */
    var dialogCancelable = false
        set(value) {
            field = value
            activity?.runOnUiThread {
                progressDialog?.let {
                    it.setWaiting(value)
                    it.getButton(DialogInterface.BUTTON_NEGATIVE)?.isEnabled = value && !cancelled
                }
            }
        }

    fun resetResult() {
        success = false
        error = null
    }

    fun resetMessages() {
        messages.clear()
    }

    /**
     * Keeps a server message for the result dialog. Null or empty messages are dropped.
     */
    fun addMessage(message: String?) {
        if (!message.isNullOrEmpty()) {
            messages.add(message)
        }
    }

    /**
     * Keeps the message like addMessage and also shows it in the progress dialog.
     */
    fun showMessage(message: String?) {
        addMessage(message)
        if (!message.isNullOrEmpty()) {
            activity?.runOnUiThread { progressDialog?.setMessage(message) }
        }
    }

    fun checkMifareClassic() {
        if (activity?.getMifareCard() == null) {
            AppLog.logError(tag, "checkMifareClassic", "mifareClassic nulo")
            throw ClientException(20003)
        }
    }

    fun checkNfcOperationData() {
        if (activity?.getOperationData() == null) {
            AppLog.logError(tag, "checkNfcOperationData", "nfcOperationData nulo")
            throw ClientException(20006)
        }
    }

    /**
     * Waits for the card (retrying the connection) and writes the blocks. Returns the result code
     * that the service expects for the write: 0 written (or nothing to write), 4 cancelled by the
     * user, 11 aborted by the time limit, otherwise the card error's code (kept in error).
     */
    fun runWithRetry(blocks: List<OrderedBlock>?, sessionData: SessionData): Int {
        if (blocks.isNullOrEmpty()) return 0
        if (cancelled) return 4
        return try {
            MifareHelper.connectWithRetry(activity!!.getMifareCard()!!, MifareHelper.getMaxWaitMs(), this)
            MifareHelper.writeBlocks(activity!!.getMifareCard(), blocks.toMutableList(), sessionData)
            0
        } catch (e: ClientException) {
            if (cancelled) {
                4
            } else if (aborted) {
                11
            } else {
                error = e
                e.effectiveCode
            }
        }
    }

    override fun onPostExecute(result: Result) {
        progressDialog?.let { DialogHelper.getInstance().dismissDialog(it) }
    }
}
