package app.nfc

import app.errors3.ApiException
import app.errors3.ClientException
import booking.model.SaveResponse
import booking.model.Status
import es.beldevo.emt.R
import es.beldevo.emt.activities.RecargaNFCActivity
import app.core.AppLog
import app.core.MifareHelper

/**
 * Clase para realizar las operaciones de recarga en la tarjeta.
 */
class ChargeEMTCardTask(activity: RecargaNFCActivity) :
   NfcAsyncTask<Any?, Void?, booking.model.Status?>(activity) {
   protected override val tag: String
      get() = TAG

   override fun onPreExecute() {
      activity!!.runOnUiThread {
         activity!!.reconfigureToolBar(
            null,
            activity!!.getResources().getString(R.string.nfc_fragment_title_inprogress)
         )
         // Activamos la barra de progreso.
         progressDialog = activity!!.showTaskDialog(
            this@ChargeEMTCardTask,
            "Actualizando tarjeta ACME",
            "Espere mientras se consultan los datos a escribir en la tarjeta y estos se escriben."
         )
      }

   }

   override fun onPostExecute(response: booking.model.Status?) {
      super.onPostExecute(response)

      // En caso de cancelarse
      if (cancelled) activity!!.reportRechargeMessages(
         false,  /*error=*/
         null, messages!!,  /*status=*/
         null
      )

      // Si se ha completado la carga correctamente
      else if (success) activity!!.reportRechargeMessages(
         true,  /*error*/
         null, messages!!, response
      )

      // Si la carga no ha podido procesarse
      else if (aborted) activity!!.reportRechargeMessages(
         false, error, messages!!,  /*status*/
         null
      )

      // En otro caso
      else activity!!.reportRechargeMessages(
         false, error, messages!!,  /*status*/
         null
      )
   }

   /**
    * Comunica el resultado de la operacion al backend, escribe en la tarjeta
    * los bloques recibidos y reporta el resultado de la escritura.
    */
   override fun doInBackground(vararg params: Any?): booking.model.Status? {
      try {
         val code = params[0] as Int?
         val subCode = if (params.size > 1) params[1] as? Int else null
         val referenceId = if (params.size > 2) params[2] as? String else null
         val digitalizedBlockData = if (params.size > 3) params[3] as? String else null
         resetResult()
         resetMessages()
         val sessionData = activity!!.getOperationData()
         var errors = 0
         var response: SaveResponse? = null
         // Reportar al backend la operación.
         // Hasta 3 intentos en caso de falta de respuesta.
         do {
            // Comunicar resultados al backend.
            response = RetrofitNfcClient.getInstance()!!.payment(
               CardRequestFactory.createOperationResult(
                  sessionData!!,
                  code,
                  subCode,
                  errors++,
                  referenceId,
                  digitalizedBlockData
               )
            )
         } while (errors < 3 && response == null)

         val saveBlocks = if (response != null) {
            // Mostrar resultado.
            showMessage(response.getMssg())
            response.save
         } else null

         // Si se han recibido bloques, actualizar el contenido de la propia tarjeta.
         if (saveBlocks != null && !saveBlocks.isEmpty()) {
            var resultado = 0
            if (!cancelled) {
               try {
                  // Intentar escribir los datos en la tarjeta.
                  val mifareHelper = MifareHelper
                  mifareHelper.connectWithRetry(
                     activity!!.getMifareCard()!!,
                     mifareHelper.getMaxWaitMs(), this
                  )
                  mifareHelper.writeBlocks(
                     activity!!.getMifareCard(),
                     saveBlocks.toMutableList(),
                     sessionData
                  )
                  // Escritura realizada con exito.
                  resultado = 0
               } catch (e: ClientException) {
                  // Se ha cancelado la escritura por el usuario (despues de intento)
                  if (cancelled) resultado = 4
                  else {
                     if (aborted)
                        resultado = 11
                     else {
                        resultado = e.effectiveCode
                        error = e
                     }
                  }
               }
            } else resultado = 4
            // Reportar al backend el resultado del bloqueo.
            val responseProduct = RetrofitNfcClient.getInstance()!!.unblockCard(
               CardRequestFactory.createProductRequest(
                  sessionData,
                  resultado
               )
            )
            // Si se ha obtenido respuesta (no importa si es error o operacion correcta)
            if (responseProduct != null) {
               // Mostrar resultado.
               showMessage(responseProduct.getMssg())

               // Mantener resultado.
               success = resultado == 0
               return responseProduct.status
            }
         }
         // Gestion de errores.
      } catch (th: ApiException) {
         error = th
      } catch (th: Exception) {
         // Registrar el error.
         AppLog.logErrorWithException(this.tag, "doInBackground", th)
         error = ClientException(20000)
      }

      return null
   }

   companion object {
      private val TAG = "ChargeACMECardTask"
   }
}
