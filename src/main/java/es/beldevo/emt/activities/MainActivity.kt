/*
 * Serves as the home screen. It applies the stored contrast theme, builds a custom toolbar whose
 * login/logout and menu icons follow the user ViewModel's identified state, and turns submitted
 * search text into a stop lookup. An ORMLite helper is opened lazily by the synchronizer getter
 * and released either by onDestroy or by TronosSyncTask when the task finishes after destruction.
 * The connectivity wrapper is connected in onStart and disconnected in onStop; its connected
 * callback starts the location permission flow, and the permission and activity-result handlers
 * open the location, radar, QR, beacon and journey screens. Each onResume may start beacon
 * scanning, runs the throttled Tronos sync and a second sync when online, and replays a pending
 * push extra.
 */
package es.beldevo.emt.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.RequiresPermission
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.huawei.hms.api.HuaweiApiAvailability
import com.j256.ormlite.android.apptools.OpenHelperManager

import backup2.BackupViewModel
import beacon.BeaconScanner
import app.ui.hasBluetoothScanPermission
import app.ui.isBluetoothEnabled
import app.connection.ApiClientWrapper
import app.connection.ServiceAvailability
import app.core.AnalyticsTracker
import app.core.AppLog
import app.core.CodedException
import app.core.MifareHelper
import app.core.PreferencesStore
import app.core.TransitUtils
import app.database.EmtDatabaseHelper
import app.database.TransitRepository
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import syririx.TransitClient
import app.raltaza.MainPagerFragment
import com.google.android.gms.location.LocationServices
import app.model.MonitoringConfig
import app.net.SyncCallback
import app.zalvoto.DownloadZalvoToViewModel
import app.viewmodel.user.UserViewModel

import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.NotificacionPush
import es.beldevo.emt.model.Parada
import es.beldevo.emt.model.tronos.Cofradia
import es.beldevo.emt.model.tronos.Trono
import es.beldevo.emt.model.tronos.TronosVistosNotificados
import es.beldevo.emt.service.beacons.BeaconReceiver
import es.beldevo.emt.service.firebase.EMTFirebaseInstanceIdService
import es.beldevo.emt.user.login.ui.views.LoginActivity

import java.io.IOException
import java.sql.SQLException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashSet

/**
 * Implements both ApiClientWrapper callback interfaces, so the wrapper built in onCreate delivers
 * connect, suspend and failure events straight to this instance.
 */
class MainActivity :
    AbstractSincronizerActivity(),
    ApiClientWrapper.ConnectionCallbacks,
    ApiClientWrapper.FailureCallbacks {
    /**
     * Assigned in onCreate right after super.onCreate; as a lateinit property, any read before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var app: EmtApp
    /**
     * Filled in onCreate from app.getOrInitDataService() with !!, so a null service ends onCreate
     * with an exception; searchStop and TronosSyncTask.onPostExecute both read it.
     */
    lateinit var dataService: TransitRepository
    /**
     * Stays null until synchronizer is first read, and goes back to null whenever the helper is
     * released, so the next synchronizer read fetches a fresh helper.
     */
    var databaseHelper: EmtDatabaseHelper? = null
        private set

    /**
     * Holds the theme chosen in onCreate so that updateToolbarIcons and the recharge bottom sheet
     * can pick matching drawables and colours; it keeps AppTheme_Normal when the stored contrast
     * is not 0, 1 or 2.
     */
    var themeRes: Int = R.style.AppTheme_Normal
        private set

    /**
     * Built in onCreate; onStart and onStop unwrap it with !!, so both rely on onCreate having run
     * first.
     */
    private var connectivityMonitor: ApiClientWrapper? = null

    /**
     * A null value tells onResume that scanning has not been started by this activity instance,
     * which keeps it from starting the scanner again on every resume.
     */
    private var beaconScanner: BeaconScanner? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * At most one sheet is tracked: showRecargasBottomSheet dismisses the old one before building
     * a new one, and onBackPressed clears it.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * The three ViewModels are only created on API 22 (LOLLIPOP_MR1) and later; on older devices
     * they stay null and the safe calls in onResume skip them.
     */
    private var userViewModel: UserViewModel? = null
    private var syncViewModel: BackupViewModel? = null
    private var alertsViewModel: DownloadZalvoToViewModel? = null

    /**
     * On the first read it fetches the helper from OpenHelperManager; later reads return the
     * cached one until a release sets it back to null. TronosSyncTask reads it from its background
     * thread, so this getter may also run off the main thread.
     */
    override val synchronizer: EmtDatabaseHelper?
        get() {
            if (databaseHelper == null) {
                databaseHelper = OpenHelperManager.getHelper(this, EmtDatabaseHelper::class.java)
            }
            return databaseHelper
        }

    /**
     * No progress bar is handed to the synchronizing base class; the layout's pbMain is instead
     * hidden directly in onResume.
     */
    override val progressBar: ProgressBar?
        get() = null

    /**
     * Exposes the private companion TAG so the inner TronosSyncTask can log with it.
     */
    val tag: String
        get() = TAG

    /**
     * Null and empty ids are ignored without feedback. Any other text must parse as a Long: a
     * query such as "12a" throws NumberFormatException, which is logged and leaves paradaActiva
     * null, so the not-found dialog appears; a SQLException takes the same path.
     */
    fun searchStop(idParada: String?) {
        if (null != idParada && "" != idParada) {
            var paradaActiva: Parada? = null
            try {
                paradaActiva = dataService.findParada(idParada.toLong())
            } catch (e: NumberFormatException) {
                AppLog.logException(TAG, e)
            } catch (e: SQLException) {
                AppLog.logException(TAG, e)
            }

            if (null == paradaActiva) {
                DialogHelper.getInstance().showMessage(
                    this,
                    getString(R.string.titulo_parada_no_encontrada),
                    getString(R.string.parada_no_encontrada),
                )
            } else {
                // A stop that is found goes to InformacionParadaActivity under the extra key
                // paradaActiva.
                val i = Intent(app, InformacionParadaActivity::class.java)
                i.putExtra("paradaActiva", paradaActiva)
                startActivity(i)
            }
        }
    }

    /**
     * Shows the recharge choices: the card option always, and the NFC option only when the rules
     * below allow it. forceNfcOption must be non-null whenever status is not NOT_AVAILABLE,
     * because it is unwrapped with !! there.
     */
    fun showRecargasBottomSheet(
        status: MifareHelper.NfcState,
        nfcCheckPassed: Boolean?,
        nfcCompatible: Boolean?,
        forceNfcOption: Boolean?,
    ) {
        // Dismisses any earlier sheet first, so repeated calls never stack dialogs.
        bottomSheetDialog?.dismiss()
        bottomSheetDialog = null

        val view = layoutInflater.inflate(R.layout.bottom_sheet_recargas, null)
        val cardsOption: View? = view.findViewById(R.id.bsViewRecargas)
        val nfcOption: View? = view.findViewById(R.id.bsViewRecargasNFC)
        val closeButton: View? = view.findViewById(R.id.button)
        DialogHelper.getInstance().setAccessibilityLabel(closeButton, getString(R.string.cerrar))

        // Dark grey is the fallback; on API 22 and later the theme's grey-on-white colour replaces
        // it. The colour greys out the NFC texts when NFC is off or its check has not passed.
        var textColor = ContextCompat.getColor(this, R.color._ColorGrisOscuro)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            textColor = ThemeHelper.getInstance().getThemeColor(this, themeRes, R.attr.ThemeColorGrisOffSobreBlanco)
        }

        // La opción NFC solo se muestra si el dispositivo dispone de NFC
        if (status != MifareHelper.NfcState.NOT_AVAILABLE) {
            // Unknown compatibility counts as compatible. For example, status ON with
            // forceNfcOption false and nfcCompatible null shows the option, while nfcCompatible
            // false without forcing leaves it as inflated.
            if (forceNfcOption!! || nfcCompatible == null || nfcCompatible) {
                nfcOption!!.visibility = View.VISIBLE
                // With NFC switched off, the title and subtitle are greyed, the subtitle says NFC
                // is not enabled, and the NFC icon is swapped.
                if (status == MifareHelper.NfcState.OFF) {
                    view.findViewById<TextView>(R.id.tvBSRecargaNFCTitle)?.setTextColor(textColor)
                    val subtitle: TextView? = view.findViewById(R.id.tvBSRecargaNFCTitleSubtitle)
                    if (subtitle != null) {
                        subtitle.setTextColor(textColor)
                        subtitle.text = getString(R.string.nfc_status_not_enabled)
                    }
                    view
                        .findViewById<ImageView>(R.id.ivBSNFC)
                        ?.setImageDrawable(ContextCompat.getDrawable(this, 2131230997))
                } else if (status == MifareHelper.NfcState.ON) {
                    // With NFC on, the subtitle only changes for a pending check (null) or a
                    // failed one (false); a passed check (true) keeps the layout's own text and
                    // colour.
                    val subtitle: TextView? = view.findViewById(R.id.tvBSRecargaNFCTitleSubtitle)
                    if (subtitle != null) {
                        if (nfcCheckPassed == null) {
                            subtitle.setTextColor(textColor)
                            subtitle.text = getString(R.string.nfc_status_check_pending)
                        } else if (!nfcCheckPassed) {
                            subtitle.setTextColor(textColor)
                            subtitle.text = getString(R.string.nfc_status_check_failed)
                        }
                    }
                }
            }
        }

        // A single listener serves all three views and dispatches on view id. It reads
        // bottomSheetDialog at click time, and by then that field holds the sheet created at the
        // end of this method.
        val clickListener =
            object : View.OnClickListener {
                private fun closeDialog() {
                    bottomSheetDialog!!.hide()
                    bottomSheetDialog!!.dismiss()
                }

                override fun onClick(v: View) {
                    // Ids are compared in the order card option, NFC option, close button; the
                    // first match wins.
                    if (v.id == cardsOption!!.id) {
                        closeDialog()
                        AnalyticsTracker
                            .getInstance()
                            .trackHome(
                                this@MainActivity.applicationContext,
                                AnalyticsTracker.HomeEvent.RECARGAS_OPCION_TARJETAS,
                            )
                        val intent = Intent(this@MainActivity, RecargasActivity::class.java)
                        intent.putExtra("ACTION_CARD_LIST_OR_TOP_UP_POST", true)
                        this@MainActivity.startActivity(intent)
                    } else if (v.id == nfcOption!!.id) {
                        closeDialog()
                        AnalyticsTracker
                            .getInstance()
                            .trackHome(
                                this@MainActivity.applicationContext,
                                AnalyticsTracker.HomeEvent.RECARGAS_OPCION_NFC,
                            )
                        // status is the value captured when the sheet was built. ON opens the NFC
                        // recharge screen and OFF opens the system NFC settings by action string;
                        // any other state only closes the sheet.
                        if (status == MifareHelper.NfcState.ON) {
                            val intent = Intent(this@MainActivity, RecargaNFCActivity::class.java)
                            this@MainActivity.startActivity(intent)
                        } else if (status == MifareHelper.NfcState.OFF) {
                            val intent = Intent("android.settings.NFC_SETTINGS")
                            this@MainActivity.startActivity(intent)
                        }
                    } else if (v.id == closeButton!!.id) {
                        closeDialog()
                    }
                }
            }

        cardsOption?.setOnClickListener(clickListener)
        nfcOption?.setOnClickListener(clickListener)
        closeButton?.setOnClickListener(clickListener)

        // The sheet is created after the listeners are attached, and it can be cancelled both by
        // back and by a touch outside it.
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog!!.setContentView(view)
        bottomSheetDialog!!.setCanceledOnTouchOutside(true)
        bottomSheetDialog!!.setCancelable(true)
        bottomSheetDialog!!.show()
    }

    /**
     * Called from onNewIntent with the new intent and from onResume with the activity's own
     * intent. Removing the extra after showing it keeps a later resume from showing the same
     * notification again; values that are not a NotificacionPush are ignored.
     */
    private fun handlePushIntent(intent: Intent?) {
        if (intent != null) {
            val extra = intent.getSerializableExtra("push")
            val push = if (extra is NotificacionPush) extra else null
            if (push != null) {
                showPushNotification(push)
                intent.removeExtra("push")
            }
        }
    }

    /**
     * Suspension is not handled; the body is empty.
     */
    override fun onConnectionSuspended(i: Int) {
    }

    /**
     * A non-null GMS result takes the Google path. Otherwise the HMS result is unwrapped with !!,
     * so one of the two must be non-null.
     */
    override fun onConnectionFailed(
        cr: ConnectionResult?,
        cr2: com.huawei.hms.api.ConnectionResult?,
    ) {
        if (null != cr) {
            resolveGoogleConnection(cr)
        } else {
            resolveHuaweiConnection(cr2!!)
        }
    }

    /**
     * A result that carries a resolution is started with REQUEST_LOCATION, and a failure to send
     * it is only logged. A result without one is passed to showPlayServicesError by its error
     * code.
     */
    private fun resolveGoogleConnection(connectionResult: ConnectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, REQUEST_LOCATION)
            } catch (e: IntentSender.SendIntentException) {
                AppLog.logException(TAG, e)
            }
        } else {
            showPlayServicesError(connectionResult.errorCode)
        }
    }

    /**
     * Mirrors resolveGoogleConnection for the HMS result type; both use REQUEST_LOCATION, so
     * either flow reports back with the same request code.
     */
    private fun resolveHuaweiConnection(connectionResult: com.huawei.hms.api.ConnectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, REQUEST_LOCATION)
            } catch (e: IntentSender.SendIntentException) {
                AppLog.logException(TAG, e)
            }
        } else {
            showPlayServicesError(connectionResult.errorCode)
        }
    }

    /**
     * Only REQUEST_ENABLING_BT and REQUEST_JOURNEY get handling here; every other code is only
     * passed to super.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_ENABLING_BT -> {
                // A missing adapter (no Bluetooth hardware) and an adapter that is still disabled
                // both show the same needs-Bluetooth message.
                if (bluetoothAdapter != null) {
                    if (!bluetoothAdapter!!.isEnabled) {
                        DialogHelper
                            .getInstance()
                            .showMessage(
                                this,
                                app.resources.getString(R.string.app_name),
                                app.resources.getString(R.string.mensaje_necesitas_bluetooth),
                            )
                    } else {
                        // From Android 12 (API 31, S) on, scanning needs the runtime
                        // BLUETOOTH_SCAN grant, so it only starts when that grant is present;
                        // below S no check is made. This path starts the scanner with the
                        // application object, whereas onResume passes the activity.
                        val isAndroid12OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        if (!isAndroid12OrHigher || hasBluetoothScanPermission(this)) {
                            beaconScanner = BeaconScanner.getInstance()
                            beaconScanner!!.start(app)
                            BeaconReceiver.startBeaconService(applicationContext)
                        }
                    }
                } else {
                    DialogHelper
                        .getInstance()
                        .showMessage(
                            this,
                            app.resources.getString(R.string.app_name),
                            app.resources.getString(R.string.mensaje_necesitas_bluetooth),
                        )
                }
            }

            // A non-null EmtApp.trajectoryController routes to SeguimientoActivity, otherwise
            // TrayectoActivity opens. resultCode is not checked, so a cancelled result routes the
            // same way.
            REQUEST_JOURNEY ->
                if (EmtApp.trajectoryController != null) {
                    startActivity(Intent(this, SeguimientoActivity::class.java))
                } else {
                    startActivity(Intent(this, TrayectoActivity::class.java))
                }
        }
    }

    /**
     * Back first closes a showing sheet and consumes the press. The default back action runs only
     * when no sheet is showing; a sheet object that exists but is hidden is left as it is.
     */
    override fun onBackPressed() {
        if (bottomSheetDialog != null) {
            if (bottomSheetDialog!!.isShowing()) {
                bottomSheetDialog!!.dismiss()
                bottomSheetDialog = null
                return
            }
        }
        super.onBackPressed()
    }

    /**
     * Below Android 12, only fine location is checked: it is requested if missing, and otherwise
     * the last location is fetched at once. From Android 12 on, fine location and BLUETOOTH_SCAN
     * are requested on every connect without a prior check. The outcome comes back through
     * onRequestPermissionsResult under CODE_REQUEST_PERMISSIONS_ENABLING.
     */
    override fun onConnected(bundle: Bundle?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    CODE_REQUEST_PERMISSIONS_ENABLING,
                )
            } else {
                requestLocationUpdates()
            }
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                ),
                CODE_REQUEST_PERMISSIONS_ENABLING,
            )
        }
    }

    /**
     * The last-access update runs before super.onCreate, and only when a Firebase id is stored.
     * The theme must be set before setContentView so the layout inflates with it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val firebaseId = PreferencesStore.getInstance(this).firebaseId
        if (firebaseId != null) {
            EMTFirebaseInstanceIdService.instance.updateLastAccess(applicationContext, firebaseId)
        }

        super.onCreate(savedInstanceState)
        app = application as EmtApp

        // The stored contrast maps 0 to normal, 1 to high and 2 to very high contrast. Any other
        // value leaves themeRes at its default and makes no setTheme call.
        val contrast = PreferencesStore.getInstance(this).contrast
        when (contrast) {
            0 -> {
                themeRes = R.style.AppTheme_Normal
                setTheme(R.style.AppTheme_Normal)
            }

            1 -> {
                themeRes = R.style.AppTheme_AltoContraste
                setTheme(R.style.AppTheme_AltoContraste)
            }

            2 -> {
                themeRes = R.style.AppTheme_MuyAltoContraste
                setTheme(R.style.AppTheme_MuyAltoContraste)
            }
        }

        setContentView(R.layout.main_activity)

        // getDefaultAdapter returns null on devices without Bluetooth; onActivityResult handles
        // that null.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // GMS and HMS availability are recorded on the app object before the wrapper that depends
        // on these services is built.
        app.setPlayServicesAvailable(ServiceAvailability.isGmsAvailable())
        app.setSecondaryServicesAvailable(ServiceAvailability.isHmsAvailable())

        // Only registers the callbacks here; the actual connection waits for onStart.
        connectivityMonitor =
            ApiClientWrapper
                .Builder(this)
                .addConnectionCallbacks(this)
                .addFailureListener(this)
                .build()

        dataService = app.getOrInitDataService()!!

        // <editor-fold defaultstate="collapsed" desc="Toolbar">
        val toolbar = findViewById<Toolbar>(R.id.emtToolbar)
        // The custom home layout replaces the title (DISPLAY_SHOW_CUSTOM) and fills the bar. Its
        // icons are not set here; updateToolbarIcons fills them each time the identified state
        // emits.
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            val actionBar = getSupportActionBar()
            if (actionBar != null) {
                actionBar.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
                val customView =
                    LayoutInflater
                        .from(this)
                        .inflate(R.layout.action_bar_layout_home, null)
                actionBar.setCustomView(
                    customView,
                    ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                )
            }
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="ViewModels">
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Same API 22 gate as the other ViewModels; below it these fields stay null.
            syncViewModel = ViewModelProvider(this).get<BackupViewModel>(BackupViewModel::class.java)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            alertsViewModel =
                ViewModelProvider(this).get<DownloadZalvoToViewModel>(
                    DownloadZalvoToViewModel::class.java,
                )
        }

        // <editor-fold defaultstate="collapsed" desc="User">
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            userViewModel = ViewModelProvider(this).get<UserViewModel>(UserViewModel::class.java)
            if (userViewModel != null) {
                // Observed with this activity as lifecycle owner. onUserChanged has an empty body,
                // so this observer has no visible effect.
                userViewModel!!.usernameLiveData?.observe(
                    this,
                    Observer { newValue: String? ->
                        onUserChanged(
                            newValue,
                        )
                    },
                )
            }

            // Refresca los iconos de la Toolbar según el estado de la sesión
            if (userViewModel != null) {
                // The activity is captured so updateToolbarIcons can read its listeners and
                // resources on every emission of the identified state.
                val activity = this
                userViewModel!!.identifiedLiveData?.observe(
                    this,
                    Observer { newValue: Boolean? ->
                        updateToolbarIcons(
                            toolbar,
                            activity,
                            newValue,
                        )
                    },
                )
            }
        }
        // </editor-fold>
        // </editor-fold>

        val searchViewLayout = findViewById<SearchView>(R.id.searchView)
        // Reaches into SearchView's internal appcompat views: it adds a content description to the
        // close button, makes the plate background transparent, and sizes the text field and close
        // button to the accessibility minimum dimension.
        searchViewLayout.findViewById<View>(R.id.search_close_btn).setContentDescription(
            getString(
                R.string.borrar_codigo_parada_descripcion,
            ),
        )
        searchViewLayout.findViewById<View>(R.id.search_plate).setBackgroundColor(
            ContextCompat.getColor(this, android.R.color.transparent),
        )
        searchViewLayout.findViewById<View>(R.id.search_src_text).layoutParams.height =
            resources.getDimensionPixelSize(R.dimen.accesibility_min_dimension)
        val search_close_btn = searchViewLayout.findViewById<ImageView>(R.id.search_close_btn)
        search_close_btn.layoutParams.height =
            resources.getDimensionPixelSize(R.dimen.accesibility_min_dimension)
        search_close_btn.layoutParams.width =
            resources.getDimensionPixelSize(R.dimen.accesibility_min_dimension)
        // On submit, the search is logged and the query goes to searchStop; returning false still
        // lets SearchView run its default submit handling. onQueryTextChange returns false, so
        // nothing happens while the user types.
        searchViewLayout.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    AnalyticsTracker
                        .getInstance()
                        .trackHome(this@MainActivity.applicationContext, AnalyticsTracker.HomeEvent.BUSCADOR)
                    searchStop(query)
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean = false
            },
        )

        // savedInstanceState is null only on a fresh creation; on recreation the fragment manager
        // restores the pager fragment, so it is not replaced again.
        if (savedInstanceState == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // On first run, with no stored default theme key, the default becomes "accesible"
                // with contrast 1. The theme was already picked above from the old value, so this
                // only takes effect on the next creation.
                if (!PreferencesStore.getInstance(app).containsKey(
                        "default_application_theme",
                    )
                ) {
                    PreferencesStore.getInstance(app).setDefaultApplicationTheme("accesible")
                    PreferencesStore.getInstance(app).contrast = 1
                }
            }
            val homepagerfragment = MainPagerFragment.newInstance()
            val transaction = getSupportFragmentManager().beginTransaction()
            transaction.replace(R.id.frameLayout, homepagerfragment)
            transaction.commit()
        }
    }

    /**
     * Releases the helper only if this activity fetched one. If TronosSyncTask reads synchronizer
     * after this point, it fetches the helper again, and its onPostExecute then releases it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper()
            databaseHelper = null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePushIntent(intent)
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only the first result is checked. On Android 12 and later the array is fine location
            // then BLUETOOTH_SCAN, so the location is fetched even when scanning was denied.
            CODE_REQUEST_PERMISSIONS_ENABLING ->
                if (grantResults.size > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    requestLocationUpdates()
                }

            // A fresh last-location fetch is started, but the maps URI is built from the location
            // already cached in app.location, because the fetch completes asynchronously. Without
            // a cached fix, the not-found dialog shows instead.
            CODE_REQUEST_PERMISSIONS_COMO_LLEGAR ->
                if (grantResults.size > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    if (null != app) {
                        requestLocationUpdates()
                        if (app.location?.latitude != null && app.location?.longitude != null) {
                            val gmmIntentUri =
                                Uri.parse(
                                    "http://maps.google.com/maps?saddr=" + app.location?.latitude +
                                        "," +
                                        app.location?.longitude +
                                        "&dirflg=r",
                                )
                            try {
                                val mapIntent =
                                    Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                // Targets the maps app's activity explicitly. If that launch
                                // throws, for example because the app is absent, the plain VIEW
                                // intent is sent so any handler can open the URI.
                                mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
                                startActivity(mapIntent)
                            } catch (e: Exception) {
                                startActivity(
                                    Intent(Intent.ACTION_VIEW, gmmIntentUri),
                                )
                            }
                        } else {
                            DialogHelper.getInstance().showMessage(
                                this,
                                getString(R.string.titulo_localizacion_no_encontrada),
                                getString(R.string.localizacion_no_encontrada),
                            )
                        }
                    }
                } else {
                    DialogHelper.getInstance().showMessage(
                        this,
                        resources.getString(R.string.app_name),
                        resources.getString(R.string.home_revise_permisos_location_message),
                    )
                }

            // Needs exactly two results, both granted; any other count or any denial shows the
            // radar permission message. The radar opens only when a location is already cached.
            CODE_REQUEST_PERMISSIONS_RADAR ->
                if (grantResults.size == 2 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED
                ) {
                    if (app != null) {
                        if (app.location?.latitude != null && app.location?.longitude != null) {
                            startActivity(Intent(this, RadarActivity::class.java))
                        } else {
                            DialogHelper.getInstance().showMessage(
                                this,
                                getString(R.string.titulo_localizacion_no_encontrada),
                                getString(R.string.localizacion_no_encontrada),
                            )
                        }
                    }
                } else {
                    DialogHelper.getInstance().showMessage(
                        this,
                        resources.getString(R.string.app_name),
                        resources.getString(R.string.home_revise_permisos_radar_message),
                    )
                }

            // A first-result grant opens the QR reader; a denial shows the QR permission message.
            CODE_REQUEST_PERMISSIONS_QR ->
                if (grantResults.size > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    val i = Intent(this, LectorQRActivity::class.java)
                    startActivity(i)
                } else {
                    DialogHelper.getInstance().showMessage(
                        this,
                        resources.getString(R.string.app_name),
                        resources.getString(R.string.home_revise_permisos_qr_message),
                    )
                }

            // Only a denial gets handling. Confirming the dialog opens the system app-details
            // screen for the package, where the permission can be granted by hand.
            CODE_REQUEST_PERMISSIONS_BEACON ->
                if (grantResults.size > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    DialogHelper
                        .getInstance()
                        .buildAlertDialog(
                            this,
                            getString(R.string.journey_dialog_settings_for_permissions_title),
                            getString(R.string.bluetooth_permission_required),
                            getString(R.string.journey_dialog_settings_for_permissions_possitive_button),
                            getString(R.string.cancelar),
                            object : DialogCallback() {
                                override fun onConfirm() {
                                    val intent = Intent()
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    // This opens the system details page for the package
                                    // es.beldevo.emt, where the user can grant the permission by
                                    // hand.
                                    val uri = Uri.fromParts("package", "es.beldevo.emt", null)
                                    intent.setData(uri)
                                    this@MainActivity.startActivity(intent)
                                }
                            },
                        ).show()
                }
        }
    }

    /**
     * Beacon scanning starts only when all three holy week flags are on, the scan permission is
     * held (on Android 12 and later) and Bluetooth is enabled. Whenever monitoring is off, a
     * close-action broadcast is sent to BeaconReceiver, on every resume.
     */
    override fun onResume() {
        super.onResume()

        app?.let { app ->
            val preferencesStore = PreferencesStore.getInstance(app)
            if (preferencesStore.isHolyWeekActivationEnabled &&
                preferencesStore.isHolyWeekMonitoringEnabled &&
                preferencesStore.isHolyWeekNotificationsEnabled
            ) {
                val isAndroid12OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                if (!isAndroid12OrHigher || hasBluetoothScanPermission(this)) {
                    if (isBluetoothEnabled(this)) {
                        if (beaconScanner == null) {
                            beaconScanner = BeaconScanner.getInstance()
                            BeaconReceiver.startBeaconService(applicationContext)
                            beaconScanner!!.start(this)
                        }
                    }
                }
            }
            if (!preferencesStore.isHolyWeekMonitoringEnabled) {
                val intent = Intent(this, BeaconReceiver::class.java)
                intent.action = "es.emt.receiver.alarmmanager.close"
                sendBroadcast(intent)
            }
        }

        // The progress bar is hidden on every resume.
        findViewById<ProgressBar>(R.id.pbMain).visibility = View.GONE

        // Both syncs run only with a network connection. A new TronosSyncTask is built each time
        // because an AsyncTask instance can execute only once, and executeIfNeeded applies the
        // 8-hour throttle.
        if (TransitUtils.isNetworkConnected(this)) {
            TronosSyncTask(this).executeIfNeeded()
            SyncCallback(this).checkAndSync()
        }

        // Replays a push extra still attached to the activity's intent; handlePushIntent removes
        // it so it shows once.
        handlePushIntent(this.intent)

        // The safe calls skip these steps on devices below API 22, where the ViewModels were never
        // created.
        syncViewModel?.sendBackupIfNecessary()
        alertsViewModel?.executeIfNecessary()
    }

    /**
     * Paired with disconnect in onStop, so the wrapper is only connected while the activity is
     * visible.
     */
    override fun onStart() {
        super.onStart()
        connectivityMonitor!!.connect()
    }

    override fun onStop() {
        connectivityMonitor!!.disconnect()
        super.onStop()
    }

    /**
     * Fetches the last known location once rather than subscribing to updates. The listener stores
     * whatever arrives, including null, into app.location, which the maps and radar branches later
     * read.
     */
    @RequiresPermission(anyOf = ["android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"])
    private fun requestLocationUpdates() {
        val activity = this
        LocationServices
            .getFusedLocationProviderClient(this)
            .getLastLocation()
            .addOnSuccessListener { location: Location? ->
                MainActivity.Companion.storeLocation(
                    activity,
                    location,
                )
            }
    }

    /**
     * The GMS dialog is preferred, then the HMS one; with neither service available no dialog is
     * built and nothing shows. If the availability classes cannot be loaded
     * (NoClassDefFoundError), a plain confirm dialog with the Play services text and an OK label
     * is shown instead.
     */
    private fun showPlayServicesError(errorCode: Int) {
        try {
            var errorDialog: Dialog? = null

            if (ServiceAvailability.isGmsAvailable()) {
                val availability = GoogleApiAvailability.getInstance()
                errorDialog = availability.getErrorDialog(this, errorCode, REQUEST_LOCATION)
            } else if (ServiceAvailability.isHmsAvailable()) {
                val availability = HuaweiApiAvailability.getInstance()
                errorDialog = availability.getErrorDialog(this, errorCode, REQUEST_LOCATION)
            }

            errorDialog?.show()
        } catch (ignored: NoClassDefFoundError) {
            val positiveLabel = "OK"
            DialogHelper.getInstance().showConfirmDialog(
                this,
                null,
                getString(R.string.google_play_services),
                positiveLabel,
                null,
                null,
            )
        }
    }

    /**
     * Tarea que descarga la información de Tronos y la guarda en la base de datos.
     */
    inner class TronosSyncTask(
        private val context: Context,
    ) : AsyncTask<Void?, Void?, Void?>() {
        /**
         * Written by doInBackground on the worker thread and read by onPostExecute on the main
         * thread. It stays null if the fetch itself fails.
         */
        private var result: MonitoringConfig? = null

        /**
         * The steps run in this order: store the periods, URL and power difference, derive the
         * period flags, write to the database, then record the check time. Any exception stops the
         * remaining steps but keeps what was already written. Because holyWeekLastCheck is set
         * only at the end, a failed run is retried on the next resume.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                val emt = TransitClient.getInstance()!!

                this.result = emt.fetchInfoTronos()
                val activationPeriod = result!!.activationPeriod
                val preferences = PreferencesStore.getInstance(context)
                // Both periods are stored as Base64-serialized objects; a null period fails its
                // !!, and the resulting exception is caught by the final Exception handler.
                preferences.setActivationPeriod(TransitUtils.serializeToBase64(activationPeriod!!))

                val monitoringPeriod = result!!.monitoringPeriod
                preferences.setMonitoringPeriod(TransitUtils.serializeToBase64(monitoringPeriod!!))

                preferences.holyWeekUrl = result!!.infoUrl
                preferences.setPowerDifference(result!!.powerDifference)

                // <editor-fold defaultstate="collapsed" desc="Validar Periodos">
                val dFormat = SimpleDateFormat("dd/MM/yyyy")
                // Formatting the current time and parsing it back truncates it to midnight, so the
                // range checks compare whole days; for example, 14:30 becomes 00:00 of the same
                // day.
                val dToday = dFormat.parse(dFormat.format(Calendar.getInstance().getTime()))

                // Period bounds use the same dd/MM/yyyy pattern; a malformed bound throws
                // ParseException, which is caught below.
                val dActFrom = SimpleDateFormat("dd/MM/yyyy").parse(activationPeriod.from)
                val dActTo = SimpleDateFormat("dd/MM/yyyy").parse(activationPeriod.to)
                // The activation flag drives three preferences at once, while the monitoring flag
                // is computed and stored separately.
                val activacionActive = TransitUtils.isDateBetween(dActFrom, dActTo, dToday)
                preferences.setHomeInfoTronosShown(activacionActive)
                preferences.setHolyWeekSettingsShown(activacionActive)
                preferences.setHolyWeekActivationEnabled(activacionActive)

                val dMonFrom = SimpleDateFormat("dd/MM/yyyy").parse(monitoringPeriod.from)
                val dMonTo = SimpleDateFormat("dd/MM/yyyy").parse(monitoringPeriod.to)
                val monitoringActive = TransitUtils.isDateBetween(dMonFrom, dMonTo, dToday)
                preferences.setHolyWeekMonitoringEnabled(monitoringActive)
                // </editor-fold>

                val taskCof: Set<Cofradia> = LinkedHashSet<Cofradia>(result!!.cofradias)
                val taskTronos: MutableSet<Trono> = LinkedHashSet<Trono>()

                // Guarda las cofradías y sus tronos en la base de datos
                val helper = this@MainActivity.synchronizer
                // Reading synchronizer may open the helper on this background thread. With a null
                // helper, the safe calls skip both DAO writes, yet the check time is still
                // recorded.
                val cofradiaDao = helper?.peekCofradiaDao()
                val tronoDao = helper?.peekTronoDao()
                cofradiaDao?.createAll(taskCof)

                // Each Trono is rebuilt with its parent cf so every stored Trono points at its
                // Cofradia. A null tronos list, name or url fails its !! after the cofradias were
                // already written, so no tronos get saved.
                for (cf in taskCof) {
                    for (t in cf.tronos!!) {
                        taskTronos.add(
                            Trono(t.id, t.nombre!!, t.url!!, cf),
                        )
                    }
                }

                tronoDao?.createAll(taskTronos)

                // Epoch milliseconds, compared against the 8-hour window in executeIfNeeded.
                preferences.holyWeekLastCheck = Date().getTime()
            } catch (e: CodedException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ParseException) {
                e.printStackTrace()
            } catch (e: SQLException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Must be called on the main thread, as AsyncTask.execute requires, and only once per
         * instance. A stored value of 0 means no sync has completed yet, so the task runs.
         */
        fun executeIfNeeded() {
            val lastSyncTime = PreferencesStore.getInstance(context).holyWeekLastCheck

            // Como mucho una sincronización cada 8 horas
            val currentTime =
                Date().getTime() - 28800000L

            if (lastSyncTime != 0L && lastSyncTime >= currentTime) {
                AppLog.debug(this@MainActivity.tag, "No se ejecutará el servicio información de Tronos")
            } else {
                AppLog.debug(this@MainActivity.tag, "Se ejecutará el servicio información de Tronos")
                execute()
            }
        }

        override fun onPostExecute(param: Void?) {
            // Runs on the main thread. If the activity was destroyed while the task ran, the
            // helper the task may have reopened is released here, since onDestroy has already
            // passed.
            if (this@MainActivity.isDestroyed && databaseHelper != null) {
                OpenHelperManager.releaseHelper()
                databaseHelper = null
            }
            try {
                val preferences = PreferencesStore.getInstance(context)

                // The announcement appears once per calendar year while activation is enabled: it
                // turns notifications on, stores the year and sets visibilityTime to 5. These
                // preferences are written before the dialog shows, so closing the dialog without
                // confirming still counts as announced.
                val currentYear = Calendar.getInstance().get(Calendar.YEAR)
                val lastYearAnnounced = preferences.holyWeekLastAnnouncedYear
                if (lastYearAnnounced != currentYear && preferences.isHolyWeekActivationEnabled) {
                    preferences.setHolyWeekNotificationsEnabled(true)
                    preferences.holyWeekLastAnnouncedYear = currentYear
                    preferences.visibilityTime = 5

                    DialogHelper.getInstance().showConfirmDialog(
                        this@MainActivity,
                        this@MainActivity.getString(R.string.title_emt),
                        this@MainActivity
                            .getString(R.string.mensaje_dialogo_anuncio_infotronos),
                        this@MainActivity.getString(R.string.continuar),
                        null,
                        object : DialogCallback() {
                            // Reinicia la actividad sin animación
                            override fun onConfirm() {
                                // CLEAR_TOP with finish and a zero transition restarts the home
                                // screen in place, so onCreate runs again under the new settings.
                                val intent = Intent(this@MainActivity, MainActivity::class.java)
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                this@MainActivity.finish()
                                this@MainActivity.startActivity(intent)
                                this@MainActivity.overridePendingTransition(0, 0)
                            }
                        },
                    )
                }

                // result is non-null whenever the fetch succeeded, even if a later step in
                // doInBackground failed. Every trono is recorded with its own id and its
                // cofradia's id; a null cofradias list throws and is caught below.
                if (result != null) {
                    // Actualiza la información de los tronos vistos.
                    for (cofradia in result!!.cofradias!!) {
                        if (cofradia.tronos != null) {
                            for (trono in cofradia.tronos!!) {
                                val tronosVistosNotificados = TronosVistosNotificados()
                                tronosVistosNotificados.id = trono.id
                                tronosVistosNotificados.cofradiaId = cofradia.id
                                dataService.saveTronoVistoNotificado(tronosVistosNotificados)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Opens login sliding up from the bottom, while this activity keeps the no-op animation.
     */
    private val loginClickListener =
        View.OnClickListener { view: View? ->
            val intent =
                Intent(
                    this@MainActivity,
                    LoginActivity::class.java,
                )
            startActivity(intent)
            overridePendingTransition(R.anim.from_bottom_to_top, R.anim.nothing)
        }

    /**
     * Nothing happens when the ViewModel was never created. The current username fills the confirm
     * message, and logout only runs once the user confirms.
     */
    private val logoutClickListener =
        View.OnClickListener { view: View? ->
            val viewModel = userViewModel
            if (null != viewModel) {
                val username: String? = viewModel.usernameLiveData?.getValue()
                DialogHelper
                    .getInstance()
                    .showConfirmDialog(
                        this@MainActivity,
                        getString(R.string.dialog_logout_title),
                        getString(R.string.dialog_logout_message, username),
                        getString(R.string.dialog_logout_continue),
                        getString(R.string.dialog_logout_cancel),
                        object : DialogCallback() {
                            override fun onConfirm() {
                                viewModel.logout()
                            }
                        },
                    )
            }
        }

    /**
     * Logs the menu event, then opens the menu sliding in from the right.
     */
    private val menuClickListener =
        View.OnClickListener { view: View? ->
            AnalyticsTracker.getInstance().trackHome(getApplicationContext(), AnalyticsTracker.HomeEvent.MENU)
            startActivity(
                Intent(
                    this@MainActivity,
                    MenuActivity::class.java,
                ),
            )
            overridePendingTransition(R.anim.slide_in_right, R.anim.nothing)
        }

    /**
     * A null loggedIn, meaning no value yet, leaves the toolbar untouched. Each emitted value
     * rebinds the left icon, its listener and its description; the right menu icon is the same in
     * both states. Very high contrast swaps in the black icon variants.
     */
    private fun updateToolbarIcons(
        toolbar: Toolbar,
        activity: MainActivity,
        loggedIn: Boolean?,
    ) {
        loggedIn?.let { isLoggedIn ->
            val loginLogout = toolbar.findViewById<ImageView>(R.id.leftOption)
            val menuMore = toolbar.findViewById<ImageView>(R.id.rightOption)
            val moreOptImg =
                ContextCompat.getDrawable(
                    activity,
                    R.drawable.ic_more_options_white,
                )
            val accessibilityMore: String =
                activity.getString(R.string.home_toolbar_menu_description)
            val img: Drawable?
            val onClickListener: View.OnClickListener
            val accessibilityText: String

            // Logged in shows the account icon with the logout listener; otherwise the
            // non-identified icon opens login.
            if (isLoggedIn) {
                img =
                    if (themeRes == R.style.AppTheme_MuyAltoContraste) {
                        ContextCompat.getDrawable(
                            activity,
                            R.drawable.va_account_black,
                        )
                    } else {
                        ContextCompat.getDrawable(
                            activity,
                            R.drawable.va_account,
                        )
                    }

                accessibilityText =
                    activity.getString(R.string.home_toolbar_user_description)
                onClickListener = activity.logoutClickListener
            } else {
                img =
                    if (themeRes == R.style.AppTheme_MuyAltoContraste) {
                        ContextCompat.getDrawable(
                            activity,
                            R.drawable.va_non_identified_black,
                        )
                    } else {
                        ContextCompat.getDrawable(
                            activity,
                            R.drawable.va_non_identified,
                        )
                    }

                accessibilityText =
                    activity.getString(R.string.home_toolbar_login_description)
                onClickListener = activity.loginClickListener
            }

            loginLogout.setImageDrawable(img)
            menuMore.setImageDrawable(moreOptImg)

            loginLogout.setOnClickListener(onClickListener)
            menuMore.setOnClickListener(activity.menuClickListener)

            loginLogout.contentDescription = accessibilityText
            menuMore.contentDescription = accessibilityMore

            menuMore.contentDescription = accessibilityMore

            loginLogout.visibility = View.VISIBLE
            menuMore.visibility = View.VISIBLE
        }
    }

    /**
     * The request codes are kept distinct so the permission and activity-result handlers can tell
     * flows apart. The three public ones can be used by other classes when they request
     * permissions through this activity.
     */
    companion object {
        private val TAG = MainActivity::class.java.simpleName

        /**
         * Used both for resolution intents and for the availability error dialogs.
         */
        private const val REQUEST_LOCATION = 9000

        const val CODE_REQUEST_PERMISSIONS_COMO_LLEGAR = 2
        const val CODE_REQUEST_PERMISSIONS_QR = 4
        const val CODE_REQUEST_PERMISSIONS_RADAR = 6
        private const val CODE_REQUEST_PERMISSIONS_BEACON = 7
        private const val CODE_REQUEST_PERMISSIONS_ENABLING = 17

        private const val REQUEST_ENABLING_BT = 1000
        private const val REQUEST_JOURNEY = 1001

        /**
         * Although declared in the companion, this can set the instance's private app field
         * because both sit inside the same class.
         */
        private fun storeLocation(
            activity: MainActivity,
            location: Location?,
        ) {
            activity.app.location = location
        }

        /**
         * The body is empty, so username changes from the ViewModel have no effect here.
         */
        private fun onUserChanged(username: String?) {
        }
    }
}
