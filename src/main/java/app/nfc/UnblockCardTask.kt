package app.nfc

import app.errors3.ApiException
import app.errors3.ClientException
import es.beldevo.emt.R
import es.beldevo.emt.activities.RecargaNFCActivity
import app.core.AppLog

/**
 * Clase para realizar el desbloqueo de una tarjeta.
 */
class UnblockCardTask(activity: RecargaNFCActivity) :
   NfcAsyncTask<Void?, Void?, Void?>(activity) {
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

   override fun onPostExecute(v: Void?) {
      super.onPostExecute(v)
      if (error != null) {
         // Mostrar error
         activity!!.onUnlockResult(false, false, error, messages, null)
      } else {
         activity!!.closeAfterDialog()
      }
   }

   /**
    * Descartar recarga y solicitar el desbloqueo de la tarjeta.
    */
   protected override fun doInBackground(vararg params: Void?): Void? {
      try {
         val client = RetrofitNfcClient.getInstance()!!
         val sessionData = activity!!.getOperationData()!!

         // Reportar al backend el desbloqueo.
         val response = client.unblockCard(
            CardRequestFactory.createProductRequest(
               sessionData,
               4
            )
         )
         // Si se ha obtenido respuesta
         if (response != null) {
            // Mostrar resultado.
            showMessage(response.getMssg())
            // Mantener resultado.
            success = true
         }
      } catch (th: ApiException) {
         // Conservar el error.
         error = th
      } catch (th: Exception) {
         // Registrar el error.
         AppLog.logErrorWithException(this.tag, "doInBackground", th)
         error = ClientException(20000)
      }
      return null
   }

   companion object {
      private val TAG = "RejectUnblockACMECardTas"
   }
}
