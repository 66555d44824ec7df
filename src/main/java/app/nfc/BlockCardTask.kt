package app.nfc

import app.core.AppLog
import app.errors3.ApiException
import app.errors3.ClientException
import es.beldevo.emt.R
import es.beldevo.emt.activities.RecargaNFCActivity

/**
 * Bloqueo de la tarjeta para la operacion elegida: reserva en el servicio el titulo (o la
 * compensacion), escribe en la tarjeta los bloques de la reserva y comunica el resultado de la
 * escritura. Se ejecuta con el codigo del titulo y el de la compensacion.
 */
class BlockCardTask(activity: RecargaNFCActivity) :
    NfcAsyncTask<Long?, Void?, Void?>(activity) {
    protected override val tag: String
        get() = TAG

    override fun onPreExecute() {
        activity!!.runOnUiThread {
            activity!!.reconfigureToolBar(
                null,
                activity!!.getResources().getString(R.string.nfc_fragment_title_inprogress)
            )
            progressDialog = activity!!.showTaskDialog(
                this@BlockCardTask,
                "Reservando tarjeta",
                "Espere mientras se reserva la operación y se escribe en la tarjeta."
            )
        }
    }

    override fun doInBackground(vararg params: Long?): Void? {
        try {
            val title = if (params.isNotEmpty()) params[0] else null
            val comp = if (params.size > 1) params[1] else null
            resetResult()
            resetMessages()
            val sessionData = activity!!.getOperationData()!!
            val client = RetrofitNfcClient.getInstance()!!

            // Reservar la operacion.
            val response = client.blockCard(CardRequestFactory.createSaveRequest(sessionData, title, comp, 0))
                ?: throw ClientException(20000)
            showMessage(response.getMssg())
            if (response.getResult() != 0) return null

            // Escribir la reserva en la tarjeta y comunicar el resultado.
            val resultado = runWithRetry(response.save, sessionData)
            if (!response.save.isNullOrEmpty()) {
                client.resultLoad(CardRequestFactory.createStateRequest(sessionData, resultado))
                    ?.let { showMessage(it.getMssg()) }
            }
            success = resultado == 0
        } catch (e: ApiException) {
            error = e
        } catch (e: Exception) {
            AppLog.logErrorWithException(this.tag, "doInBackground", e)
            error = ClientException(20000)
        }
        return null
    }

    override fun onPostExecute(v: Void?) {
        super.onPostExecute(v)
        activity!!.onOperationFinished(cancelled, success, error, messages)
    }

    companion object {
        private const val TAG = "BlockCardTask"
    }
}
