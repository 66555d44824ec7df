/*
 * Shows defibrillator locations as map markers and in a list, with a bottom sheet giving details
 * of whichever marker the user taps. setStations replaces the data and the id index, redraws the
 * markers once a map exists and refreshes the list. onDataLoaded rebuilds every marker from
 * stations and restores the selection by id. Selection lives in selectedId and selectedMarker:
 * marker clicks set them, while map clicks, resume and the center button clear them, each also
 * hiding the sheet. followingUser records whether onDataLoaded should snap the camera to the user;
 * marker taps and camera moves with reason 1 turn it off, and reason 3 turns it on.
 */
package app.map

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.AbstractLocalizableActivity
import es.beldevo.emt.activities.DEAsActivity
import app.adapter.DesfibriladorAdapter
import app.core.TransitUtils
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import app.map2.BitmapDescriptorProvider
import app.map2.MarkerOptionsWrapper
import app.map2.MarkerWrapper
import app.ui.buildStopDescription
import domain.model.Desfibrilador
import com.google.android.gms.location.LocationRequest
import maps.wrapper.CameraFactory
import maps.wrapper.MapWrapper
import org.galsaren.android.mapswrapper.model.LatLng
import app.decoration.DividerItemDecoration
import java.util.TreeMap

class DeasMapController : MapScreenController {

    override val prefsName: String = "PrefsMapaDEAs"

    /**
     * Flipped forward on resume and back on pause.
     */
    private var viewSwitcher: ViewSwitcher? = null

    private var recycler: RecyclerView? = null
    /**
     * Reassigned to a new list on each onDataLoaded and filled with the markers just added; it
     * stays empty when map is null.
     */
    private var markers: MutableList<MarkerWrapper>? = null
    private var bottomSheet: BottomSheetBehavior<*>? = null
    /**
     * Key into stationsById for the tapped station. It survives marker rebuilds, so onDataLoaded
     * can select the matching new marker.
     */
    private var selectedId: String? = null
    private var selectedMarker: MarkerWrapper? = null
    private var centerButton: ImageButton? = null
    private var contentData: View? = null
    private var typeText: TextView? = null
    private var titleText: TextView? = null
    private var distanceText: TextView? = null
    private var subTitleText: TextView? = null
    private var howArriveButton: View? = null
    private var divider: View? = null
    private var dialerContainer: View? = null
    private var dialerButton: Button? = null
    private val activity: AbstractLocalizableActivity
    /**
     * Starts true, so the first onDataLoaded centers on the user.
     */
    private var followingUser = true
    private val stations: MutableList<Desfibrilador> = mutableListOf()
    /**
     * Index of the same stations by id for selection lookups; with duplicate ids, the later
     * station in the data wins.
     */
    private val stationsById: MutableMap<String, Desfibrilador> = TreeMap()

    constructor(context: EmtApp, activity: AbstractLocalizableActivity, locationRequest: LocationRequest) : super(
        context,
        activity,
        locationRequest
    ) {
        this.activity = activity
        zoomLevel = 123
        initMap()
    }

    /**
     * On API 22 and newer the separator color comes from a theme attribute of the activity; on
     * older versions it comes from a fixed color resource.
     */
    private fun createDivider(): DividerItemDecoration =
        DividerItemDecoration(
            activity,
            if (Build.VERSION.SDK_INT >= 22) ThemeHelper.getInstance()
                .getThemeColor(activity, activity.getThemeResId(), R.attr.ThemeColorSeparadorListadoClaro) else
                ContextCompat.getColor(activity, R.color._ColorGrisClaro),
            20
        )

    override fun onLocationChanged(location: Location) {
        // Desactivado, no va a haber seguimiento del usuario.
    }

    private fun bindStationDetails() {
        // Does nothing when no station is selected or its id is no longer in stationsById, which
        // leaves the sheet showing its previous content.
        val desfibrilador = selectedId?.let { stationsById[it] }
        if (desfibrilador != null) {
            // distance is optional; when it is null, null is set as the distance text, so the
            // field shows nothing.
            val formattedDistance = desfibrilador.distance?.toFloat()?.let { TransitUtils.formatDistance(it) }
            val drawableBackground: Drawable?
            val textToDisplay: String?

            if (desfibrilador.type == 0) {
                // Type 0 shows only a background drawable with empty text; any other type shows
                // its bus number on the white bus background.
                drawableBackground = ContextCompat.getDrawable(activity, 2131230879)
                textToDisplay = ""
            } else {
                drawableBackground =
                    ContextCompat.getDrawable(activity, R.drawable.bus_background_white)
                textToDisplay = desfibrilador.busNumber
            }

            typeText?.background = drawableBackground
            typeText?.text = textToDisplay
            titleText?.text = desfibrilador.descriptionText
            subTitleText?.text = desfibrilador.secondaryLabel
            distanceText?.text = formattedDistance
            howArriveButton?.contentDescription =
                activity.getString(R.string.deas_map_bs_how_arrive_description) +
                        activity.getString(R.string.aditional_text_open_google_maps)
            // The navigate and call actions run only when the host is a DEAsActivity; on any other
            // host the buttons do nothing.
            howArriveButton?.setOnClickListener {
                if (activity is DEAsActivity) activity.navigateTo(desfibrilador)
            }
            // Without a phone or a dialer button the dialer section is hidden
            desfibrilador.phone?.let {
                dialerContainer?.visibility = View.VISIBLE
                divider?.visibility = View.VISIBLE
                dialerButton?.text = desfibrilador.phone
                dialerButton?.contentDescription =
                    activity.getString(R.string.deas_map_bs_call_description, desfibrilador.phone)

                dialerButton?.setOnClickListener {
                    if (activity is DEAsActivity) activity.callDesfibrilador(desfibrilador)
                }
            } ?: run {
                dialerContainer?.visibility = View.GONE
                divider?.visibility = View.GONE

                // Text and listener are cleared so the previous station's number and call action
                // do not stay on the hidden button.
                dialerButton?.text = ""
                dialerButton?.setOnClickListener(null)
            }
            contentData?.contentDescription = desfibrilador.buildStopDescription(activity)
        }
    }

    private fun updateList() {
        // The first call looks up the RecyclerView and attaches an adapter over the stations list
        // itself; later calls hand that same list to updateData. If the view is not found,
        // recycler stays null and the next call tries the lookup again.
        if (recycler != null) {
            (recycler?.adapter as DesfibriladorAdapter).updateData(stations)
        } else {
            recycler = activity.findViewById(R.id.recyclerView)
            recycler?.run {
                layoutManager = LinearLayoutManager(activity)
                adapter = DesfibriladorAdapter(activity, stations)
                addItemDecoration(createDivider())
            }
        }
    }

    /**
     * The icon type comes from the station named by selectedId, not from the marker's own tag, so
     * callers set selectedId before calling this.
     */
    private fun setMarkerSelectedIcon(marker: MarkerWrapper) {
        val desfibrilador = selectedId?.let { stationsById[it] }
        if (desfibrilador != null) {
            marker.setIcon(
                BitmapDescriptorProvider.createDescriptor(
                    getMarkerIconRes(
                        desfibrilador.type,
                        true
                    )
                )
            )
        }
    }

    /**
     * Also keyed by selectedId, so callers reset the old marker while selectedId still names its
     * station, as clearSelection and the click listener do.
     */
    private fun setMarkerDefaultIcon(marker: MarkerWrapper) {
        val desfibrilador = selectedId?.let { stationsById[it] }
        if (desfibrilador != null) {
            marker.setIcon(
                BitmapDescriptorProvider.createDescriptor(
                    getMarkerIconRes(
                        desfibrilador.type,
                        false
                    )
                )
            )
        }
    }

    private fun expandBottomSheet() {
        bottomSheet?.setState(BottomSheetBehavior.STATE_EXPANDED)
        activity.findViewById<View>(R.id.bottomSheetDea).requestFocus()
    }

    private fun clearSelection() {
        selectedMarker?.let { setMarkerDefaultIcon(it) }
        selectedMarker = null
        selectedId = null
    }

    /**
     * STATE_HIDDEN takes the sheet off screen entirely instead of leaving a peek height.
     */
    fun collapseBottomSheet() {
        bottomSheet?.setState(BottomSheetBehavior.STATE_HIDDEN)
    }

    /**
     * False when no bottom sheet view was found, because a null state never equals STATE_EXPANDED.
     */
    val isBottomSheetExpanded: Boolean
        get() = bottomSheet?.state == BottomSheetBehavior.STATE_EXPANDED

    fun setStations(data: List<Desfibrilador>) {
        stations.clear()
        stations.addAll(data)
        stationsById.clear()
        for (station in data) {
            stationsById[station.id] = station
        }
        // Markers need a map, so they are drawn here only if one exists; otherwise initLocation
        // draws them later. The list is refreshed in either case.
        if (map != null) {
            onDataLoaded()
        }
        updateList()
    }

    // Type 0 and the other types use different marker icons, each with a selected variant
    @DrawableRes
    private fun getMarkerIconRes(type: Int, isSelected: Boolean): Int =
        if (type == 0) {
            if (isSelected) 2131230881 else 2131230880
        } else {
            if (isSelected) 2131230840 else 2131230839
        }


    override fun onDataLoaded() {
        super.onDataLoaded()
        markers = ArrayList()
        if (map != null) {
            var selectedFound = false
            // clear drops every old marker, so selectedMarker must be replaced below whenever the
            // selected id is still present.
            map?.clear()
            for (station in stations) {
                val latitude = station.latitude
                val longitude = station.longitude
                val id = station.id
                // Matching by id lets the selection survive a data refresh: the new marker with
                // that id gets the selected icon, and the sheet is rebound from the new station
                // data.
                val isSelected = id == selectedId
                val marker = map!!.addMarker(
                    MarkerOptionsWrapper()
                        .position(LatLng(latitude.toDouble(), longitude.toDouble()))
                )
                marker.setIcon(
                    BitmapDescriptorProvider.createDescriptor(
                        getMarkerIconRes(
                            station.type,
                            isSelected
                        )
                    )
                )
                // The tag holds the id that the click listener reads back into selectedId.
                marker.setTag(id)
                if (isSelected) {
                    selectedMarker = marker
                    selectedId = id
                    bindStationDetails()
                    selectedFound = true
                }
                markers?.add(marker)
            }
            // When the selected id has disappeared from the new data, the selection is dropped and
            // the sheet hidden; the id is already missing from stationsById, so no icon is
            // changed.
            if (!selectedFound && selectedId != null) {
                clearSelection()
                collapseBottomSheet()
            }
        }
        // While following, the camera jumps without animation to the app's location at zoom 15.5,
        // or to the fixed coordinates when no location is known.
        if (followingUser) {
            var latitude = 36.717542
            var longitude = -4.4232
            val location = app?.location
            if (location != null) {
                latitude = location.latitude
                longitude = location.longitude
            }
            map?.moveCamera(CameraFactory.newLatLngZoom(LatLng(latitude, longitude), 15.5f))
        }
    }

    override fun onResumeMap() {
        // Resume drops any selection, hides the sheet and flips the switcher forward; onPauseMap
        // flips it back.
        clearSelection()
        collapseBottomSheet()
        viewSwitcher?.showNext()
    }

    override fun onPauseMap() {
        moveToCurrentLocation()
        viewSwitcher?.showPrevious()
    }

    override fun initLocation() {
        super.initLocation()
        // Listeners and UI settings are installed only when map exists; the camera move and the
        // data redraw below run regardless.
        if (map != null) {
            map!!.getUiSettings().setCompassEnabled(false)
            map!!.getUiSettings().setMapToolbarEnabled(false)
            map!!.setOnCameraMoveStartedListener(object : MapWrapper.OnCameraMoveStartedListener {
                override fun onCameraMoveStarted(reason: Int) {
                    // Reason 1 stops following and enables the center button, reason 3 restarts
                    // following and disables it, and any other reason changes neither.
                    when (reason) {
                        1 -> {
                            followingUser = false
                            centerButton?.isEnabled = true
                        }
                        3 -> {
                            followingUser = true
                            centerButton?.isEnabled = false
                        }
                    }
                }

            })
            val mapView = activity.findViewById<View>(R.id.rlMapa)
            // If a view tagged GoogleWatermark exists, it is moved to the top-start corner; a
            // subject of 0 cancels the bottom and end rules.
            val googleWatermark = mapView?.findViewWithTag<View>("GoogleWatermark")
            if (googleWatermark != null) {
                val params = googleWatermark.layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_END, 0)
                googleWatermark.layoutParams = params
            }
            map!!.setMyLocationEnabled(false)
            map!!.setOnInfoWindowClickListener(null)
            map!!.setOnMarkerClickListener(object : MapWrapper.OnMarkerClickListener {
                override fun onMarkerClick(marker: MarkerWrapper?): Boolean {
                    // The previous marker is reset before selectedId changes, because its default
                    // icon is looked up through selectedId.
                    selectedMarker?.let { setMarkerDefaultIcon(it) }
                    selectedId = marker?.getTag() as String
                    selectedMarker = marker
                    selectedMarker?.hideInfoWindow()
                    selectedMarker?.let { setMarkerSelectedIcon(it) }
                    if (selectedId != null) bindStationDetails()
                    expandBottomSheet()
                    // Stopping follow keeps the next data refresh from pulling the camera away
                    // from the tapped station, and the center button becomes the way back.
                    followingUser = false
                    centerButton?.isEnabled = true
                    return false
                }
            })
            map!!.setOnMapClickListener(object : MapWrapper.OnMapClickListener {
                override fun onMapClick(position: LatLng) {
                    clearSelection()
                    collapseBottomSheet()
                }
            })
        }
        moveToCurrentLocation()
        // Stations set before the map existed are drawn here, since setStations skipped
        // onDataLoaded at that time.
        if (!stations.isEmpty()) {
            onDataLoaded()
        }
    }

    override fun onSetupComplete() {
        super.onSetupComplete()
        viewSwitcher = activity.findViewById(R.id.viewSwitcher)
        centerButton = activity.findViewById(R.id.ibCentar)
        if (centerButton != null) {
            // The center button is wired only when location is enabled and fine-location
            // permission is granted, and is hidden otherwise; its click acts only once
            // app.location is non-null.
            if (TransitUtils.isLocationEnabled(activity) &&
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                centerButton?.setOnClickListener {
                    if (app!!.location?.latitude != null && app!!.location?.longitude != null) {
                        clearSelection()
                        collapseBottomSheet()
                        moveToCurrentLocation()
                    }
                }
            } else {
                centerButton?.visibility = View.GONE
            }
        }
        // Looked up once here; bindStationDetails writes through these with safe calls, so a
        // missing view is skipped.
        contentData = activity.findViewById(R.id.contentData)
        typeText = activity.findViewById(R.id.tvType)
        titleText = activity.findViewById(R.id.tvTitle)
        distanceText = activity.findViewById(R.id.tvDistance)
        subTitleText = activity.findViewById(R.id.tvSubTitle)
        howArriveButton = activity.findViewById(R.id.btnHowArrive)
        divider = activity.findViewById(R.id.divider)
        dialerContainer = activity.findViewById(R.id.flOpenDialer)
        dialerButton = activity.findViewById(R.id.btnOpenDialer)
        val bottomSheetLayout = activity.findViewById<View>(R.id.bottomSheetDea)
        if (bottomSheetLayout != null) {
            // The sheet starts hidden and is shown only through expandBottomSheet after a marker
            // tap.
            bottomSheet = BottomSheetBehavior.from(bottomSheetLayout).apply {
                setState(BottomSheetBehavior.STATE_HIDDEN)
            }
            // Fixed accessibility labels are set once here; bindStationDetails later sets each
            // button's contentDescription per station.
            DialogHelper.getInstance().setAccessibilityLabel(
                bottomSheetLayout.findViewById(R.id.btnOpenDialer),
                activity.getString(R.string.action_llamar)
            )
            DialogHelper.getInstance().setAccessibilityLabel(
                bottomSheetLayout.findViewById(R.id.btnHowArrive),
                activity.getString(R.string.action_navegar)
            )
        }
    }

    /**
     * Empty and without a super call, so nothing loads here; stations arrive only through
     * setStations.
     */
    override fun initDataService() {
    }
}
