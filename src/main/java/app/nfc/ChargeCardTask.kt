package app.nfc

import app.core.AppLog
import app.errors3.ApiException
import app.errors3.ClientException
import booking.model.SaveResponse
import es.beldevo.emt.R
import es.beldevo.emt.activities.RecargaNFCActivity

/**
 * Carga en la tarjeta del titulo reservado: comunica el pago realizado (o la carga sin pago),
 * escribe en la tarjeta los bloques recibidos y solicita el desbloqueo con el resultado de la
 * escritura. Se ejecuta con titulo, compensacion, importe, referencia EMT y referencia TPV.
 */
class ChargeCardTask(activity: RecargaNFCActivity) :
    NfcAsyncTask<Any?, Void?, booking.model.Status?>(activity) {
    protected override val tag: String
        get() = TAG

    override fun onPreExecute() {
        activity!!.runOnUiThread {
            activity!!.reconfigureToolBar(
                null,
                activity!!.getResources().getString(R.string.nfc_fragment_title_inprogress)
            )
            progressDialog = activity!!.showTaskDialog(
                this@ChargeCardTask,
                "Cargando tarjeta",
                "Espere mientras se consultan los datos a escribir en la tarjeta y estos se escriben."
            )
        }
    }

    override fun doInBackground(vararg params: Any?): booking.model.Status? {
        try {
            // El titulo y la compensacion ya se comunicaron en el bloqueo.
            val amount = if (params.size > 2) params[2] as? Int else null
            val referenceEmt = if (params.size > 3) params[3] as? String else null
            val referenceTpv = if (params.size > 4) params[4] as? String else null
            resetResult()
            resetMessages()
            val sessionData = activity!!.getOperationData()!!
            val client = RetrofitNfcClient.getInstance()!!

            // Comunicar el pago (resultado 0), hasta 3 intentos en caso de falta de respuesta.
            var attempts = 0
            var response: SaveResponse?
            do {
                response = client.payment(
                    CardRequestFactory.createOperationResult(
                        sessionData, 0, amount, attempts++, referenceEmt, referenceTpv
                    )
                )
            } while (attempts < 3 && response == null)

            val saveBlocks = response?.let {
                showMessage(it.getMssg())
                it.save
            }

            // Escribir los bloques recibidos y solicitar el desbloqueo con el resultado.
            if (!saveBlocks.isNullOrEmpty()) {
                val resultado = runWithRetry(saveBlocks, sessionData)
                val responseProduct = client.unblockCard(
                    CardRequestFactory.createProductRequest(sessionData, resultado)
                )
                if (responseProduct != null) {
                    showMessage(responseProduct.getMssg())
                    success = resultado == 0
                    return responseProduct.status
                }
            }
        } catch (e: ApiException) {
            error = e
        } catch (e: Exception) {
            AppLog.logErrorWithException(this.tag, "doInBackground", e)
            error = ClientException(20000)
        }
        return null
    }

    override fun onPostExecute(status: booking.model.Status?) {
        super.onPostExecute(status)
        activity!!.onRechargeFinished(cancelled, success, error, messages, status)
    }

    companion object {
        private const val TAG = "ChargeCardTask"
    }
}
