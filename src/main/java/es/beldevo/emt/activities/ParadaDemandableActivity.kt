package es.beldevo.emt.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.core.TransitUtils
import app.database.TransitRepository
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import app.net.RegisterStopDemandTask
import app.styleables.ProgressListener
import es.beldevo.emt.R
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.Parada
import es.beldevo.emt.model.ParadaLineaSolicitada
import es.beldevo.emt.model.RequestParadaDemanda
import java.sql.SQLException

/**
 * Activity base that shows the on-demand stop button and, as ProgressListener, drives a single
 * progress dialog while a demand is being sent.
 */
abstract class ParadaDemandableActivity : BottonSheetBaseActivity(), ProgressListener {

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Code 1 comes from handleOnDemandClick: once location is granted, the pending demand is sent
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingLinea != null && pendingParada != null) {
            requestOnDemand(pendingLinea!!, pendingParada!!, pendingButton, true)
        }
    }

    /**
     * Null until showProgress creates it, and set back to null when hideProgress dismisses it, so at most
     * one dialog exists at a time.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Assumes the dialog exists; updateProgress only calls it after checking that it is non-null and
     * showing.
     */
    private fun setProgressMessage(message: String) {
        progressDialog!!.setMessage(message)
    }

    /**
     * Registra el listener de click en el botón de demanda
     */
    fun bindOnDemandButton(
        view: View,
        buttonId: Int,
        linea: Linea?,
        parada: Parada?
    ) {
        val button = view.findViewById<ImageButton>(buttonId)
        if (button != null) {
            button.isFocusable = false
            button.isFocusableInTouchMode = false
            val repository = app!!.getOrInitDataService()

            // Solo mostramos si la línea-parada está activa en BD
            val activa = try {
                repository?.isLineaParadaActiva(linea?.codLinea, parada?.codParada) == true
            } catch (e: Exception) {
                false
            }

            if (activa) {
                button.visibility = View.VISIBLE

                // Detectar si hay una solicitud reciente (para estilizar)
                val yaSolicitada = try {
                    repository?.hasRecentSolicitud(linea?.codLinea, parada?.codParada) == true
                } catch (e: SQLException) { false }

                if (yaSolicitada) {
                    // Estilo para indicar estado
                    button.setImageDrawable(
                        ThemeHelper.getInstance()
                            .getThemedDrawable(this, themeResId, R.attr.ThemeDrawableRequestedOnDemandButton)
                    )
                } else {
                    // Estilo “normal” pero diferenciado cuando no es Normal
                    if (themeResId != R.style.AppTheme_Normal) {
                        // mutate() gives this drawable its own state, so the colour filter does
                        // not tint other views sharing the same drawable resource.
                        button.drawable.mutate().setColorFilter(
                            ThemeHelper.getInstance()
                                .getThemeColor(this, themeResId, R.attr.ThemeTintColorOnDemandButton),
                            PorterDuff.Mode.MULTIPLY
                        )
                    } else {
                        button.drawable.mutate().setColorFilter(
                            ContextCompat.getColor(this, R.color._ColorAzulParadaAltoContraste),
                            PorterDuff.Mode.MULTIPLY
                        )
                    }
                }

                // Solo si NO hay solicitud previa se activa el click
                if (!yaSolicitada) {
                    button.setOnClickListener { v -> handleOnDemandClick(repository, this, parada, linea, button, v) }
                } else {
                    button.setOnClickListener(null)
                }
            } else {
                // Hiding also removes the listener, so a view bound earlier to an active pair
                // stops reacting to clicks.
                button.visibility = View.GONE
                button.setOnClickListener(null)
            }
        }
    }

    /**
     * Lógica del click: muestra el diálogo de confirmación de la demanda.
     */
    private fun handleOnDemandClick(
        repository: TransitRepository?,
        activity: ParadaDemandableActivity,
        parada: Parada?,
        linea: Linea?,
        button: ImageButton,
        view: View
    ) {
        // Última solicitud registrada
        val paradaLineaSolicitada: ParadaLineaSolicitada? = try {
            repository?.findLastParadaLineaSolicitada()
        } catch (e: SQLException) {
            e.printStackTrace()
            null
        }

        val dialogTitle: String
        val dialogMsg: String
        val btnAceptar: String?
        val btnCancelar: String
        val cb: DialogCallback?

        if (paradaLineaSolicitada != null) {
            // Ya hay una demanda en curso
            dialogTitle = activity.getString(R.string.ademanda)
            var msg = activity.getString(R.string.parada_demandable_peticion_en_curso)
            // The #codParada# placeholder becomes the code and name joined by " - ", for example
            // "57 - Plaza" for stop 57.
            msg = msg.replace("#codParada#", paradaLineaSolicitada.parada!!.codParada.toString() + " - " + paradaLineaSolicitada.parada!!.nombreParada)
            msg = msg.replace("#nomLinea#", paradaLineaSolicitada.linea!!.userCodLinea!!)
            dialogMsg = msg
            btnAceptar = null
            btnCancelar = activity.getString(R.string.cancelar)
            cb = null
        } else {
            // No hay demanda activa → confirmar enviar
            dialogTitle = activity.getString(R.string.ademanda)
            var msg = activity.getString(R.string.parada_demandable_confirmacion)
            msg = msg.replace("#codParada#", "${parada?.codParada} - ${parada?.nombreParada}")
            msg = msg.replace("#nomLinea#", linea?.userCodLinea!!)
            dialogMsg = msg
            btnAceptar = activity.getString(R.string.aceptar)
            btnCancelar = activity.getString(R.string.cancelar)
            cb = object : DialogCallback() {
                override fun onConfirm() {
                    // Connectivity is checked first, so without a network only a toast is shown
                    // and no permission prompt appears.
                    if (TransitUtils.isNetworkConnected(activity)) {
                        val hasLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        if (!hasLocation) {
                            // Without location permission, the line, stop and button are kept in
                            // fields, then permission is requested with request code 1.
                            pendingLinea = linea?.codLinea!!.toString()
                            pendingParada = parada?.codParada!!.toString()
                            pendingButton = button
                            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
                        } else {
                            // With permission already granted, the demand is sent at once with
                            // modoA set to true.
                            requestOnDemand(linea?.codLinea!!.toString(), parada?.codParada!!.toString(), button, true)
                        }
                    } else {
                        DialogHelper.getInstance().showNoInternetToast(activity)
                    }
                }
            }
        }

        DialogHelper.getInstance().showConfirmDialog(activity, dialogTitle, dialogMsg, btnAceptar, btnCancelar, cb)
    }

    private var pendingLinea: String? = null
    private var pendingParada: String? = null
    private var pendingButton: ImageButton? = null

    /**
     * Builds a request with the line, the stop and the device ANDROID_ID. It runs on
     * THREAD_POOL_EXECUTOR, so it does not queue behind other AsyncTasks on the serial default
     * executor.
     */
    open fun requestOnDemand(codLinea: String, codParada: String, button: ImageButton?, modoA: Boolean) {
        val registrarDemandaTask = RegisterStopDemandTask(app!!, this, button, modoA)
        val androidId = Settings.Secure.getString(app!!.contentResolver, Settings.Secure.ANDROID_ID)
        val requestParadaDemanda = RequestParadaDemanda()
        requestParadaDemanda.put(RequestParadaDemanda.Keys.PARAMETRO_LINEA, codLinea)
        requestParadaDemanda.put(RequestParadaDemanda.Keys.PARAMETRO_PARADA, codParada)
        requestParadaDemanda.put(RequestParadaDemanda.Keys.PARAMETRO_DEVICEID, androidId)

        registrarDemandaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestParadaDemanda)
    }

    override fun onDestroy() {
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroy()
    }

    // ---------- ProgressListener ----------

    override fun hideProgress() {
        // The dialog is dismissed and dropped only while it is showing; a dialog that exists but
        // is hidden is kept.
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
                progressDialog = null
            }
        }
    }

    /**
     * The title and message are applied only when the dialog is first created; later calls reuse
     * it and only show it again. The dialog is not cancelable, so it stays until hideProgress.
     */
    override fun showProgress(title: String, message: String) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this, R.style.progresoParadaDemanda)
            if (title != null) {
                progressDialog!!.setTitle(title)
            }
            if (message != null) {
                progressDialog!!.setMessage(message)
            }
            progressDialog!!.setCancelable(false)
            progressDialog!!.isIndeterminate = true
            progressDialog!!.setOnCancelListener(null)
        }
        if (!progressDialog!!.isShowing) {
            progressDialog!!.show()
        }
    }

    /**
     * The message change is posted to the UI thread, so this can be called from any thread; it is
     * ignored when no dialog is showing.
     */
    override fun updateProgress(message: String) {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                runOnUiThread { if (progressDialog != null) setProgressMessage(message) }
            }
        }
    }
}
