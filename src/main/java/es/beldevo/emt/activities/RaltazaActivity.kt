package es.beldevo.emt.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.core.PreferencesStore
import app.dialogs.ThemeHelper
import app.raltaza.RegistrarRaltazaFragment
import app.raltaza.RequestStopFragment
import app.styleables.ProgressListener
import app.net.RegisterStopDemandTask
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.RequestParadaDemanda

/**
 * Actividad para la activación de la funcionalidad de accesibilidad.
 *
 * Invoca a RegistrarRaltazaFragment para solicitar un código de
 * activación, o RequestStopFragment si ya se ha obtenido con
 * anterioridad.
 */
class RaltazaActivity : BaseActivity(), ProgressListener {
    private var progressDialog: ProgressDialog? = null
    var lineCode: String? = null
    var stopCode: String? = null
    private var activationCode: String? = null

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // A null code means the device is not yet registered. It selects both the first fragment
        // and the info page. It is read only here, so both keep this value until the activity is
        // recreated.
        activationCode = applicationContext.getSharedPreferences("ACTIVATION_CODE", Context.MODE_PRIVATE)
                .getString("ACTIVATION_CODE", null)
        setContentView(R.layout.raltaza_activity)
        setToolbarTitle(getString(R.string.ademandainvidentes))

        if (savedInstance == null) {
            // Según exista o no el código de activación, mostramos la
            // activación de accesibilidad o solicitar nueva parada
            val fragment: Fragment = if (null == activationCode) {
                RegistrarRaltazaFragment.create()
            } else {
                RequestStopFragment.newInstance()
            }
            supportFragmentManager.beginTransaction().also {
                it.replace(R.id.frameLayout, fragment)
                it.commit()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_accesibility, menu)
        ThemeHelper.getInstance().applyMenuTheme(this, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_info -> {
                val infoIntent = Intent(this, InformacionWebActivity::class.java)
                if (null == activationCode) {
                    infoIntent.putExtra("URL", "http://info.transit.example/app/app_info_activacion.html")
                } else {
                    infoIntent.putExtra("URL", "http://info.transit.example/app/app_info_accesibilidad.html")
                }
                infoIntent.putExtra("TITLE", getString(R.string.ademandainvidentes))
                startActivity(infoIntent)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Works as a progress display. The dialog is built once with these texts and the user cannot
     * cancel it. Later calls while it exists reuse it and ignore the new title and message.
     */
    override fun showProgress(title: String, message: String) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this, R.style.progresoParadaDemanda).also {
                if (title != null) {
                    it.setTitle(title)
                }
                if (message != null) {
                    it.setMessage(message)
                }
                it.setCancelable(false)
                it.isIndeterminate = true
                it.setOnCancelListener(null)
            }
        }
        progressDialog!!.apply {
            if (!isShowing) {
                show()
            }
        }
    }

    /**
     * The message changes only while the dialog is showing. The update is posted to the UI thread,
     * so this can be called from another thread.
     */
    override fun updateProgress(message: String) {
        progressDialog?.let {
            if (it.isShowing) {
                runOnUiThread {
                    updateProgressMessage(this, message)
                }
            }
        }
    }

    /**
     * Modifica el mensaje mostrado del progress.
     *
     * @param message El mensaje a mostrar.
     */
    private fun updateProgressMessage(activity: RaltazaActivity, message: String?) {
        activity.progressDialog?.setMessage(message)
    }

    /**
     * Clearing the reference makes the next showProgress build a fresh dialog with its own texts. A
     * dialog that is not showing is kept.
     */
    override fun hideProgress() {
        progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                progressDialog = null
            }
        }
    }

    override fun onDestroy() {
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        val context = applicationContext
        // The help opens after 500 ms. openAccessibilityHelp turns the preference off, so later
        // resumes do not show it again.
        if (PreferencesStore.getInstance(context).isAccessibilityHelpEnabled) {
            // Mostramos la ayuda con un pequeño retraso
            Handler().postDelayed({
                openAccessibilityHelp(context, this@RaltazaActivity)
            }, 500)
        }
    }

    /**
     * Solicita la llegada de una linea a una parada de la EMT.
     *
     * @param codLinea Código de la linea a la que se pide la llegada. Por ej.: 10A
     * @param codParada Código de la parada.
     * @param refreshButton El botón de refresco que se pasa a la tarea, o null.
     * @param s Indicador que se pasa a la tarea.
     */
    fun requestArrivals(codLinea: String, codParada: String, refreshButton: ImageButton?, s: Boolean) {
        val emtApp = application as EmtApp
        val task = RegisterStopDemandTask(emtApp, this, refreshButton, s)
        // ANDROID_ID is sent so the request is tied to this device.
        val deviceID = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        val parameters = RequestParadaDemanda()
        parameters.put(RequestParadaDemanda.Keys.PARAMETRO_LINEA, codLinea)
        parameters.put(RequestParadaDemanda.Keys.PARAMETRO_PARADA, codParada)
        parameters.put(RequestParadaDemanda.Keys.PARAMETRO_DEVICEID, deviceID)
        // THREAD_POOL_EXECUTOR lets requests run in parallel instead of queuing behind other
        // AsyncTasks on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters)
    }

    /**
     * Solicita la llegada de una linea a una parada de la EMT.
     *
     * Usa el lineCode y stopCode ya establecidos en esta actividad.
     */
    fun refreshArrivals() {
        val emtApp = application as EmtApp
        val s = true
        // No refresh button is passed, and the flag is always true here.
        val task = RegisterStopDemandTask(emtApp, this, null, s)
        val deviceID = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        val parameters = RequestParadaDemanda()
        // lineCode and stopCode are null unless set earlier, and they are sent as they are.
        parameters.put(RequestParadaDemanda.Keys.PARAMETRO_LINEA, lineCode)
        parameters.put(RequestParadaDemanda.Keys.PARAMETRO_PARADA, stopCode)
        parameters.put(RequestParadaDemanda.Keys.PARAMETRO_DEVICEID, deviceID)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters)
    }

    companion object {
        private fun openAccessibilityHelp(context: Context, activity: RaltazaActivity) {
            // Establecemos la ayuda como vista
            PreferencesStore.getInstance(context).setAccessibilityHelpEnabled(false)

            // Mostramos la ayuda de accesibilidad
            Toast.makeText(context,
                    context.getText(R.string.mostrando_ayuda),
                    Toast.LENGTH_LONG).show()
            val infoIntent = Intent(context, InformacionWebActivity::class.java).also {
                it.putExtra("URL", "http://info.transit.example/app/app_info_activacion.html")
                it.putExtra("TITLE", context.getString(R.string.ademandainvidentes))
            }
            activity.startActivity(infoIntent)
        }
    }
}
