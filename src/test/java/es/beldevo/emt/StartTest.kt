package es.beldevo.emt

import es.beldevo.emt.activities.InformacionParadaActivity
import es.beldevo.emt.activities.MainActivity
import es.beldevo.emt.activities.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: splash, static data synced from the server into the database, home; the stop search. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    @Test
    fun splashSyncsTheServersLinesAndStopsThenOpensHome() {
        val driver = AppDriver()
        driver.start(0)
        assertTrue(driver.activity is SplashScreenActivity)
        driver.waitFor(4000)
        assertTrue(driver.screen(), driver.activity is MainActivity)
        val repository = EmtApp.dataService!!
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
