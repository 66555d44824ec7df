package es.beldevo.emt

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import com.daimajia.swipe.SwipeLayout
import es.beldevo.emt.activities.ListaAutobusesCercanosActivity
import es.beldevo.emt.activities.ListaParadasCercanasActivity
import es.beldevo.emt.activities.ListaParadasLineaTrayectoActivity
import es.beldevo.emt.activities.SeguimientoActivity
import es.beldevo.emt.activities.SeleccionLineaTrayectoActvity
import es.beldevo.emt.activities.TrayectoActivity
import es.beldevo.emt.model.Trayecto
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

/** Nearby stops and buses, creating, listing and following journeys, from the home's "Trayectos" button. */
@RunWith(RobolectricTestRunner::class)
class JourneyTest {

    companion object {
        @BeforeClass @JvmStatic fun server() {
            AppDriver.startServer()
            // a Wednesday, 10:00 in Málaga: the lines run
            StubServer.setClock(Clock.fixed(Instant.parse("2026-03-11T09:00:00Z"), ZoneOffset.UTC))
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The phone: location and Bluetooth allowed and on. */
    @Before
    fun phone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    }

    private fun fix(lat: Double, lon: Double) = shadowOf(locationManager).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis() })

    /** An iBeacon advertisement of the buses' beacon UUID, heard by the scan BeaconScanner started. */
    private fun hearBusBeacon(bus: Int) {
        val record = byteArrayOf(0x02, 0x01, 0x06, 0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15) +
            "B9407F30F5F8466EAFF925556B57FE6D".chunked(2).map { it.toInt(16).toByte() } +
            byteArrayOf(0x00, 0x01, (bus shr 8).toByte(), bus.toByte(), 0xC5.toByte())
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val callbacks = shadowOf(adapter).leScanCallbacks
        assertTrue("no scan running", callbacks.isNotEmpty())
        callbacks.forEach { it.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record) }
    }

    /** Main-looper time passes (the scan windows and polls are delayed posts). */
    private fun AppDriver.elapse(seconds: Long): AppDriver {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        return waitFor(800)
    }

    private fun newJourneyFrom(where: String): AppDriver =
        AppDriver().start(4000).tap("homeTrayectos").menu("action_add").pick(where)

    /** Two saved journeys, one without its destination yet. */
    private fun saveJourneys() {
        val repository = EmtApp.dataService!!
        repository.saveTrayecto(Trayecto().apply {
            linea = repository.findLineaByUserCod("1"); origen = repository.findParada(102); destino = repository.findParada(104); sentido = 1; alias = "Casa"
        })
        repository.saveTrayecto(Trayecto().apply {
            linea = repository.findLineaByUserCod("1"); origen = repository.findParada(102); sentido = 1; alias = "Trabajo"
        })
    }

    private fun AppDriver.row(alias: String): SwipeLayout {
        var view: View? = find(alias) ?: error("no journey '$alias' on ${screen()}")
        while (view != null && view !is SwipeLayout) view = view.parent as? View
        return view as SwipeLayout
    }

    @Test
    fun nearbyStopsAreSortedByDistanceWithTheirWaitsAndAStopsLineOpensItsStops() {
        val d = newJourneyFrom("Fuera del autobús")
        assertTrue(d.screen(), d.activity is ListaParadasCercanasActivity)
        fix(36.7190, -4.4232) // a few metres from Alameda Central (101)
        d.waitFor(3000)
        val texts = d.texts()
        val order = listOf("101", "156", "155").map { texts.indexOf(it) }
        assertTrue(d.screen(), order.all { it >= 0 } && order == order.sorted())
        assertTrue(d.screen(), texts.any { it.endsWith("min") })
        d.tap("Hospital Norte") // line 1 at stop 101
        assertTrue(d.screen(), d.activity is ListaParadasLineaTrayectoActivity)
        assertTrue(d.screen(), d.texts().containsAll(listOf("Seleccione la parada de destino", "Elegida")))
    }

    @Test
    fun nearbyBusesByTheBeaconsOfTheBusTheUserIsInAndAnotherBusByItsNumber() {
        val d = newJourneyFrom("Dentro del autobús")
        assertTrue(d.screen(), d.activity is ListaAutobusesCercanosActivity)
        d.elapse(1)
        hearBusBeacon(602) // bus 602 runs line 1 towards Hospital Norte
        d.elapse(5).waitFor(1500)
        assertTrue(d.screen(), d.texts().containsAll(listOf("602", "Hospital Norte")))
        assertTrue(d.screen(), "713" !in d.texts())
        d.tap("btnOtroAutobus").typeInDialog("713").tap("Aceptar").waitFor(1500)
        assertTrue(d.screen(), d.texts().containsAll(listOf("713", "Estación de Autobuses")))
        d.tap("btnOtroAutobus").typeInDialog("9999").tap("Aceptar").waitFor(1500)
        assertTrue(d.screen(), d.texts().contains("No hay autobuses disponibles para este trayecto."))
    }

    @Test
    fun createAJourneyOnALinePickedByHandAndGoToTheList() {
        val d = newJourneyFrom("Fuera del autobús")
        d.tap("btnOtraParada")
        assertTrue(d.screen(), d.activity is SeleccionLineaTrayectoActvity)
        d.pick(d.texts().first { it.contains("Alameda - Hospital Norte") })
        assertTrue(d.screen(), d.activity is ListaParadasLineaTrayectoActivity)
        d.tap("btnConfirmarTrayecto") // nothing chosen yet: the code asks for the stops
        assertTrue(d.screen(), d.texts().contains("Aviso"))
        d.tap("OK")
        d.tap("Plaza del Mercado")
        d.tap("Barrio de la Huerta")
        d.tap("btnConfirmarTrayecto")
        assertTrue(d.screen(), d.texts().contains("Trayecto creado"))
        d.tap("No")
        assertTrue(d.screen(), d.activity is TrayectoActivity)
        val saved = EmtApp.dataService!!.findAllTrayectos()
        assertTrue(saved.map { it.origen?.codParada to it.destino?.codParada }.contains(102L to 105L))
        assertNotNull(d.find("Barrio de la Huerta"))
    }

    @Test
    fun savedJourneysAreRenamedDeletedBySwipeAndRoutedByTheirStage() {
        val d = AppDriver().start(4000)
        saveJourneys()
        d.tap("homeTrayectos")
        assertTrue(d.screen(), d.activity is TrayectoActivity && d.texts().containsAll(listOf("Casa", "Trabajo")))
        d.row("Casa").findViewById<View>(R.id.editIconButton).performClick()
        d.waitFor(300).typeInDialog("Oficina").tap("Aceptar")
        assertTrue(d.screen(), d.texts().contains("Oficina") && "Casa" !in d.texts())
        assertTrue(EmtApp.dataService!!.findAllTrayectos().any { it.alias == "Oficina" })
        val row = d.row("Oficina")
        row.open(true, true) // the swipe uncovers the delete button
        row.findViewById<View>(R.id.deleteButton).performClick()
        d.waitFor(500)
        assertTrue(EmtApp.dataService!!.findAllTrayectos().none { it.alias == "Oficina" })
        assertNull(d.find("Oficina"))
        d.tap("Trabajo") // no destination yet: from outside the bus the user picks it on the line
        d.pick("Fuera del autobús")
        assertTrue(d.screen(), d.activity is ListaParadasLineaTrayectoActivity)
        assertTrue(d.screen(), d.texts().containsAll(listOf("Seleccione la parada de destino", "Plaza del Mercado", "Elegida")))
    }

    @Test
    fun followAJourney() {
        // 09:56: the bus that left Alameda Central at 09:54 is about to reach Plaza del Mercado
        StubServer.setClock(Clock.fixed(Instant.parse("2026-03-11T08:56:00Z"), ZoneOffset.UTC))
        val d = AppDriver().start(4000)
        saveJourneys()
        fix(36.7212, -4.4241)
        d.tap("homeTrayectos").tap("Casa").pick("Fuera del autobús").waitFor(2000)
        assertTrue(d.screen(), d.activity is SeguimientoActivity)
        assertTrue(d.screen(), d.texts().containsAll(listOf("602", "Calle Larga", "Avenida de la Rosaleda")))
        assertTrue(d.screen(), EmtApp.trajectoryController != null)
        d.tap("stopBtn")
        assertTrue(d.screen(), d.texts().contains("¿Desea detener el seguimiento del trayecto?"))
        d.tap("Sí").waitFor(1000)
        assertTrue(d.screen(), d.texts().contains("Encuesta del trayecto"))
        d.tap("btnEnviar") // nothing answered: the code asks for every answer
        assertEquals("Responda a todas las preguntas", ShadowToast.getTextOfLatestToast())
        d.tap("radioButtonSiFuncionamiento").tap("radioButtonSiLlegadaBusOrigen").tap("radioButtonNoLlegadaBusDestino")
        d.tap("btnEnviar").waitFor(2000)
    }
}

/** Types [text] into the field of the dialog shown (a prompt). */
fun AppDriver.typeInDialog(text: String): AppDriver {
    fun field(v: View): android.widget.EditText? = v as? android.widget.EditText
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
    val dialog = ShadowDialog.getLatestDialog() ?: error("no dialog on ${screen()}")
    (field(dialog.window!!.decorView) ?: error("no field in the dialog")).setText(text)
    return waitFor(100)
}

/** Picks the row of a list (a ListView in a dialog, a sheet or the screen) that shows [text], as a tap on it does. */
fun AppDriver.pick(text: String): AppDriver {
    var view: View? = find(text) ?: error("no row '$text' on ${screen()}")
    var row = view!!
    while (view != null && view !is AdapterView<*>) { row = view; view = view.parent as? View }
    val list = view as? AdapterView<*> ?: error("'$text' is not in a list")
    val position = list.getPositionForView(row)
    list.performItemClick(row, position, list.adapter.getItemId(position))
    return waitFor(500)
}
