/*
 * Application class that sets up process-wide state at startup: it initialises service
 * availability, opens the ORMLite-backed TransitRepository, records the locale and a fixed
 * starting location, and clears stored notification flags on a background thread. Its instance
 * fields hold in-memory lists of stations, lines, notices and favourites. The companion object
 * holds the repository, three broadcast receivers, the application context, the trajectory
 * controller and cached availability flags. unregisterReceivers tears down receivers, timers,
 * location and beacon services, so onCreate must have set context before it is called.
 */
package es.beldevo.emt

import android.content.BroadcastReceiver
import android.content.Context
import android.location.Location
import android.os.AsyncTask
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication
import app.connection.ServiceAvailability
import app.core.AnalyticsTracker
import app.core.AppLog
import app.core.PreferencesStore
import app.database.EmtDatabaseHelper
import app.database.TransitRepository
import beacon.BeaconScanner
import bus.BusLocationTracker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.mlsdk.common.MLApplication
import com.j256.ormlite.android.apptools.OpenHelperManager
import es.beldevo.emt.model.Aviso
import es.beldevo.emt.model.EstacionBicicletas
import es.beldevo.emt.model.Favorita
import es.beldevo.emt.model.Linea
import es.beldevo.emt.service.beacons.BeaconService
import es.beldevo.emt.service.localizacion.LocationService
import es.beldevo.emt.service.seguimiento.BusSegunPlanificadorHandler
import es.beldevo.emt.service.seguimiento.TrayectoController
import java.sql.SQLException
import java.util.ArrayList
import java.util.Locale

class EmtApp : MultiDexApplication() {
	private val logTag = EmtApp::class.java.simpleName

	private var app: EmtApp? = null
	var selectedStation: EstacionBicicletas? = null
	var locale: Locale? = null
		private set
	var location: Location? = null
	/**
	 * Starts at zero even though the type allows null.
	 */
	var speed: Float? = 0f
	var stations: List<EstacionBicicletas> = ArrayList()
	var lines: List<Linea> = ArrayList()

	var notices: List<Aviso> = ArrayList()
    var favorites: List<Favorita> = ArrayList()

	private fun checkPlayServices() {
		// The result goes into the companion flag, so Play Services is queried only while that
		// flag is still null.
		playServicesAvailable =
			GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
	}

	// Default location
	private fun setDefaultLocation() {
		// Location with an empty provider name; since location is a public var, other code can
		// replace it.
		location = Location("")
		location?.let {
			location?.latitude = 36.71787
			location?.longitude = -4.42262
		}
	}

	private fun initDataService() {
		// If opening fails, dataService keeps its previous value (null at first), so
		// getOrInitDataService will try again on its next call.
		try {
			val databaseHelper =
				OpenHelperManager.getHelper<EmtDatabaseHelper>(this, EmtDatabaseHelper::class.java)
			dataService = TransitRepository(databaseHelper)
		} catch (e: SQLException) {
			AppLog.logException(logTag, e)
		}

	}

	private fun initLocale() {
		locale = Locale.getDefault()
	}

	fun setPlayServicesAvailable(playServicesAvailable: Boolean) {
		// Writes the companion flag, which overrides any value cached by checkPlayServices.
		EmtApp.playServicesAvailable = playServicesAvailable
	}

	fun setSecondaryServicesAvailable(secondaryServicesAvailable: Boolean) {
		EmtApp.secondaryServicesAvailable = secondaryServicesAvailable
	}

	override fun onCreate() {
		super.onCreate()
		app = this
		// Must run before the isHmsAvailable check below.
		ServiceAvailability.init(this)
		app!!.initDataService()
		app!!.initLocale()
		// unregisterReceivers casts context to EmtApp, so it can only run after this
		// assignment.
		context = applicationContext
		// Runs after initDataService so the task can use the repository; if that failed, the task
		// returns without doing anything.
		ResetNotifiedTask().execute()
		setDefaultLocation()
		AnalyticsTracker.getInstance().trackContrastLevel(this,
			PreferencesStore.getInstance(this).contrast)
		// The ML SDK key is only set when ServiceAvailability reports HMS.
		if (ServiceAvailability.isHmsAvailable()) {
			MLApplication.getInstance()
				.setApiKey("YOUR_ML_KIT_API_KEY")
		}
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
	}

	val isPlayServicesAvailable: Boolean
		get() {
			// Checks lazily on first read; later reads return the cached or explicitly set value.
			if (playServicesAvailable == null) checkPlayServices()
			return playServicesAvailable!!
		}

	val isSecondaryServicesAvailable: Boolean
		get() = secondaryServicesAvailable!!

	fun getOrInitDataService(): TransitRepository? {
			// While dataService is null, every call retries initialisation, and it can still
			// return null.
			if (dataService == null) initDataService()
			return dataService
		}

	companion object {
		var dataService: TransitRepository? = null
		var primaryReceiver: BroadcastReceiver? = null
		var secondaryReceiver: BroadcastReceiver? = null
		var tertiaryReceiver: BroadcastReceiver? = null


		var context: Context? = null
			private set

		/**
		 * Synchronized accessors give threads a consistent view; unregisterReceivers resets it to
		 * null.
		 */
		var trajectoryController: TrayectoController? = null
			@Synchronized get
			@Synchronized set

		/**
		 * Null means not determined yet.
		 */
		private var playServicesAvailable: Boolean? = null
		private var secondaryServicesAvailable: Boolean? = null

		/**
		 * Unregisters only the receivers that are set, then cancels both timers, closes location,
		 * stops beacons, empties the minors list and drops the controller. Each cast requires
		 * context to be non-null.
		 */
		fun unregisterReceivers() {

			if (primaryReceiver != null)
				LocalBroadcastManager.getInstance(context as EmtApp)
					.unregisterReceiver(primaryReceiver!!)

			if (secondaryReceiver != null)
				LocalBroadcastManager.getInstance(context as EmtApp)
					.unregisterReceiver(secondaryReceiver!!)

			if (tertiaryReceiver != null)
				LocalBroadcastManager.getInstance(context as EmtApp)
					.unregisterReceiver(tertiaryReceiver!!)

			BusSegunPlanificadorHandler.timer.cancel()
			BusLocationTracker.timerType.cancel()
			LocationService.sendCloseBroadcast(context as EmtApp)
			BeaconService.stopService(context as EmtApp)

			BeaconScanner.minors = ArrayList()

			trajectoryController = null
		}
	}

	/**
	 * Runs resetNotifiedFlags off the main thread and reads the companion dataService directly.
	 */
	private class ResetNotifiedTask : AsyncTask<Void, Void, Void>() {
		override fun doInBackground(vararg params: Void?): Void? {
			resetNotifiedFlags()
			return null
		}

		private fun resetNotifiedFlags() {
			try {
				val service = dataService ?: return
				val tronosVistosNotificadosList = service.findAllTronosVistosNotificados()
				for (tronoVistoNotificado in tronosVistosNotificadosList) {
					// Reset both flags of every stored entry
					tronoVistoNotificado.isNotificado = false
					tronoVistoNotificado.isVistoPrimeraVez = false
					// One update per entry; an SQLException ends the loop, and entries updated
					// before it stay reset.
					service.updateTronoVistoNotificado(tronoVistoNotificado)
				}
			} catch (e: SQLException) {
				e.printStackTrace()
			}

		}
	}

}
