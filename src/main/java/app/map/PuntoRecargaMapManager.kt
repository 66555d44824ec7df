/*
 * Map screen controller that shows the puntosPoste layer and fits the camera around those points.
 * During construction it sizes the bounds padding from the screen width, sets the zoom level and
 * then starts the map through the base class. Once the base class reports location setup,
 * initLocation turns off the built-in my-location layer and calls onDataLoaded. onDataLoaded draws
 * the layer if it is selected and moves the camera. Later location updates re-centre the map only
 * after a large enough move. Layer selection is read from and kept in its own preferences file.
 */
package app.map

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Point
import android.location.Location
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.core.AppLog
import com.google.android.gms.location.LocationRequest
import app.map2.LatLngBoundsWrapper
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.AbstractLocalizableActivity
import java.sql.SQLException
import maps.wrapper.CameraFactory
import org.galsaren.android.mapswrapper.model.LatLng

class PuntoRecargaMapManager(context: EmtApp, activity: AbstractLocalizableActivity, mLocationRequest: LocationRequest) : MapScreenController(context, activity, mLocationRequest) {
    private val localizableActivity: AbstractLocalizableActivity = activity
    private val tag: String = "GestorMapaPuntosRecarga"
    private val enabled: Boolean = true
    /**
     * Padding in pixels around the fitted bounds; replaced in init before the map starts.
     */
    private var iconSpacing: Int = 50

    init {
        // This must run before initMap so the padding is ready for the first camera fit.
        computeIconSpacing()
        zoomLevel = 123
        initMap()
    }

    private fun computeIconSpacing() {
        val mDisplay = localizableActivity.getWindowManager().getDefaultDisplay()
        val size = Point()
        mDisplay.getSize(size)
        val width = size.x

        // For example, a 1080 px wide display gives 1080 / 13.0 = 83.07, which truncates to 83 px.
        iconSpacing = (width / 13.0).toInt()
    }

    override fun onDataLoaded() {
        if (selectedLayers.contains(layerPostes)) {
            drawPostes(puntosPoste)
        }


        // Fit the camera to all points of sale
        val builder = LatLngBoundsWrapper.LatLngBoundsBuilder()
        for (puntoVenta in puntosPoste!!) {
            builder.include(LatLng(puntoVenta.latitud!!, puntoVenta.longitud!!))
        }

        val bounds = builder.build()
        val width = app!!.resources.displayMetrics.widthPixels
        val height = app!!.resources.displayMetrics.heightPixels

        // iconSpacing is passed as padding, so the outermost points stay that many pixels inside
        // the map edge.
        val cu = CameraFactory.newLatLngBounds(bounds, iconSpacing)
        map!!.moveCamera(cu)
    }

    override fun initLocation() {
        super.initLocation()
        // Hides the built-in blue dot; data drawing happens here, after location setup, not when
        // the data loads.
        this.map!!.setMyLocationEnabled(false)
        onDataLoaded()
    }

    override fun onSetupComplete() {
        super.onSetupComplete()

        val ivCapasMapa = localizableActivity.findViewById<ImageView>(R.id.ivCapasPoi)
        val layerDialog = createLayerDialog(R.string.seleccione_capas_mapa, R.array.capas_mapa_parada)
        ivCapasMapa.setOnClickListener(View.OnClickListener { v: View? -> layerDialog.show() })

        val ivMiPosicion = localizableActivity.findViewById<ImageView>(R.id.ivMiposicion)
        val c: AppCompatActivity? = localizableActivity
        if (c != null) {
            // The my-position button works only with fine location permission; without it, the
            // button is removed from the layout.
            if (ContextCompat.checkSelfPermission(localizableActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // A tap does nothing until the app holds a fix with both coordinates.
                ivMiPosicion.setOnClickListener(View.OnClickListener { v: View? -> if (app!!.location?.latitude != null && app!!.location?.longitude != null) moveToCurrentLocation() })
            } else {
                ivMiPosicion.setVisibility(View.GONE)
            }
        }
    }

    override fun initDataService() {
        super.initDataService()
        try {
            // If the query throws, the error is only logged and puntosPoste keeps its earlier
            // value.
            puntosPoste = dataService.findPuntosVentaByTipo()
        } catch (e: SQLException) {
            AppLog.logErrorWithException(tag, "loadPreMapData", e)
        }
    }

    override val prefsName: String
        get() = "PrefsMapaPuntosRecarga"

    override fun onLocationChanged(location: Location) {
        if (this.app != null) {
            if (this.app!!.location != null) {
                val result = FloatArray(1)
                // result[0] is the distance in metres between the stored fix and the new one.
                Location.distanceBetween(this.app!!.location!!.latitude, this.app!!.location!!.longitude, location.latitude, location.longitude, result)
                // The new fix is stored before the threshold check, so each comparison uses the
                // previous update and not the last position the camera moved to.
                this.app!!.location = location
                // Only re-centre when the position moved more than 25 metres
                if (result[0] > 25) {
                    if (this.app!!.location != null) {
                        animateToLocation(this.app!!.location!!)
                    }
                }
            } else {
                // On the first fix there is nothing to compare with, so the camera moves straight
                // away.
                this.app!!.location = location
                this.moveToCurrentLocation()
            }
        }
    }

    override fun loadPreferences() {
        super.loadPreferences()

        // The layer defaults to visible when no preference has been saved under its name.
        if (prefs!!.getBoolean(layerPostes.toString(), true)) {
            layerChecked[layerPostes] = true
            selectedLayers.add(layerPostes)
        }
    }
}
