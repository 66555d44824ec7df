package es.beldevo.emt

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.ListView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.platform.app.InstrumentationRegistry
import com.daimajia.swipe.SwipeLayout
import es.beldevo.emt.activities.ListaAutobusesCercanosActivity
import es.beldevo.emt.activities.ListaParadasCercanasActivity
import es.beldevo.emt.activities.ListaParadasLineaTrayectoActivity
import es.beldevo.emt.activities.SeguimientoActivity
import es.beldevo.emt.activities.SeleccionLineaTrayectoActvity
import es.beldevo.emt.activities.TrayectoActivity
import es.beldevo.emt.model.ParadaLinea
import es.beldevo.emt.model.Trayecto
import es.beldevo.emt.service.seguimiento.TrayectoController
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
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
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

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

    /**
     * The phone: location and Bluetooth allowed and on; the server at 10:00 (a test may move its clock).
     * A fresh process: no journey, polls or local receivers left by an earlier test in this JVM.
     */
    @Before
    fun phone() {
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        EmtApp.unregisterReceivers()
        SeguimientoActivity.tracingDisabled = false
        serverAt("10:00:00")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        AppDriver.phone()
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { resumed.add(activity) }
            override fun onActivityPaused(activity: Activity) { resumed.remove(activity) }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) { resumed.remove(activity) }
        })
    }

    /** The server's clock: [madrid] is a time of Wednesday 2026-03-11 in Málaga (UTC+1). */
    private fun serverAt(madrid: String) =
        StubServer.setClock(Clock.fixed(Instant.parse("2026-03-11T${madrid}Z").minus(Duration.ofHours(1)), ZoneOffset.UTC))

    /** The phone's position, [f] of the way from stop [a] to stop [b], a fix interval after the last one. */
    private fun phoneBetween(a: Long, b: Long, f: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val (p, q) = listOf(a, b).map { EmtApp.dataService!!.findParada(it)!! }
        AppDriver.position(p.latitud!! + (q.latitud!! - p.latitud!!) * f, p.longitud!! + (q.longitud!! - p.longitud!!) * f)
    }

    /** Waits (real time: the app polls the server on timers every 5 and 10 s) until [done]. */
    private fun AppDriver.until(what: String, seconds: Int = 40, done: () -> Boolean): AppDriver {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            assertTrue("$what, not reached: ${screen()}", System.currentTimeMillis() < end)
            waitFor(500)
        }
        return this
    }

    /** The activities in the foreground (the driver leaves those below the top one resumed). */
    private val resumed = LinkedHashSet<Activity>()

    private fun screenOff() {
        resumed.toList().forEach { InstrumentationRegistry.getInstrumentation().callActivityOnPause(it) }
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
    }

    private fun screenOn(activity: Activity) {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity)
    }

    /** Where the followed bus is for the app: "Llegando" (arriving) or "En" (at) the stop [stop]. */
    private fun busIs(state: String, stop: Long) =
        EmtApp.trajectoryController?.autobus?.estado?.let { it.javaClass.simpleName == state && it.paradaLinea.parada?.codParada == stop } == true

    private fun trackingNotification(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification("tag", 1884)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun newJourneyFrom(where: String): AppDriver =
        AppDriver().start(4000).tap("homeTrayectos").menu("action_add").tap(where)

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
        AppDriver.position(36.7190, -4.4232) // a few metres from Alameda Central (101)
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
        d.later(1000)
        d.beacon(602) // bus 602 runs line 1 towards Hospital Norte
        d.later(5000).waitFor(1500)
        assertTrue(d.screen(), d.texts().containsAll(listOf("602", "Hospital Norte")))
        assertTrue(d.screen(), "713" !in d.texts())
        d.tap("btnOtroAutobus").typeInDialog("713").tap("Aceptar").waitFor(1500)
        assertTrue(d.screen(), d.texts().containsAll(listOf("713", "Estación de Autobuses")))
        d.tap("btnOtroAutobus").typeInDialog("9999").tap("Aceptar").waitFor(1500)
        assertTrue(d.screen(), d.texts().contains("No hay autobuses disponibles para este trayecto."))
    }

    @Test
    fun nearbyBusesAroundThePositionOrOfALineThePicks() {
        val d = newJourneyFrom("Dentro del autobús") // no fix yet: the app's default position, the centre
        d.later(1000).later(6000).waitFor(1500) // the scan hears no bus: the buses around the position (busesProximos)
        assertTrue(d.screen(), d.activity is ListaAutobusesCercanosActivity)
        assertTrue(d.screen(), d.texts().containsAll(listOf("602", "713", "802")))
        d.back() // the user leaves the list, which stops its scan

        AppDriver.position(36.7600, -4.3800) // far from every bus: the user picks the line, its buses come from tiempoLinea
        val e = AppDriver().start(4000)
        e.allow() // the system answers: granted already
        e.tap("homeTrayectos").menu("action_add").tap("Dentro del autobús")
        e.later(1000).later(6000).waitFor(1500)
        assertTrue(e.screen(), e.activity is SeleccionLineaTrayectoActvity)
        e.tap(e.texts().first { it.contains("Alameda - Hospital Norte") }).waitFor(1500)
        assertTrue(e.screen(), e.activity is ListaAutobusesCercanosActivity)
        assertTrue(e.screen(), e.texts().containsAll(listOf("602", "604")) && "713" !in e.texts())
    }

    @Test
    fun createAJourneyOnALinePickedByHandAndGoToTheList() {
        val d = newJourneyFrom("Fuera del autobús")
        d.tap("btnOtraParada")
        assertTrue(d.screen(), d.activity is SeleccionLineaTrayectoActvity)
        d.tap(d.texts().first { it.contains("Alameda - Hospital Norte") })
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
        // a second quick tap comes when the row is already gone
        row.findViewById<View>(R.id.deleteButton).apply { performClick(); performClick() }
        d.waitFor(500)
        assertTrue(EmtApp.dataService!!.findAllTrayectos().none { it.alias == "Oficina" })
        assertNull(d.find("Oficina"))
        d.tap("Trabajo") // no destination yet: from outside the bus the user picks it on the line
        d.tap("Fuera del autobús")
        assertTrue(d.screen(), d.activity is ListaParadasLineaTrayectoActivity)
        assertTrue(d.screen(), d.texts().containsAll(listOf("Seleccione la parada de destino", "Plaza del Mercado", "Elegida")))
    }

    @Test
    fun followAJourney() {
        // 09:56: the bus that left Alameda Central at 09:54 is about to reach Plaza del Mercado
        StubServer.setClock(Clock.fixed(Instant.parse("2026-03-11T08:56:00Z"), ZoneOffset.UTC))
        val d = AppDriver().start(4000)
        saveJourneys()
        AppDriver.position(36.7212, -4.4241)
        d.tap("homeTrayectos").tap("Casa").tap("Fuera del autobús").waitFor(2000)
        assertTrue(d.screen(), d.activity is SeguimientoActivity)
        assertTrue(d.screen(), d.texts().contains("602"))
        // the stops from the destination down to the bus's, the bus moving up the list
        val list = d.activity.findViewById<ListView>(android.R.id.list)
        assertEquals(listOf(104L, 103L, 102L), (0 until list.adapter.count).map { (list.adapter.getItem(it) as ParadaLinea).parada?.codParada })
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

    @Test
    fun followAJourneyToItsEndWithTheBusOfTheServer() {
        serverAt("09:56:00") // bus 602 left Alameda Central at 09:54: Plaza del Mercado at 09:57, Calle Larga at 10:00, the Rosaleda at 10:04
        val d = AppDriver().start(4000)
        saveJourneys()
        d.tap("homeTrayectos").tap("Casa").tap("Fuera del autobús")
        phoneBetween(102, 102, 0.0) // the user waits at Plaza del Mercado
        // the times of the server: the bus is a minute away, at the stop for the app
        d.until("bus at the origin") { busIs("En", 102) }
        d.until("boarding alert") { d.texts().contains("Prepárese para subir al autobús") }
        d.tap("Aceptar")

        // the bus leaves the origin with the user: next stop Calle Larga
        serverAt("09:57:00")
        phoneBetween(102, 102, 0.0)
        d.until("leaving the origin") { busIs("Llegando", 103) }
        assertEquals(TrayectoController.BusPosition.DENTRO, EmtApp.trajectoryController!!.posicion)

        // the phone stays behind: after ten samples away from the bus the app asks
        repeat(12) { phoneBetween(101, 101, 0.0) }
        d.waitFor(500)
        assertTrue(d.screen(), d.texts().contains("¿Está dentro del autobús?"))
        d.tap("Sí")

        // screen off, phone in the bus: the alerts go to a notification and to speech
        screenOff()
        app.getSharedPreferences("ACTIVATION_CODE", 0).edit().putString("ACTIVATION_CODE", "126354").commit()
        serverAt("10:03:30") // Calle Larga passed, the Rosaleda in a minute
        phoneBetween(103, 104, 0.875)
        d.until("arriving at the destination", 60) { busIs("En", 104) }.waitFor(500)
        assertEquals("Prepárese para bajar en la próxima parada", trackingNotification())
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS) // the engine is ready
        assertEquals("Prepárese para bajar en la próxima parada", shadowOf(tts).lastSpokenText)

        // the user looks at the phone; the bus passes the destination: the end, then the survey
        screenOn(d.activity)
        serverAt("10:04:30")
        phoneBetween(104, 105, 0.125)
        d.until("end of the journey") { d.texts().contains("El seguimiento del trayecto ha terminado") }
        assertNull(EmtApp.trajectoryController)
        d.tap("Aceptar")
        assertTrue(d.screen(), d.texts().contains("Encuesta del trayecto"))
        d.tap("btnCancelar") // back on the journeys, which tell that the tracking ended
        assertTrue(d.screen(), d.activity is TrayectoActivity && d.texts().contains("El seguimiento del trayecto ha terminado"))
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
