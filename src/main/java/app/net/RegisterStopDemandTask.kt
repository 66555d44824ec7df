package app.net

import android.app.Activity
import android.os.AsyncTask
import android.widget.ImageButton
import app.core.AppLog
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import app.styleables.ProgressListener
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.model.ParadaLineaSolicitada
import es.beldevo.emt.model.RequestParadaDemanda
import es.beldevo.emt.model.RespuestaParadaDemanda
import java.util.Date
import java.util.Locale

/**
 * Sends one on-demand stop request (line, stop and device, built by ParadaDemandableActivity or
 * RaltazaActivity) to the server. The progress listener shows a progress dialog while it runs. When the
 * server accepts the request ("00") it is stored as a ParadaLineaSolicitada, which marks the
 * stop as requested for ten minutes, and the button shows the requested state. The server's
 * message is shown either way.
 *
 * @param withLocation true when the location permission is granted; the last known position
 * of the device then goes with the request.
 */
class RegisterStopDemandTask(
    private val app: EmtApp,
    private val progress: ProgressListener,
    private val button: ImageButton?,
    private val withLocation: Boolean
) : AsyncTask<RequestParadaDemanda, Void, RespuestaParadaDemanda?>() {

    private val tag = RegisterStopDemandTask::class.java.simpleName
    private var request: RequestParadaDemanda? = null

    override fun onPreExecute() {
        progress.showProgress(app.getString(R.string.ademanda), app.getString(R.string.dialogo_progreso_nfc_wait))
    }

    override fun doInBackground(vararg params: RequestParadaDemanda): RespuestaParadaDemanda? {
        val request = params[0]
        this.request = request
        val location = app.location
        if (withLocation && location != null) {
            request[RequestParadaDemanda.Keys.PARAMETRO_LATITUD] = location.latitude.toString()
            request[RequestParadaDemanda.Keys.PARAMETRO_LONGITUD] = location.longitude.toString()
        }
        request[RequestParadaDemanda.Keys.PARAMETRO_LANGUAGE] = Locale.getDefault().language
        progress.updateProgress(app.getString(R.string.parada_demanda_enviando))
        // Each key is sent under its parameter name ("linea", "parada", "deviceId"...); keys
        // without a value are left out.
        val parametros = HashMap<String, String>()
        for ((key, value) in request) {
            if (value != null) {
                parametros[key.toString()] = value
            }
        }
        return try {
            EmtCoreClient(app).solicitarParadaDemandaSync(parametros)
        } catch (e: Exception) {
            AppLog.logException(tag, e)
            null
        }
    }

    override fun onPostExecute(respuesta: RespuestaParadaDemanda?) {
        progress.hideProgress()
        if (respuesta?.codigo == CODIGO_OK) {
            saveRequest()
            val activity = progress as? BaseActivity
            if (button != null && activity != null) {
                button.setImageDrawable(
                    ThemeHelper.getInstance().getThemedDrawable(
                        activity, activity.themeResId, R.attr.ThemeDrawableRequestedOnDemandButton
                    )
                )
                // A requested stop takes no further clicks, as bindOnDemandButton does.
                button.setOnClickListener(null)
            }
        }
        val mensaje = respuesta?.mensaje ?: app.getString(R.string.message_error_conexion)
        DialogHelper.getInstance().showMessage(progress as? Activity, app.getString(R.string.ademanda), mensaje)
    }

    private fun saveRequest() {
        try {
            val repository = app.getOrInitDataService() ?: return
            val codParada = request?.get(RequestParadaDemanda.Keys.PARAMETRO_PARADA) ?: return
            val codLinea = request?.get(RequestParadaDemanda.Keys.PARAMETRO_LINEA) ?: return
            val solicitud = ParadaLineaSolicitada()
            solicitud.parada = repository.findParada(codParada.toLong())
            solicitud.linea = repository.findLineaByCod(codLinea)
            solicitud.fecha = Date()
            repository.addParadaLineaSolicitada(solicitud)
        } catch (e: Exception) {
            AppLog.logException(tag, e)
        }
    }

    companion object {
        private const val CODIGO_OK = "00"
    }
}
