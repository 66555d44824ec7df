/*
 * Shows a splash screen with a tinted spinner while it prepares the shared data service and the
 * default theme preferences. When the device is online it may reset the stored synchronization
 * time, then starts the sync check and an asynchronous notices request. When offline it opens
 * MainActivity after a fixed delay. The database helper comes only through the synchronizer
 * getter, which creates it once and caches it in dataHelper, so every use in onCreate shares one
 * helper instance.
 */
package es.beldevo.emt.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import app.core.AppLog
import app.core.PreferencesStore
import app.core.TransitUtils
import app.database.EmtDatabaseHelper
import app.database.TransitRepository
import app.dialogs.ThemeHelper
import app.net.AvisosCallback
import app.net.EmtCoreClient
import app.net.SyncCallback
import com.j256.ormlite.android.apptools.OpenHelperManager
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import java.sql.SQLException

class SplashScreenActivity : AbstractSincronizerActivity() {


    /**
     * Assigned from the layout in onCreate; it stays null if the layout has no pbSplash view, and
     * the tinting below is then skipped.
     */
    override var progressBar: ProgressBar? = null
    /**
     * Cache behind the synchronizer getter; filled on first access and reused afterwards.
     */
    private var dataHelper: EmtDatabaseHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.splash_screen_activity)

        val application = application as EmtApp

        // The repository is built only when the application has no data service yet. If the helper
        // is null, EmtApp.dataService is set to null.
        if(application.getOrInitDataService() == null) {
            try {
                val databaseHelper = synchronizer
                val dataService = if (databaseHelper != null) TransitRepository(databaseHelper) else null
                EmtApp.dataService = dataService
            }catch(e: SQLException){

                finish()
            }

        }

        // On API 22 and above, the theme and contrast defaults are written only when no theme key
        // is stored, so a value already saved is never overwritten.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if(!PreferencesStore.getInstance(application).containsKey("default_application_theme")){
                PreferencesStore.getInstance(application).setDefaultApplicationTheme("accesible")
                PreferencesStore.getInstance(application).contrast = 1
            }
        }

        progressBar = findViewById<ProgressBar>(R.id.pbSplash)

        if(progressBar != null){
            progressBar!!.isIndeterminate = true

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
                // The tint comes from ThemeHelper's ThemeColorAzul attribute, resolved against the
                // high-contrast style when contrast is 2 and the normal style otherwise. mutate()
                // keeps the filter from changing the drawable state shared with other views.
                progressBar!!.indeterminateDrawable.mutate().setColorFilter(
                        ThemeHelper.getInstance().getThemeColor(
                                this,
                                if(PreferencesStore.getInstance(this).contrast == 2)
                                    R.style.AppTheme_MuyAltoContraste else R.style.AppTheme_Normal,
                                R.attr.ThemeColorAzul), PorterDuff.Mode.MULTIPLY)
            }else {
                // Below API 22 a fixed colour resource is used instead of a theme attribute.
                progressBar!!.indeterminateDrawable.mutate().setColorFilter(
                        ContextCompat.getColor(this, R.color._ColorAzul),
                        PorterDuff.Mode.MULTIPLY)
            }
        }

        if(TransitUtils.isNetworkConnected(this)) {
            try {

               // On the first launch of this version the last synchronization time is cleared to force a full sync
               if(PreferencesStore.getInstance(this).checkAndMarkFirstLaunch()) {
                   AppLog.infoDetails(TAG, "onCreate", "Primera ejecución de la version 1.8.1")
                   val ds = application.getOrInitDataService()
                   val dsh = synchronizer
                   if (ds != null) {
                       AppLog.debugDetails(TAG, "onCreate", "DataService no nulo")

                       if (dsh != null) {
                           AppLog.debugDetails(TAG, "onCreate", "DataServiceHelper no nulo")

                           // The reset needs the data service, the helper and its configuration
                           // DAO to be non-null; if any is missing, nothing is changed and no log
                           // line explains why.
                           if (dsh.peekConfiguracionDao() != null) {
                               AppLog.debugDetails(TAG, "onCreate", "ConfiguracionDao no nulo")
                               val cfg = ds.findConfiguracion()
                               if (cfg != null) {
                                   AppLog.debugDetails(TAG, "onCreate", "Configuración no nula")
                                   // The cleared value is written straight through the DAO, so the
                                   // checkAndSync call further down reads a configuration with no
                                   // last synchronization time.
                                   cfg.lastSynchronizationTime = null
                                   dsh.peekConfiguracionDao()!!.update(cfg)
                                   AppLog.debugDetails(TAG, "onCreate", "Configuración actualizada")
                               } else {
                                   AppLog.debugDetails(TAG, "onCreate", "Configuración nula. No hay que actualizar")
                               }
                           }
                       }
                   }
               }else{
                   AppLog.infoDetails(TAG, "onCreate", "No es la primera ejecución de la version 1.8.1")
               }

            }catch(e: Exception){


                // Any failure while resetting is only logged; the sync check below still runs.
                AppLog.logError(TAG, "onCreate", "No ha sido posible forzar la sincronizacion")
            }

            // Runs on every online start, after the optional reset above.
            SyncCallback(this).checkAndSync()
            // the notices are refreshed on every start, the static data only when the sync says so
            synchronizer?.let { EmtCoreClient(this).getAvisosAsync(AvisosCallback(it)) }
        }else{
            // Offline path: MainActivity opens after SPLASH_DELAY_MS, posted to the looper of the
            // thread running onCreate.
            Handler().postDelayed({startMainActivity(this)}, SPLASH_DELAY_MS.toLong(),)
        }
    }

    /**
     * finish() removes the splash screen, so pressing back from MainActivity does not return here.
     */
    private fun startMainActivity(activity: SplashScreenActivity){
        val i = Intent(activity, MainActivity::class.java)
        activity.startActivity(i)
        activity.finish()
    }

    companion object {
        private const val TAG = "SplashScreenActivity"
        /**
         * Delay in milliseconds before the offline hand-off.
         */
        private const val SPLASH_DELAY_MS = 1500
    }

    /**
     * The first call obtains the helper from OpenHelperManager and caches it; later calls return
     * the same instance.
     */
    override val synchronizer: EmtDatabaseHelper? get() {
        if (dataHelper == null) {
            dataHelper = OpenHelperManager.getHelper(this, EmtDatabaseHelper::class.java)

        }

        return dataHelper
    }
}
