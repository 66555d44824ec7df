/*
 * Shows brotherhood (cofradia) cruz-guía locations as map markers, alongside a list and a bottom
 * sheet of each brotherhood's tronos. initLocation wires the map listeners and, when online,
 * starts LoadDataTask, which fetches the locations off the main thread. Its onPostExecute then
 * adds the markers, fills the list and binds the bottom sheet, in that order. Tapping a marker or
 * a list row looks up the matching location by brotherhood id and fills the sheet. Tapping a trono
 * fetches today's key and opens a web page. The cofradias and markers fields are shared by the
 * tasks and every click handler, and the view switcher toggles between the list and the map.
 */
package app.map

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.core.AppLog
import app.core.CodedException
import app.core.PreferencesStore
import app.core.TransitUtils
import app.database.TransitRepository
import app.dialogs.DialogHelper
import app.map2.MarkerOptionsWrapper
import app.map2.MarkerWrapper
import app.model.CofradiaLocation
import app.model.Credentials
import com.google.android.material.bottomsheet.BottomSheetBehavior
import syririx.TransitClient
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.AbstractLocalizableActivity
import es.beldevo.emt.activities.CofradiasActivity
import es.beldevo.emt.activities.InformacionWebActivity
import es.beldevo.emt.model.tronos.Cofradia
import es.beldevo.emt.model.tronos.Trono
import com.google.android.gms.location.LocationRequest
import maps.wrapper.CameraFactory
import maps.wrapper.MapWrapper
import org.galsaren.android.mapswrapper.model.LatLng
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

class SemanaSantaMapFragment(context: EmtApp, activity: AbstractLocalizableActivity, mLocationRequest: LocationRequest) : MapScreenController(context, activity, mLocationRequest) {
    val activityRef = activity
    private var viewSwitcher: ViewSwitcher? = null
    private var cofradiasListView: ListView? = null
    /**
     * Stays null until a LoadDataTask fetch succeeds, and also stays null when that fetch throws.
     */
    private var cofradias: List<CofradiaLocation>? = null

    private var layoutInflater: LayoutInflater? = null
    private var cofradiaNameView: TextView? = null
    private var cofradiaLogoView: ImageView? = null
    private var tronosLayout: LinearLayout? = null
    private var tronoLayout: RelativeLayout? = null
    private var tronoNameView: TextView? = null
    /**
     * Created in onDataLoaded; onCofradiaItemClick dereferences it with !!, so row clicks rely on
     * data having loaded first.
     */
    private var markers: MutableList<MarkerWrapper>? = null

    init {
        zoomLevel = 123
        initMap()
    }

    companion object {
        private val tag = SemanaSantaMapFragment::class.java.name
        /**
         * Kept in the companion so MapClickListener, a nested class with no outer instance, can
         * reach it; every instance of this screen shares it.
         */
        private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    }

    private fun initBottomSheet() {
        bottomSheetBehavior = BottomSheetBehavior.from(activityRef.findViewById<LinearLayout>(R.id.bottomSheetSemanaSanta))
    }

    /**
     * Views are looked up once and cached. The adapter is attached only on the first call that
     * finds the list view, so later calls from onResumeMap or onLocationChanged do not rebuild the
     * list.
     */
    private fun populateList() {

        if (viewSwitcher == null) {
            viewSwitcher = activityRef.findViewById(R.id.viewSwitcher)
        }

        if (cofradiasListView == null) {
            cofradiasListView = activityRef.findViewById(R.id.listCofradias)

            val adapter = CofradiaAdapter(app!!, cofradias.orEmpty())

            // When there is no data, only the empty-text view is shown and the list gets no
            // adapter.
            if (cofradias == null || cofradias!!.size == 0) {
                activityRef.findViewById<TextView>(R.id.emptyCofradias).visibility = View.VISIBLE
            } else {
                cofradiasListView!!.adapter = adapter
                cofradiasListView!!.emptyView = activityRef.findViewById(android.R.id.empty)

                // This is the last step, so returning here only skips enabling the map menu item
                // when that item is not set.
                val menuItem = CofradiasActivity.viewMapItem ?: return

                menuItem.isEnabled = true

            }
        }

    }

    /**
     * Each call to getView inflates a fresh row rather than reusing convertView, then fills it
     * from the location at that position plus the brotherhood loaded by id. It depends on
     * layoutInflater, which initLocation assigns.
     */
    private inner class CofradiaAdapter(context: EmtApp, cofradiaList: List<CofradiaLocation>) : ArrayAdapter<CofradiaLocation>(context, R.layout.cofradia_item, cofradiaList) {

        private var tronos: MutableList<Trono>? = null
        private val cruzGuias: List<CofradiaLocation> = cofradiaList
        private val repository: TransitRepository = context.getOrInitDataService()!!

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = layoutInflater!!.inflate(R.layout.cofradia_item, null)
            var listadoCofradias: RelativeLayout? = null
            var emptyTrono: TextView? = null
            try {
                val cruzGuia = cruzGuias[position]
                if (cruzGuia != null) {
                    listadoCofradias = v.findViewById(R.id.linearListadoCofradias)
                    val linearLocation = v.findViewById<LinearLayout>(R.id.linearLocalizacionCruzGuia)
                    val relativeTrono = v.findViewById<RelativeLayout>(R.id.relativeInfoTrono)
                    val logoCofradia = v.findViewById<ImageView>(R.id.imgLogoCofradia)
                    val nombreCofradia = v.findViewById<TextView>(R.id.txtNombreCofradia)
                    val txtLocalizacionCruzGuia = v.findViewById<TextView>(R.id.txtLocalizacionCruzGuia)
                    val linearTronos = v.findViewById<LinearLayout>(R.id.linearTronos)
                    emptyTrono = v.findViewById(R.id.emptyTronos)
                    // loadCofradia returns a blank Cofradia instead of throwing, but the !! on a
                    // missing id throws, and the catch below turns that into an empty row.
                    val cofradia = loadCofradia(cruzGuias[position].cofradia!!.toLong())

                    nombreCofradia.text = cofradia.nombreLargo
                    txtLocalizacionCruzGuia.text = cruzGuia.location

                    logoCofradia.setImageResource(DialogHelper.getInstance().getDrawableResourceId(activityRef.resources,
                            "f" + cofradia.id, R.drawable.emt_logo_300dpi))

                    // A null or empty trono list hides the listing and shows the emptyTronos text
                    // in its place.
                    tronos = cofradia.tronos?.let { ArrayList(it) }
                    if (tronos != null && tronos?.size != 0) {
                        for (trono in tronos!!) {
                            val t = activityRef.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                            val tronoView = t.inflate(R.layout.trono_item, null)
                            linearTronos.addView(tronoView)
                            val r = tronoView.findViewById<RelativeLayout>(R.id.relativeTrono)
                            val tr = tronoView.findViewById<TextView>(R.id.txtNombreTrono)
                            tr.text = trono.nombre
                            r.setOnClickListener { view -> onTronoItemClick(trono, view) }
                        }
                        // A row whose location text is "encerrada" (compared case-insensitively)
                        // gets no click on its info area, so it never jumps to the map.
                        if (!txtLocalizacionCruzGuia.text.toString().equals("encerrada", true)) {
                            relativeTrono.setOnClickListener { view -> onCofradiaItemClick(cofradia, cruzGuia, view) }
                        }

                    } else {
                        listadoCofradias!!.visibility = View.GONE
                        emptyTrono!!.visibility = View.VISIBLE
                    }
                }
            } catch (ex: Exception) {
                // Any failure hides the listing and shows the empty text, but only for the views
                // already found before the exception.
                ex.printStackTrace()
                listadoCofradias?.visibility = View.GONE
                emptyTrono?.visibility = View.VISIBLE
            }

            return v
        }

        /**
         * Does nothing while offline; otherwise it fetches the daily key and opens the trono page.
         */
        private fun onTronoItemClick(trono: Trono, view: View) {
            if (TransitUtils.isNetworkConnected(context)) {
                TronoInfoTask(trono).execute()
            }
        }

        /**
         * Looks for the marker whose tag equals the id's string form. With no match the sheet is
         * left as it is, but the camera still moves.
         */
        private fun onCofradiaItemClick(cofradia: Cofradia, cruzGuia: CofradiaLocation, view: View) {
            val nombreTag = cofradia.id.toString()
            AppLog.infoDetails(tag, "getView", "NombreTag: $nombreTag")
            var marker: MarkerWrapper? = null
            for (m: MarkerWrapper in markers!!) {
                if (nombreTag == m.getTag()) {
                    marker = m
                    AppLog.infoDetails(tag, "getView", "MarkerTrono TAG: ${m.getTag()!!}")
                    break
                }
            }

            marker?.let { showMarkerDetails(it) }

            // A coordinate of exactly 0.0 means "no position", the same test onDataLoaded uses to
            // skip markers. Such rows never switch to the map.
            if (cruzGuia.latitude != 0.0 && cruzGuia.longitude != 0.0) {
                val position = LatLng(cruzGuia.latitude, cruzGuia.longitude)
                map!!.moveCamera(CameraFactory.newLatLngZoom(position, 17f))
                // Shows the previous child of the switcher (the map), then swaps the menu items so
                // only "view list" remains available.
                onPauseMap()
                val menuItem = CofradiasActivity.viewMapItem
                menuItem?.isVisible = false
                menuItem?.isEnabled = false

                // This cast throws if the hosting activity is not a CofradiasActivity.
                val nav = (activityRef as CofradiasActivity).viewListItem
                nav?.isVisible = true
                nav?.isEnabled = true
            }
        }
    }

    private inner class LoadDataTask(context: EmtApp) : AsyncTask<Void, Void, Void>() {
        private val context: EmtApp = context
        private var progressBar: ProgressBar? = null
        private var switcher: ViewSwitcher? = null
        override fun onPreExecute() {
            progressBar = activityRef.findViewById(R.id.pbSplash)
            switcher = activityRef.findViewById(R.id.viewSwitcher)
            progressBar!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg voids: Void): Void? {
            try {
                // This writes the fragment's field from the background thread; onPostExecute reads
                // it afterwards on the main thread. A failed fetch leaves the previous value,
                // which is null on the first run.
                cofradias = TransitClient.getInstance()!!.fetchCruzGuia()
            } catch (ce: CodedException) {
                ce.printStackTrace()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return null
        }

        /**
         * Markers are added before the list and the sheet. initBottomSheet runs last, so the sheet
         * behavior is unset until data loading finishes.
         */
        override fun onPostExecute(v: Void?) {
            switcher!!.visibility = View.VISIBLE
            progressBar!!.visibility = View.GONE
            onDataLoaded()
            moveToCurrentLocation()
            populateList()
            initBottomSheet()
        }
    }

    /**
     * Rebuilds the markers list on every call. Each marker is titled with the trimmed short name,
     * or left empty if the lookup fails, and is tagged with the location's brotherhood id so
     * showMarkerDetails can match it back.
     */
    override fun onDataLoaded() {
        super.onDataLoaded()
        markers = ArrayList()
        if (cofradias != null) {
            for (cofradia in cofradias!!) {
                if (cofradia.latitude != 0.0 && cofradia.longitude != 0.0) {
                    var tagName = ""
                    cofradia.cofradia?.let { cofradiaId ->
                        try {
                            val nombre = loadCofradia(cofradiaId.toLong()).nombre
                            if (nombre != null) {
                                tagName = nombre.trim()
                            }
                        } catch (ex: Exception) {
                            // the marker keeps an empty title
                        }

                    }
                    val marker = map!!.addMarker(MarkerOptionsWrapper().title(tagName)
                            .position(LatLng(cofradia.latitude, cofradia.longitude)))
                    marker.setTag(cofradia.cofradia)
                    markers!!.add(marker)
                }
            }
        }
        if (app!!.location != null && app!!.location != null) {
            map!!.moveCamera(CameraFactory.newLatLngZoom(LatLng(app!!.location!!.latitude, app!!.location!!.longitude), 15.5.toFloat()))
        } else {
            // With no known device location, the camera goes to these fixed coordinates at zoom
            // 15.5.
            map!!.moveCamera(CameraFactory.newLatLngZoom(LatLng(36.717542, -4.4232), 15.5.toFloat()))
        }
    }

    /**
     * Acts only after populateList has cached the switcher. showNext here is undone by
     * onPauseMap's showPrevious.
     */
    override fun onResumeMap() {
        if (viewSwitcher != null) {
            populateList()
            viewSwitcher!!.showNext()
        }
    }

    override fun onPauseMap() {
        viewSwitcher?.showPrevious()
    }

    override fun initLocation() {
        super.initLocation()
        // getView and showMarkerDetails both inflate rows with this inflater, so they need this
        // assignment to have happened.
        layoutInflater = activityRef.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        map!!.isMyLocationEnabled = false
        map!!.setOnMarkerClickListener(object : MapWrapper.OnMarkerClickListener {
            override fun onMarkerClick(marker: MarkerWrapper): Boolean {
                showMarkerDetails(marker)
                // Returns false, so the click is not reported as consumed.
                return false
            }
        })
        map!!.setOnMapClickListener(MapClickListener())
        // When offline, no data task runs, so there are no markers, list or bottom sheet.
        if (TransitUtils.isNetworkConnected(app!!)) {
            LoadDataTask(app!!).execute()
        }
    }

    /**
     * The background step requests a key for the current date formatted as day/month/year. Any
     * exception there sets success to false, and onPostExecute then shows an error dialog instead
     * of opening the page.
     */
    private inner class TronoInfoTask(trono: Trono) : AsyncTask<Void, Void, Void>() {
        private val trono: Trono = trono
        private var credentials: Credentials? = null
        private var success: Boolean = true
        override fun doInBackground(vararg params: Void): Void? {
            try {
                val cal = Calendar.getInstance()
                val sdf = SimpleDateFormat("dd/MM/yyyy")
                val formatDate = sdf.format(cal.time)
                credentials = TransitClient.getInstance()!!.fetchDailyKey(formatDate)
            } catch (ex: Exception) {
                ex.printStackTrace()
                success = false
            }
            return null
        }

        override fun onPostExecute(v: Void?) {
            if (success) {
                try {
                    // Stores the key as a ready-made query suffix, which is appended to the trono
                    // URL below. A null credentials or password throws here and is caught.
                    PreferencesStore.getInstance(app!!).webTronoKey = "&pass=${credentials!!.password!!}"
                    if (TransitUtils.isNetworkConnected(app!!)) {
                        val intent = Intent(app, InformacionWebActivity::class.java)
                        intent.putExtra("URL", "https://info.transit.example/tronos/app/trono.php?id=" + trono.id + PreferencesStore.getInstance(app!!).webTronoKey)
                        intent.putExtra("TITLE", activityRef.getString(R.string.titulo_trono))
                        activityRef.startActivity(intent)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else {
                try {
                    DialogHelper.getInstance().showMessage(activityRef, activityRef.getString(R.string.app_name),
                            activityRef.getString(R.string.mensaje_clave_info_trono_no_valida))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

    }

    /**
     * Returns the first row matching the id. Any failure, including an empty result indexed at
     * [0], yields a new blank Cofradia, so callers get empty fields rather than an exception.
     */
    private fun loadCofradia(id: Long): Cofradia {
        var cofradia = Cofradia()
        try {
            cofradia = dataService.findCofradiasById(id)[0]
        } catch (ex: SQLException) {
            ex.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return cofradia
    }

    // No layers to keep: Android stores a null preferences name in "null.xml"
    override val prefsName: String = "null"

    class MapClickListener : MapWrapper.OnMapClickListener {
        override fun onMapClick(position: LatLng) {
            // Hideable is set first because BottomSheetBehavior accepts STATE_HIDDEN only on a
            // hideable sheet.
            bottomSheetBehavior?.isHideable = true
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }

    }

    /**
     * Finds the location whose brotherhood id equals the marker tag by a linear scan, then loads
     * that brotherhood.
     */
    private fun showMarkerDetails(marker: MarkerWrapper?) {
        var cof: CofradiaLocation = CofradiaLocation()
        for (cl: CofradiaLocation in cofradias!!) {
            if (cl.cofradia == marker!!.getTag()) {
                cof = cl
                break
            }
        }
        val cofr = loadCofradia(cof.cofradia!!.toLong())
        val tronosCofradia: MutableList<Trono> = ArrayList(cofr.tronos!!)
        cofradiaNameView = activityRef.findViewById(R.id.txtNombreCofradiaBS)
        cofradiaNameView!!.text = cofr.nombre
        cofradiaLogoView = activityRef.findViewById(R.id.imgLogoCofradiaBS)
        val drawableIdCofradia = DialogHelper.getInstance().getDrawableResourceId(activityRef.resources,
                "f" + cofr.id, R.drawable.emt_logo_300dpi)
        cofradiaLogoView!!.setImageResource(drawableIdCofradia)
        tronosLayout = activityRef.findViewById(R.id.linearListaTronos)
        // Clearing first stops trono rows from piling up when several markers are tapped in a row.
        tronosLayout!!.removeAllViews()
        for (trono in tronosCofradia) {
            val t = this.layoutInflater!!.inflate(R.layout.trono_item, null)
            tronosLayout!!.addView(t)
            tronoLayout = t.findViewById(R.id.relativeTrono)
            tronoNameView = t.findViewById(R.id.txtNombreTrono)
            tronoNameView!!.text = trono.nombre
            tronoLayout!!.setOnClickListener { view -> onTronoClick(trono, view) }
        }
        val hideButton = activityRef.findViewById<Button>(R.id.button)

        hideButton.setOnClickListener { view -> onHideClick(view) }

        // Shows the sheet collapsed and not hideable, so a swipe cannot dismiss it; only the
        // button or a map tap hides it.
        setBottomSheetHidden(false)
    }

    private fun onTronoClick(trono: Trono, view: View) {
        if (TransitUtils.isNetworkConnected(this.app!!)) {
            TronoInfoTask(trono).execute()
        }
    }

    private fun onHideClick(view: View) {
        // The button is wired only by showMarkerDetails. That needs markers or list rows, which
        // exist only after onPostExecute has also run initBottomSheet.
        val bsb = bottomSheetBehavior!!
        bsb.isHideable = true
        bsb.state = BottomSheetBehavior.STATE_HIDDEN
    }

    // true hides the bottom sheet, false shows it collapsed and not hideable
    fun setBottomSheetHidden(hidden: Boolean) {
        // The catch absorbs the null behavior that exists before data has loaded.
        try {
            bottomSheetBehavior!!.isHideable = hidden
            bottomSheetBehavior!!.state = if (hidden) BottomSheetBehavior.STATE_HIDDEN else BottomSheetBehavior.STATE_COLLAPSED
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onSetupComplete() {
        super.onSetupComplete()
        val activity: AppCompatActivity? = activityRef
        if (activity != null) {
            val btnMyLocation = activity.findViewById<ImageView>(R.id.ivMiposicion)
            // Permission is checked once at setup. Without fine location the button is hidden
            // rather than wired.
            if (ContextCompat.checkSelfPermission(activityRef,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                btnMyLocation.setOnClickListener { view -> onMyLocationClick(view) }
            } else {
                btnMyLocation.visibility = View.GONE
            }
        }
    }

    private fun onMyLocationClick(view: View) {
        // Moves the camera only when a location is already known.
        if (app!!.location != null && app!!.location != null) {
            moveToCurrentLocation()
        }
    }

    /**
     * The first fix just stores the location and moves the camera. Later fixes measure the
     * distance from the previous stored fix before overwriting it, and animate only past 25
     * metres. For example, a 10 m move updates the stored location without animating, while a 30 m
     * move animates.
     */
    override fun onLocationChanged(location: Location) {
        if (app != null) {
            if (app!!.location != null) {
                val distance = FloatArray(1)
                android.location.Location.distanceBetween(app!!.location!!.latitude, app!!.location!!.longitude, location.latitude, location.longitude, distance)
                app!!.location = location
                populateList()
                if (distance[0] > 25f) {
                    animateToLocation(app!!.location!!)
                }
            } else {
                app!!.location = location
                moveToCurrentLocation()
            }
        }
    }


}
