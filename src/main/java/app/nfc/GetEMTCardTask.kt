package app.nfc

import app.core.AppLog
import app.core.MifareHelper
import app.errors3.ApiException
import app.errors3.ClientException
import app.session.SessionData
import booking.model.Block
import es.beldevo.emt.R
import es.beldevo.emt.activities.RecargaNFCActivity

/**
 * Lectura de la tarjeta: pide al servicio las claves de la tarjeta, lee sus bloques y consulta su
 * estado. El resultado (los datos de la sesion) se entrega a la actividad.
 */
class GetEMTCardTask(activity: RecargaNFCActivity) :
    NfcAsyncTask<Void?, Void?, SessionData?>(activity) {
    protected override val tag: String
        get() = TAG

    override fun onPreExecute() {
        activity!!.runOnUiThread {
            activity!!.reconfigureToolBar(
                null,
                activity!!.getResources().getString(R.string.nfc_fragment_title_inprogress)
            )
            progressDialog = activity!!.showTaskDialog(
                this@GetEMTCardTask,
                "Leyendo tarjeta",
                "Espere mientras se leen y se consultan los datos de la tarjeta."
            )
        }
    }

    override fun doInBackground(vararg params: Void?): SessionData? {
        try {
            resetResult()
            resetMessages()
            checkMifareClassic()
            val mifareCard = activity!!.getMifareCard()!!
            val client = RetrofitNfcClient.getInstance()!!

            val sessionData = SessionData()
            sessionData.bytes = mifareCard.tag.id
            sessionData.uid = CardRequestFactory.cardUid(mifareCard.tag.id)

            // Claves de acceso a los bloques de la tarjeta.
            val options = client.requestKeys(
                CardRequestFactory.createOptionsRequest(activity!!, sessionData.uid!!)
            ) ?: throw ClientException(20000)
            if (options.getResult() != 0 || options.blocks.isNullOrEmpty() || options.mandatory == null) {
                // Tarjeta no admitida: se muestra el motivo.
                addMessage(options.getMssg())
                return null
            }
            sessionData.uidop = options.uidop

            // Claves de lectura (mandatory) y de escritura (optional) de cada sector leido.
            val names = HashMap<Int, String>()
            val localNames = HashMap<Int, String>()
            for (block in options.blocks!!) {
                names[block / 4] = options.mandatory!!
                options.optional?.let { localNames[block / 4] = it }
            }
            sessionData.names = names
            sessionData.localNames = localNames

            // Lectura de los bloques.
            val blocks = MifareHelper.readBlocks(mifareCard, ArrayList(options.blocks!!), sessionData)
                .filterNotNull()
            sessionData.blocks = HashMap(blocks.associateBy { it.num })
            sessionData.sharedBlocks = HashMap(blocks.associateBy { it.num })

            if (cancelled) return null

            // Consulta del estado de la tarjeta.
            val meta = client.consult(CardRequestFactory.createConsultRequest(sessionData, blocks))
                ?: throw ClientException(20000)
            sessionData.meta = meta
            // Bloques a escribir para desbloquear una tarjeta bloqueada.
            sessionData.routes = meta.save

            success = true
            return sessionData
        } catch (e: ApiException) {
            error = e
        } catch (e: Exception) {
            AppLog.logErrorWithException(this.tag, "doInBackground", e)
            error = ClientException(20000)
        }
        return null
    }

    override fun onPostExecute(sessionData: SessionData?) {
        super.onPostExecute(sessionData)
        activity!!.onReadFinished(cancelled, success, error, sessionData, messages)
    }

    companion object {
        private const val TAG = "GetEMTCardTask"
    }
}
