/*
 * Drives the app under Robolectric from its home screen into each map feature, against the server
 * that AppDriver starts once for the class, and checks which screen opens and what the map holds.
 * Before every test the location permissions are granted and one fixed position is set, so screens
 * that sort by distance always see the same point. The map checks reach through private fields by
 * reflection: the activity's mapManager, that controller's map, and the wrapper's googleMap.
 * Renaming any of these fields breaks markers and polylines before any assertion runs.
 */
package es.beldevo.emt.maps

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.Marker
import es.beldevo.emt.AppDriver
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.CofradiasActivity
import es.beldevo.emt.activities.DEAsActivity
import es.beldevo.emt.activities.InfoEstacionBicicletasActivity
import es.beldevo.emt.activities.InformacionParadaActivity
import es.beldevo.emt.activities.InformacionWebActivity
import es.beldevo.emt.activities.ListadoEstacionesBicicletasActivity
import es.beldevo.emt.activities.LocalizadorActivity
import app.core.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import es.beldevo.emt.activities.InformacionLineaActivity
import es.beldevo.emt.model.tronos.TronosVistosNotificados
import es.beldevo.emt.service.tronos.CancelBroadcastReceiver
import ui.listeners.WebAppInterface

/** The map jobs, each from the app's start, against the server replacement and the stand-in map. */
@RunWith(RobolectricTestRunner::class)
class MapsTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    /**
     * The application is read on each access rather than kept, because Robolectric builds a new
     * application for every test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as EmtApp

    /** The user stands on Alameda Central. */
    @Before
    fun position() {
        // Both permissions are granted so that the screens which ask for location get a position
        // rather than a refusal.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The arguments are latitude then longitude. The bike list test depends on Alameda sorting
        // before Plaza del Mercado from this point.
        AppDriver.position(36.7190, -4.4232)
    }

    /** A private field of [obj] or of one of its superclasses. */
    private fun field(obj: Any, name: String): Any? {
        // Starts at the runtime class and climbs the hierarchy, since getDeclaredField only sees
        // fields declared on that exact class. The first class that declares the name wins, so a
        // subclass field hides a same-named one above it.
        var c: Class<*>? = obj.javaClass
        while (c != null) {
            try {
                return c.getDeclaredField(name).apply { isAccessible = true }.get(obj)
            } catch (e: NoSuchFieldException) {
                c = c.superclass
            }
        }
        // Reached only after the superclass chain has run out at null. A missing or renamed field
        // then fails the test with both the field and the class named.
        error("no field $name in ${obj.javaClass}")
    }

    /** The markers on the stand-in Google map of the screen's map controller. */
    @Suppress("UNCHECKED_CAST")
    private fun markers(driver: AppDriver): List<Marker> {
        // A null mapManager fails here with a plain NullPointerException. Only a null map wrapper
        // gets a message, and that message names the current screen.
        val controller = field(driver.activity, "mapManager")!!
        val wrapper = field(controller, "map") ?: error("map not ready on ${driver.screen()}")
        // Returns the list object the map holds at the moment of reading, so it shows the markers
        // added up to then.
        return field(field(wrapper, "googleMap")!!, "markers") as List<Marker>
    }

    /**
     * Follows the same reflection path as markers, but every step uses !!. A map that is not ready
     * therefore fails here without naming the screen.
     */
    @Suppress("UNCHECKED_CAST")
    private fun polylines(driver: AppDriver): List<Any> {
        val wrapper = field(field(driver.activity, "mapManager")!!, "map")!!
        return field(field(wrapper, "googleMap")!!, "polylines") as List<Any>
    }

    /**
     * Every test begins from a new AppDriver on the home screen, so no screen is carried over from
     * another test.
     */
    private fun home() = AppDriver().start(4000)

    @Test
    fun stopMapShowsTheStop() {
        // Submitting stop number 101 in the search lands directly on that stop's screen, which the
        // next assertion requires.
        val d = home().submit("searchView", "101")
        assertTrue(d.screen(), d.activity is InformacionParadaActivity)
        d.tap("ibMasOpciones")
        d.tap("Ver la parada en el mapa").waitFor(1000)
        assertTrue(d.screen(), d.activity is LocalizadorActivity)
        // A marker with no title maps to an empty string, so startsWith can run on it. The check
        // passes if any title begins with the stop's number.
        val titles = markers(d).map { it.title.orEmpty() }
        assertTrue(titles.toString(), titles.any { it.startsWith("101") })
    }

    @Test
    fun defibrillatorsComeFromTheServerNearestFirst() {
        // The server returns five defibrillators, so the map must hold exactly five markers and
        // the list the same five rows.
        val d = home().tap("rightOption").tap("Desfibriladores").waitFor(3000)
        assertTrue(d.screen(), d.activity is DEAsActivity)
        assertEquals(d.screen(), 5, markers(d).size)
        d.menu("action_view_list")
        val list = d.activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(5, list.adapter!!.itemCount)
        // Position 0 must already be bound, otherwise findViewHolderForAdapterPosition returns
        // null and the !! fails. The nearest entry's text shows that the list is ordered by
        // distance from the set position.
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Junto al mostrador de entrada", first.findViewById<TextView>(R.id.tvDeaClosest).text.toString())
    }

    @Test
    fun bikeStationsListedNearestFirstWithInfoScreen() {
        val d = home().tap("rightOption").tap("Bicicletas").waitFor(3000)
        assertTrue(d.screen(), d.activity is ListadoEstacionesBicicletasActivity)
        val lv = d.activity.findViewById<ListView>(android.R.id.list)
        assertEquals(d.screen(), 5, lv.adapter.count)
        // The order of the visible texts stands for the list order: Alameda, closer to the set
        // position, must come before Plaza del Mercado.
        assertTrue(d.texts().toString(), d.texts().indexOf("Alameda") < d.texts().indexOf("Plaza del Mercado"))
        d.tap("imageButtonInfo")
        assertTrue(d.screen(), d.activity is InfoEstacionBicicletasActivity)
    }

    @Test
    fun holyWeekSyncThenProcessionsOnMapAndAFloatsPage() {
        val d = home()
        // Reads brotherhood 1 straight from the data service, so the test fails early if the
        // synced data is not there.
        val cofradias = EmtApp.dataService!!.findCofradiasById(1)
        assertEquals("Pollinica", cofradias.single().nombre)
        // out of season the menu hides its entry, which opens the screen so
        d.activity.startActivity(Intent().setClassName(app, "es.beldevo.emt.activities.CofradiasActivity"))
        d.waitFor(3000)
        assertTrue(d.screen(), d.activity is CofradiasActivity)
        // Three markers are expected from the server's procession data for this screen.
        assertEquals(3, markers(d).size)
        d.menu("action_view_list")
        d.tap("Trono del Señor").waitFor(2000)
        assertTrue(d.screen(), d.activity is InformacionWebActivity)
        // The floats page opens with a URL extra that must carry a pass parameter.
        assertTrue(d.activity.intent.getStringExtra("URL")!!.contains("&pass="))
    }

    @Test
    fun lineMapDrawsTheRouteFromTheServer() {
        val d = home().submit("searchView", "101")
        d.tap("Hospital Norte").waitFor(1000)
        assertTrue(d.screen(), d.activity is InformacionLineaActivity)
        // The line screen's locate button opens the map screen for that line.
        d.tap("ibOpcionesLocaliza").waitFor(3000)
        assertTrue(d.screen(), d.activity is LocalizadorActivity)
        // the routes are drawn 100 ms after they arrive: let the looper's clock run on
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        // Routes and stops must both be drawn. The polylines exist only after the delayed draw has
        // been let run above.
        assertTrue(polylines(d).isNotEmpty())
        assertTrue(markers(d).isNotEmpty())
    }

    @Test
    fun locatorListsPlacesAndAStopOpensItsScreen() {
        val d = home().tap("Localizador").waitFor(2000)
        assertTrue(d.screen(), d.activity is LocalizadorActivity)
        assertTrue(markers(d).isNotEmpty())
        d.menu("action_view_list")
        val list = d.activity.findViewById<RecyclerView>(R.id.recyclerView)
        // At least two entries must be listed, so the list holds more than the single stop tapped
        // next.
        assertTrue(list.adapter!!.itemCount >= 2)
        d.tap("Alameda Central")
        assertTrue(d.screen(), d.activity is InformacionParadaActivity)
    }

    @Test
    fun paymentPageLinkOpensTheRechargePointsMap() {
        val d = home()
        // Calls the page bridge's method directly with the home activity, with no web view
        // involved. Calling it alone must open the map.
        WebAppInterface(d.activity).soloPostes()
        d.waitFor(2000)
        assertTrue(d.screen(), d.activity is LocalizadorActivity)
        assertTrue(markers(d).isNotEmpty())
    }

    @Test
    fun aFloatsFirstSightingAlertsItsRepeatIsQuietAndDismissingResetsIt() {
        home()
        val repository = EmtApp.dataService!!
        // Seeds a float record with id 11 for brotherhood 1 before any notification. The
        // notification calls and the dismiss receiver below all use that same id.
        repository.saveTronoVistoNotificado(TronosVistosNotificados().apply { id = 11; cofradiaId = 1 })
        val manager = app.getSystemService(NotificationManager::class.java)
        // Each call posts the same notification, with tag "11" and id 11, and returns the channel
        // it was posted on. The first channel must carry a sound and the repeat's must not, which
        // is how the test tells an alert from a quiet repeat.
        fun sighting(): NotificationChannel {
            NotificationHelper.getInstance().showNotification(app, InformacionWebActivity::class.java, Bundle(), "Trono del Señor", "11", 11)
            return manager.getNotificationChannel(shadowOf(manager).getNotification("11", 11).channelId)
        }
        assertNotNull(sighting().sound)
        assertNull(sighting().sound)
        // The dismiss receiver takes the float id as a Long extra. Afterwards the stored record's
        // notified flag must read false again.
        CancelBroadcastReceiver().onReceive(app, Intent().putExtra("idTrono", 11L))
        assertEquals(false, repository.findAllTronosVistosNotificados().single { it.id == 11L }.isNotificado)
    }
}
