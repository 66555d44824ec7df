package app.nfc

import app.core.AppLog
import app.errors3.ApiException
import app.errors3.ClientException
import booking.model.StatusOnlyResponse
import booking.model.Status
import es.beldevo.emt.R
import es.beldevo.emt.activities.RecargaNFCActivity

/**
 * Task para desbloquear una tarjeta bloqueada.
 */
class UnblockEMTCardTask(activity: RecargaNFCActivity) :
    NfcAsyncTask<Any?, Void, booking.model.Status?>(activity) {

    companion object {
        private const val TAG = "UnblockEMTCardTask"

        private fun showUnblockingProgress(task: UnblockEMTCardTask) {
            task.activity!!.reconfigureToolBar(
                null,
                task.activity!!.resources.getString(R.string.nfc_fragment_title_inprogress)
            )

            task.progressDialog = task.activity!!.showTaskDialog(
                task,
                "Desbloqueando tarjeta Metrolia",
                "Espere mientras se desbloquea la tarjeta para rehabilitar su uso."
            )
        }


    }

    override fun onPreExecute() {
        // The progress dialog is created on the UI thread and stored on the task, so it is tied to
        // this task.
        activity!!.runOnUiThread { showUnblockingProgress(this) }
    }

    override fun doInBackground(vararg params: Any?): booking.model.Status? {
        var status: booking.model.Status? = null
        try {
            // Validar que la tarjeta tiene el formato esperado
            checkMifareClassic()

            // Verificar si NfcOperationData es válido
            checkNfcOperationData()

            // Obtener datos de sesión
            val sessionData = activity!!.getOperationData()!!

            // The route id is resolved, with retries, before the request is built, because the
            // request needs it.
            val routeId = runWithRetry(sessionData.routes, sessionData)

            // Obtener cliente API
            val nfcClient = RetrofitNfcClient.getInstance()!!

            var response: StatusOnlyResponse? = null
            // Generar peticion con objetos de sesion
            val reqParams = CardRequestFactory.createProductRequest(sessionData, routeId)

            // Realizar la petición
            response = nfcClient.unblockCard(reqParams)

            // Si la respuesta no es null
            if (response != null) {
                // Unlock realizado correctamente
                status = response.status

                // Guardar mensaje de la operacion
                addMessage(response.getMssg())

                // Success is flagged only for a non-null response. A null response leaves status
                // null and sets no error.
                success = true
            }
        } catch (e: ApiException) {
            error = e
        } catch (e: Exception) {
            AppLog.logErrorWithException(
                TAG,
                "doInBackground",
                e
            )
            // Any other exception, including a null activity or operation data, is logged and
            // reported as client error 20000.
            error = ClientException(20000)
        }

        return status
    }

    override fun onPostExecute(status: booking.model.Status?) {
        super.onPostExecute(status)

        // Cancellation is checked first, so a cancelled task reports as cancelled even if the
        // unblock succeeded.
        if (cancelled) {
            // Cancelar operacion
            activity!!.onUnlockResult(true, false, null, messages, null)
        } else {
            if (success) {
                // Operacion correcta
                activity!!.onUnlockResult(false, true, null, messages, status)
            } else {
                // Mostrar error
                activity!!.onUnlockResult(false, false, error, messages, null)
            }
        }
    }

    /**
     * Obtiene el tag de la clase para logging
     *
     * @return Tag de la clase
     */
    override val tag: String get() {
        return TAG
    }
}
