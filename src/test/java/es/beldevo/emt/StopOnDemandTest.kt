package es.beldevo.emt

import android.Manifest
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import es.beldevo.emt.activities.InformacionParadaActivity
import es.beldevo.emt.activities.RaltazaActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.time.Clock
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.Duration
import java.time.ZoneOffset
import java.text.SimpleDateFormat
import app.core.TransitUtils
import app.database.EmtDatabaseHelper
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.j256.ormlite.dao.Dao
import es.beldevo.emt.model.ParadaLineaSolicitada
import java.util.TimeZone

/**
 * Stop on demand, from the home screen's "Parada a demanda para invidentes" and from a stop's screen:
 * the activation, a request by text, a request by voice and the on-demand button. Line U serves stops
 * 403 and 453 on demand from 21:30 to 23:59; the server's clock (and, for the button, the device's
 * zone) is put at 22:30 so that the requests fall inside that band. The server answers in the language
 * that the app sends, the device's (English under Robolectric).
 */
@RunWith(RobolectricTestRunner::class)
class StopOnDemandTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private val homeButton = "Parada a demanda para invidentes"
    private var zone: TimeZone? = null
    private var formatZone: TimeZone? = null

    @Before
    fun device() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        val madrid = ZoneId.of("Europe/Madrid")
        StubServer.setClock(Clock.fixed(ZonedDateTime.now(madrid).with(LocalTime.of(22, 30)).toInstant(), madrid))
        // the database helper outlives a test: no request of an earlier test may still stand
        OpenHelperManager.getHelper(app, EmtDatabaseHelper::class.java)
            .getDao<Dao<ParadaLineaSolicitada, Any>, ParadaLineaSolicitada>(ParadaLineaSolicitada::class.java).deleteBuilder().delete()
        OpenHelperManager.releaseHelper()
    }

    @After
    fun restore() {
        StubServer.setClock(Clock.systemUTC())
        zone?.let { TimeZone.setDefault(it) }
        formatZone?.let { timeFormat().timeZone = it }
    }

    private fun activated(): AppDriver {
        app.getSharedPreferences("ACTIVATION_CODE", Context.MODE_PRIVATE).edit().putString("ACTIVATION_CODE", "126354").commit()
        return AppDriver().start(4000).tap(homeButton)
    }

    private fun text(driver: AppDriver, id: String) = (driver.find(id) as EditText).text.toString()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun activationChecksTheCodeLocallyAndOnTheServerThenOpensTheRequestScreen() {
        val d = AppDriver().start(4000).tap(homeButton)
        assertTrue(d.screen(), d.activity is RaltazaActivity)
        d.type("search_src_text", "000000")
        assertTrue(d.screen(), d.texts().contains("Código de activación incorrecto"))
        d.tap("Aceptar")
        d.type("search_src_text", "116121").waitFor(1500)
        assertTrue(d.screen(), d.texts().contains("Unknown activation code."))
        d.tap("Aceptar")
        d.type("search_src_text", "126354").waitFor(1500)
        assertTrue(d.screen(), d.texts().contains("Stop request service activated."))
        d.tap("Aceptar")
        // idle(100)
        d.waitFor(500)
        assertEquals("126354", app.getSharedPreferences("ACTIVATION_CODE", Context.MODE_PRIVATE).getString("ACTIVATION_CODE", null))
        assertTrue(d.screen(), d.activity is RaltazaActivity)
        assertNotNull(d.screen(), d.find("nombreLinea"))
        assertNotNull(d.screen(), d.find("codigoParada"))
    }

    @Test
    fun aStopRequestedByTextIsCheckedConfirmedAndSentOneAtATime() {
        val d = activated()
        d.type("nombreLinea", "U").type("codigoParada", "999").tap("solicitar")
        assertTrue(d.screen(), d.texts().contains("No existe la parada 999"))
        d.tap("Aceptar")
        d.type("codigoParada", "453").tap("solicitar")
        assertTrue(d.screen(), d.texts().contains("¿Solicitar la parada 453 a la línea U?"))
        d.tap("Aceptar").waitFor(2000)
        assertTrue(d.screen(), d.texts().contains("Stop request registered: the bus will stop at 453."))
        d.tap("Aceptar")
        assertTrue(EmtApp.dataService!!.hasRecentSolicitud(75, 453))
        d.type("codigoParada", "403").tap("solicitar")
        assertTrue(d.screen(), d.texts().any { it.startsWith("Ya hay una solicitud en curso en la parada 453") })
    }

    @Test
    fun aStopRequestedByVoiceIsUnderstoodAndSent() {
        val d = activated()
        d.tap("microfono")
        assertFalse(d.find("nombreLinea")!!.isEnabled)
        d.say("Parada 999, línea del U")
        assertTrue(d.screen(), d.texts().contains("No existe la parada 999"))
        d.tap("Aceptar")
        assertTrue(d.find("nombreLinea")!!.isEnabled)
        d.tap("microfono")
        d.say("Línea del U, parada 453")
        assertEquals("u", text(d, "nombreLinea"))
        assertEquals("453", text(d, "codigoParada"))
        assertTrue(d.screen(), d.texts().contains("¿Solicitar la parada 453 a la línea u?"))
        d.tap("Aceptar").waitFor(2000)
        assertTrue(d.screen(), d.texts().contains("Stop request registered: the bus will stop at 453."))
    }

    @Test
    fun theOnDemandButtonOfAStopSendsTheRequestAndStaysMarked() {
        deviceLocalTime(LocalTime.of(22, 30))
        val d = AppDriver().start(4000)
        d.submit("searchView", "101")
        assertTrue(d.screen(), d.activity is InformacionParadaActivity)
        assertEquals(d.screen(), null, d.find("ibDemanda")) // no line serves stop 101 on demand
        d.back()
        d.submit("searchView", "453")
        val button = d.find("ibDemanda") as ImageButton?
        assertNotNull(d.screen(), button)
        button!!.performClick()
        d.waitFor(300)
        assertTrue(d.screen(), d.texts().contains("¿Solicitar la parada 453 - Polígono Industrial a la línea U?"))
        d.tap("Aceptar").waitFor(2000)
        assertTrue(d.screen(), d.texts().contains("Stop request registered: the bus will stop at 453."))
        d.tap("Aceptar")
        assertFalse(button.hasOnClickListeners())
        d.back()
        d.submit("searchView", "453")
        val again = d.find("ibDemanda")!!
        assertEquals(View.VISIBLE, again.visibility)
        assertFalse(again.hasOnClickListeners()) // marked: a recent request stands
    }

    /**
     * Puts the device in the zone where the local time is now [time] (the on-demand band is checked on
     * the device's clock). TransitUtils formats the time with a formatter made when the app's classes
     * were loaded, in the zone of that moment: it gets the new zone too, as after a restart.
     */
    private fun deviceLocalTime(time: LocalTime) {
        var minutes = Duration.between(LocalTime.now(ZoneOffset.UTC), time).toMinutes()
        if (minutes > 12 * 60) minutes -= 24 * 60
        if (minutes < -12 * 60) minutes += 24 * 60
        val tz = TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((minutes * 60).toInt()))
        zone = TimeZone.getDefault()
        TimeZone.setDefault(tz)
        formatZone = timeFormat().timeZone
        timeFormat().timeZone = tz
    }

    private fun timeFormat() = TransitUtils::class.java.getDeclaredField("timeFormat")
        .apply { isAccessible = true }.get(null) as SimpleDateFormat
}
