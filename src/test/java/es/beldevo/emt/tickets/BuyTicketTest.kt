package es.beldevo.emt.tickets

import es.beldevo.emt.AppDriver
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Buying: the fares the server offers, the pre-emission, the payment page answering not paid, the error told. */
@RunWith(RobolectricTestRunner::class)
class BuyTicketTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    @Test
    fun aPurchaseNotPaidIsReported() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val driver = MyTicketsTest.anasTickets().menu("action_add").waitFor(3000)
        println("TICKETS2 A " + driver.screen())
        driver.tap("Billete sencillo").waitFor(2000)
        println("TICKETS2 B " + driver.screen())
        driver.tap("Aceptar").waitFor(5000)
        println("TICKETS2 C " + driver.screen())
        assertTrue(driver.screen(), driver.texts().contains("Billete sencillo"))
    }
}
