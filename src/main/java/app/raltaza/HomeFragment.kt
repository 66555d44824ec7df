package app.raltaza

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.GridLayout
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import app.core.AnalyticsTracker
import app.core.MifareHelper
import app.core.PreferencesStore
import app.dialogs.DialogHelper
import app.ui.isBluetoothEnabled
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.LocalizadorActivity
import es.beldevo.emt.activities.MainActivity
import es.beldevo.emt.activities.SeguimientoActivity
import es.beldevo.emt.activities.TrayectoActivity

/**
 * One page of the home pager (MainPagerFragment, HistoryPagerAdapter). Arguments: PAGEARG, the
 * page number from 1; PAGINATEDARG, whether the buttons are split over two pages (the first page
 * takes the first half); LARGEARG, a screen of 7 inches or more, which gets three columns instead
 * of two.
 *
 * The buttons open the screens of the home. Those that need a permission ask it through
 * MainActivity's request codes, and MainActivity's onRequestPermissionsResult opens the screen
 * (route in Maps, radar, QR reader). The Holy Week button is there only while Holy Week is
 * activated (MainActivity restarts itself when the activation is announced).
 */
class HomeFragment : Fragment() {

    /**
     * One button: its view id, its text and what it does.
     */
    private class HomeItem(val id: Int, val text: Int, val action: (MainActivity) -> Unit)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.home_fragment, container, false)
        val activity = activity as? MainActivity ?: return view

        val page = arguments?.getInt(PAGE_ARG, 1) ?: 1
        val large = arguments?.getBoolean(LARGE_ARG, false) ?: false
        val paginated = arguments?.getBoolean(PAGINATED_ARG, false) ?: false

        val items = homeItems(activity)
        val half = (items.size + 1) / 2
        val pageItems = when {
            !paginated -> items
            page == 1 -> items.subList(0, half)
            else -> items.subList(half, items.size)
        }

        val grid = view.findViewById<GridLayout>(R.id.homeGrid)
        grid.columnCount = if (large) 3 else 2
        for (item in pageItems) {
            val button = inflater.inflate(R.layout.home_item, grid, false) as Button
            button.id = item.id
            button.setText(item.text)
            button.setOnClickListener { item.action(activity) }
            val params = GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED),
                GridLayout.spec(GridLayout.UNDEFINED, 1f)
            )
            params.width = 0
            params.setGravity(Gravity.FILL)
            grid.addView(button, params)
        }
        return view
    }

    private fun homeItems(activity: MainActivity): List<HomeItem> {
        val items = mutableListOf(
            HomeItem(R.id.homeBuscarParada, R.string.home_buscar_parada) { focusStopSearch(it) },
            HomeItem(R.id.homeLineas, R.string.lineas) {
                track(it, AnalyticsTracker.HomeEvent.LINEAS)
                it.startActivity(Intent().setClassName(it, LINEAS_ACTIVITY))
            },
            HomeItem(R.id.homeMisParadas, R.string.mis_paradas) {
                track(it, AnalyticsTracker.HomeEvent.MIS_PARADAS)
                it.startActivity(Intent().setClassName(it, MIS_PARADAS_ACTIVITY))
            },
            HomeItem(R.id.homeLocalizador, R.string.home_localizador) { openLocator(it) },
            HomeItem(R.id.homeComoLlegar, R.string.home_como_llegar) {
                track(it, AnalyticsTracker.HomeEvent.COMO_IR)
                ActivityCompat.requestPermissions(
                    it, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MainActivity.CODE_REQUEST_PERMISSIONS_COMO_LLEGAR
                )
            },
            HomeItem(R.id.homeRadar, R.string.radar) {
                track(it, AnalyticsTracker.HomeEvent.RADAR)
                ActivityCompat.requestPermissions(
                    it, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA),
                    MainActivity.CODE_REQUEST_PERMISSIONS_RADAR
                )
            },
            HomeItem(R.id.homeLectorQR, R.string.qr) {
                track(it, AnalyticsTracker.HomeEvent.CODIGOS_QR)
                ActivityCompat.requestPermissions(
                    it, arrayOf(Manifest.permission.CAMERA),
                    MainActivity.CODE_REQUEST_PERMISSIONS_QR
                )
            },
            HomeItem(R.id.homeTrayectos, R.string.home_trayectos) { openJourneys(it) },
            HomeItem(R.id.homeRecargas, R.string.recargas) { showRecharges(it) },
            HomeItem(R.id.homeLineasADemanda, R.string.home_lineas_a_demanda) {
                track(it, AnalyticsTracker.HomeEvent.PARADAS_A_DEMANDA)
                it.startActivity(Intent().setClassName(it, LINEAS_ACTIVITY).putExtra("ADemanda", true))
            },
            HomeItem(R.id.homeAccesibilidad, R.string.ademandainvidentes) {
                track(it, AnalyticsTracker.HomeEvent.ACCESIBILIDAD)
                it.startActivity(Intent().setClassName(it, RALTAZA_ACTIVITY))
            }
        )
        if (PreferencesStore.getInstance(activity).isHolyWeekActivationEnabled) {
            items.add(HomeItem(R.id.homeSemanaSanta, R.string.home_semana_santa) {
                track(it, AnalyticsTracker.HomeEvent.TRONOS)
                it.startActivity(Intent().setClassName(it, COFRADIAS_ACTIVITY))
            })
        }
        return items
    }

    private fun track(activity: MainActivity, event: AnalyticsTracker.HomeEvent) {
        AnalyticsTracker.getInstance().trackHome(activity.applicationContext, event)
    }

    /**
     * The stop search is MainActivity's search field: this puts the cursor there with the keyboard
     * open, and the submit runs MainActivity.searchStop.
     */
    private fun focusStopSearch(activity: MainActivity) {
        val searchView = activity.findViewById<SearchView>(R.id.searchView) ?: return
        val field = searchView.findViewById<View>(R.id.search_src_text)
        if (field.requestFocus()) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * The map needs Google's or Huawei's services, like every other way into LocalizadorActivity.
     */
    private fun openLocator(activity: MainActivity) {
        track(activity, AnalyticsTracker.HomeEvent.LOCALIZADOR)
        val app = activity.application as EmtApp
        if (!app.isPlayServicesAvailable && !app.isSecondaryServicesAvailable) {
            Toast.makeText(activity, activity.getString(R.string.google_play), Toast.LENGTH_LONG).show()
            return
        }
        activity.startActivity(Intent(activity, LocalizadorActivity::class.java))
    }

    /**
     * A journey being followed goes back to its tracking. Otherwise, with Bluetooth off, the
     * tracing dialog asks to switch it on (unless the user said not to ask again); its answer
     * comes back to MainActivity (request 1001), which opens the journeys. Else the journeys open.
     */
    private fun openJourneys(activity: MainActivity) {
        track(activity, AnalyticsTracker.HomeEvent.TRAYECTOS)
        when {
            EmtApp.trajectoryController != null ->
                activity.startActivity(Intent(activity, SeguimientoActivity::class.java))
            !isBluetoothEnabled(activity) &&
                PreferencesStore.getInstance(activity).bluetoothNeverAskAgain != true ->
                DialogHelper.getInstance().showTracingDialog(activity)
            else -> activity.startActivity(Intent(activity, TrayectoActivity::class.java))
        }
    }

    /**
     * The recharge options: the NFC option reflects the phone's NFC and the stored result of the
     * NFC check (null while the check has not run); a failed check hides it unless the user still
     * wants to be offered the NFC test.
     */
    private fun showRecharges(activity: MainActivity) {
        val preferences = PreferencesStore.getInstance(activity)
        val checkResult = preferences.mifareClassicSupport
        activity.showRecargasBottomSheet(
            MifareHelper.getNfcState(activity),
            checkResult,
            checkResult,
            preferences.isNfcTestShown
        )
    }

    companion object HomeFragmentFactory {
        private const val PAGE_ARG = "PAGEARG"
        private const val LARGE_ARG = "LARGEARG"
        private const val PAGINATED_ARG = "PAGINATEDARG"

        /**
         * Screens of later areas, started by name: they are not part of the core build yet.
         */
        private const val LINEAS_ACTIVITY = "es.beldevo.emt.activities.LineasActivity"
        private const val MIS_PARADAS_ACTIVITY = "es.beldevo.emt.activities.MisParadasActivity"
        private const val RALTAZA_ACTIVITY = "es.beldevo.emt.activities.RaltazaActivity"
        private const val COFRADIAS_ACTIVITY = "es.beldevo.emt.activities.CofradiasActivity"
    }
}
