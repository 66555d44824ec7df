package app.nfc

import app.errors3.ApiException
import app.errors3.ClientException
import es.beldevo.emt.R
import es.beldevo.emt.activities.RecargaNFCActivity
import app.core.AppLog

/**
 * Tarea para solicitar al servicio el bloqueo de una tarjeta.
 */
class BlockCardTask2(activity: RecargaNFCActivity) :
   NfcAsyncTask<Any?, Void?, Void?>(activity) {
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
      activity!!.closeActivity()
   }

   /**
    * Acción a realizar en bloqueo.
    */
   protected override fun doInBackground(vararg params: Any?): Void? {
      try {
         val title = params[0] as? Long
         val comp = params[1] as? Long
         //Comunicar el bloqueo del producto.
         val response = RetrofitNfcClient.getInstance()!!
            .blockCard(
               (CardRequestFactory.createSaveRequest(
                  activity!!.getOperationData()!!,
                  title,
                  comp, 4
               ))
            )
         if (response == null)
         // Si no se ha obtenido respuesta se lleva al error
            throw ClientException(20000)

         showMessage(response.getMssg())

         success = true
      } catch (ex: ApiException) {
         error = ex
      } catch (th: Exception) {
         // Registrar el error.
         AppLog.logErrorWithException(this.tag, "doInBackground", th)
      }
      return null
   }

   companion object {
      private val TAG = "RejectUnblockACMECardTas"
   }
}
