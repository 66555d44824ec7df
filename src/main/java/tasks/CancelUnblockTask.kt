/*
 * Queries a card's status in the background, then reports the outcome to the recharge activity.
 * The toolbar first shows an in-progress title on the UI thread. The background step sends the
 * session's stored blocks to the NFC server, and the result step hands success, error, messages
 * and status back.
 */
package tasks

import app.core.AppLog
import app.errors3.ApiException
import app.errors3.ClientException
import app.nfc.CardRequestFactory
import app.nfc.NfcAsyncTask
import app.nfc.RetrofitNfcClient
import es.beldevo.emt.R
import es.beldevo.emt.activities.RecargaNFCActivity

/**
 * The user declines to unblock the card: the card is left as it is and its current status is
 * queried again with the blocks already read, so the screen shows it without offering operations.
 */
class CancelUnblockTask(activity: RecargaNFCActivity) :
    NfcAsyncTask<Void?, Void?, booking.model.Status?>(activity) {
    protected override val tag: String
        get() = TAG

    override fun onPreExecute() {
        activity!!.runOnUiThread {
            activity!!.reconfigureToolBar(
                null,
                activity!!.getResources().getString(R.string.nfc_fragment_title_inprogress)
            )
        }
    }

    override fun doInBackground(vararg params: Void?): booking.model.Status? {
        try {
            checkNfcOperationData()
            val sessionData = activity!!.getOperationData()!!
            // Sent in ascending num order.
            val blocks = sessionData.blocks?.values?.sortedBy { it.num } ?: throw ClientException(20007)
            val meta = RetrofitNfcClient.getInstance()!!
                .consult(CardRequestFactory.createConsultRequest(sessionData, blocks))
            // A null answer leaves success and error as they were and returns a null status.
            if (meta != null) {
                addMessage(meta.getMssg())
                success = true
                return meta.status
            }
        } catch (e: ApiException) {
            error = e
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "doInBackground", e)
            // Any failure other than ApiException is logged and reported as the generic client
            // error 20000.
            error = ClientException(20000)
        }
        return null
    }

    override fun onPostExecute(status: booking.model.Status?) {
        super.onPostExecute(status)
        activity!!.onUnlockResult(true, success, error, messages, status)
    }

    companion object {
        private const val TAG = "CancelUnblockTask"
    }
}
