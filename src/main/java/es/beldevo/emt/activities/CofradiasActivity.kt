/*
 * Semana Santa screen: onCreate builds a location request (10 s interval, 3 s fastest), hands it
 * to a SemanaSantaMapFragment acting as map controller, and either turns on the my-location layer
 * at once or first asks for fine location. The grant arrives in onRequestPermissionsResult under
 * request code 1, which then enables the layer. The options menu toggles between a list item and a
 * map item, each resuming or pausing the map and swapping which of the two is visible and enabled.
 * Of the location client callbacks, only a successful connection is forwarded to the controller.
 */
package es.beldevo.emt.activities

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import app.dialogs.ThemeHelper
import com.google.android.gms.location.LocationRequest
import app.map.MapScreenController
import app.map.SemanaSantaMapFragment

/**
 * CofradiasActivity is the activity which corresponds to the Semana Santa option. It shows the cofradias
 * in a map or in a list.
 *
 */
class CofradiasActivity : AbstractLocalizableActivity() {

    companion object {
        /**
         * Kept in the companion, so it is shared by all instances and still refers to the last
         * menu created, even after that activity is gone.
         */
        var viewMapItem: MenuItem? = null
            private set
        private val className = CofradiasActivity::class.java.name
    }

    var viewListItem: MenuItem? = null
        private set
    private var homeItem: MenuItem? = null
    private var app: EmtApp? = null
    private var mapManager : MapScreenController?= null
    private var locationRequest: LocationRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cofradias_activity)

        app = application as EmtApp

        setTitleResource(R.string.titulo_activity_listado_cofradias)

        // initialize location request
        locationRequest = LocationRequest.create()
        locationRequest!!.setInterval(10000L).setFastestInterval(3000L).setPriority(100)

        // mapManager is created here, before any menu or permission callback uses it, which is why
        // later calls can dereference it with !!.
        mapManager = SemanaSantaMapFragment(app!!, this, locationRequest!!)

        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the value onRequestPermissionsResult matches; the my-location
            // layer stays off until that callback reports a grant.
            ActivityCompat.requestPermissions(this,
                    arrayOf(ACCESS_FINE_LOCATION),
                    1)
        }
        else {
            // Habilitar la visualizacion de nuestra posicion
            mapManager!!.enableMyLocation(true)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial and nothing is enabled.
            1 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // Habilitar la visualizacion de nuestra posicion
                    mapManager!!.enableMyLocation(true)
                } catch (ex: Exception) {
                    // Any failure while enabling location only shows a short toast; the screen
                    // stays usable without the position layer.
                    Toast.makeText(this, resources.getString(R.string.se_produjo_error), Toast.LENGTH_SHORT).show()
                }

            }
        }
        return
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_activity_list_home, menu)

        viewListItem = menu.findItem(R.id.action_view_list)
        Companion.viewMapItem = menu.findItem(R.id.action_view_map)
        homeItem = menu.findItem(R.id.action_home)

        // Initial menu state: list and home items hidden and disabled, the map item visible but
        // disabled until a list toggle enables it.
        viewListItem!!.setEnabled(false)
        viewListItem!!.setVisible(false)
        homeItem!!.setVisible(false)
        homeItem!!.setEnabled(false)
        Companion.viewMapItem!!.setEnabled(false)

        ThemeHelper.getInstance().applyMenuTheme(this, menu)

        return true
    }

    /**
     * Method for managing the options menu
     *
     * @param menuItem item selected
     *
     * @return true if the item was handled, otherwise the result of the super class
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Handle item selection
        when (menuItem.getItemId()) {
            R.id.action_view_list -> {
                // Selecting the list item resumes the map and leaves only the map item visible and
                // enabled.
                mapManager!!.onResumeMap()
                viewListItem!!.setVisible(false)
                viewListItem!!.setEnabled(false)
                Companion.viewMapItem!!.setEnabled(true)
                Companion.viewMapItem!!.setVisible(true)
                return true
            }
            R.id.action_view_map -> {
                // The cast holds because onCreate always assigns a SemanaSantaMapFragment; its
                // bottom sheet is hidden while the map is paused.
                mapManager!!.onPauseMap()
                (mapManager as SemanaSantaMapFragment).setBottomSheetHidden(true)
                Companion.viewMapItem!!.setVisible(false)
                Companion.viewMapItem!!.setEnabled(false)
                viewListItem!!.setEnabled(true)
                viewListItem!!.setVisible(true)
                return true
            }

            else -> return super.onOptionsItemSelected(menuItem)
        }
    }

    override fun onConnected(connectionHint: Bundle?) {
        // Once the location client connects, the controller starts using it; onConnectionSuspended
        // and onConnectionFailed take no action.
        mapManager!!.connectLocationClient()
    }

    override fun onConnectionSuspended(cause: Int) {

    }

    /**
     * The failure callback receives both a Google and a Huawei ConnectionResult, either possibly
     * null, and ignores both.
     */
    override fun onConnectionFailed(status: ConnectionResult?, status1: com.huawei.hms.api.ConnectionResult?) {
    }
}
