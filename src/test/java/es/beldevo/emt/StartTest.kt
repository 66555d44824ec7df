package es.beldevo.emt

import es.beldevo.emt.activities.InformacionParadaActivity
import es.beldevo.emt.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import app.database.EmtDatabaseHelper
import com.j256.ormlite.android.apptools.OpenHelperManager

/** The start: splash, static data synced from the server into the database, home; the stop search. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    @Test
    fun splashSyncsTheServersLinesAndStopsThenOpensHome() {
        // as a new install: the database helper outlives a test, so an earlier test's sync must not count
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), EmtDatabaseHelper::class.java).getConfiguracionDao().deleteBuilder().delete()
        val started = System.currentTimeMillis()
        val driver = AppDriver()
        driver.start(0)
        // the server's answer may land while Robolectric is still setting the splash up, which has then opened home already
        driver.waitFor(4000)
        assertTrue(driver.screen(), driver.activity is MainActivity)
        val repository = EmtApp.dataService!!
        assertTrue(repository.findConfiguracion()!!.lastSynchronizationTime!! >= started)
        assertEquals(listOf("1", "11", "U"), repository.findAllLineas()!!.map { it.userCodLinea.toString() }.sorted())
        assertEquals("Alameda Central", repository.findParada(101)!!.nombreParada)
    }

    @Test
    fun searchOpensAKnownStopAndTellsOfAnUnknownOne() {
        val driver = AppDriver().start(4000)
        driver.submit("searchView", "999")
        assertTrue(driver.texts().contains("Parada no encontrada"))
        driver.back()
        driver.submit("searchView", "101")
        assertTrue(driver.screen(), driver.activity is InformacionParadaActivity)
        assertNotNull(driver.find("Alameda Central"))
    }
}
