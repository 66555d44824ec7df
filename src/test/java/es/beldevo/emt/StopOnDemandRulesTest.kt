/*
 * Tests the stop-on-demand request screen's refusals and recovery, driving the app against the
 * stub server. Before each test, device() fixes the device id, grants location and microphone,
 * clears stored requests and saves an activation code, so the home button opens the request screen
 * directly. serverAt pins the stub server's clock to a Madrid wall time, and restore() puts the
 * real clock back after every test. One test checks that refused requests leave nothing behind;
 * the other forces Huawei services and checks that a recognizer failure unlocks the form.
 */
package es.beldevo.emt

import android.Manifest
import android.content.Context
import android.provider.Settings
import android.widget.EditText
import app.connection.ServiceAvailability
import app.database.EmtDatabaseHelper
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.j256.ormlite.dao.Dao
import es.beldevo.emt.model.ParadaLineaSolicitada
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.server.StubServer
import java.time.Clock
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * The rules and error paths under the stop-on-demand requests: a line that does not serve the stop,
 * the server's time band (a refused request does not block the next one), and Huawei's recognizer,
 * whose failure gives the microphone and the fields back.
 */
@RunWith(RobolectricTestRunner::class)
class StopOnDemandRulesTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private val madrid = ZoneId.of("Europe/Madrid")

    @Before
    fun device() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        // A request left by an earlier test would make the next request fail with the request
        // already in progress, because the database helper outlives a test.
        OpenHelperManager.getHelper(app, EmtDatabaseHelper::class.java)
            .getDao<Dao<ParadaLineaSolicitada, Any>, ParadaLineaSolicitada>(ParadaLineaSolicitada::class.java).deleteBuilder().delete()
        OpenHelperManager.releaseHelper()
        // commit() writes synchronously, so the code is stored before AppDriver starts the app.
        app.getSharedPreferences("ACTIVATION_CODE", Context.MODE_PRIVATE).edit().putString("ACTIVATION_CODE", "126354").commit()
    }

    @After
    fun restore() {
        // Without this, the clock fixed by serverAt would carry into later tests run in the same
        // process.
        StubServer.setClock(Clock.systemUTC())
    }

    private fun requestScreen() = AppDriver().start(4000).tap("Parada a demanda para invidentes")

    /**
     * Keeps today's Madrid date and replaces only the wall time: LocalTime.of(22, 0) gives today
     * at 22:00 Madrid, inside the 21:30–23:59 band.
     */
    private fun serverAt(time: LocalTime) =
        StubServer.setClock(Clock.fixed(ZonedDateTime.now(madrid).with(time).toInstant(), madrid))

    @Test
    fun aStopOffTheLineOrOutsideTheBandIsRefusedAndBlocksNothing() {
        val d = requestScreen()
        // Line U does not serve stop 101, and the refusal is checked without any waitFor.
        d.type("nombreLinea", "U").type("codigoParada", "101").tap("solicitar")
        assertTrue(d.screen(), d.texts().contains("La parada 101 no pertenece a la línea U"))
        d.tap("Aceptar")
        serverAt(LocalTime.of(12, 0))
        // At 12:00 the server refuses, so the message shows only after the wait.
        d.type("codigoParada", "403").tap("solicitar").tap("Aceptar").waitFor(2000)
        assertTrue(d.screen(), d.texts().contains("Stop requests are taken from 21:30 to 23:59."))
        d.tap("Aceptar")
        // The refused request stored nothing, so the 22:00 retry below is not blocked; the fields
        // still hold U and 403.
        assertNull(EmtApp.dataService!!.findLastParadaLineaSolicitada())
        serverAt(LocalTime.of(22, 0))
        d.tap("solicitar").tap("Aceptar").waitFor(2000)
        assertTrue(d.screen(), d.texts().contains("Stop request registered: the bus will stop at 403."))
    }

    @Test
    fun huaweiSpeechIsUsedWithHuaweiServicesAndItsFailureGivesTheFieldsBack() {
        val d = AppDriver().start(4000)
        // With GMS off and HMS on, the Huawei recognizer is chosen; the finally block restores
        // real availability for later tests.
        ServiceAvailability.setGmsAvailable(false)
        ServiceAvailability.setHmsAvailable(true)
        try {
            ShadowSpeechRecognizer.reset()
            d.tap("Parada a demanda para invidentes")
            d.tap("microfono").waitFor(300)
            assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer()) // not Android's recognizer
            assertTrue(d.screen(), d.texts().contains(app.getString(R.string.raltaza_error_recognizer_busy)))
            d.tap("Aceptar")
            assertTrue((d.find("nombreLinea") as EditText).isEnabled)
            assertTrue(d.find("solicitar")!!.isEnabled)
            assertFalse(d.find("tvMicrofono")?.isShown ?: false)
        } finally {
            ServiceAvailability.init(app)
        }
    }
}
