package es.beldevo.emt.tickets

import es.beldevo.emt.AppDriver
import es.beldevo.emt.recharge.browse
import es.beldevo.emt.recharge.injectedFields
import es.beldevo.emt.zalvoto.PayTicketQRActivity
import es.beldevo.emt.zalvoto.ZalvoToActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Buying: the add button lists the fares the server offers today; the confirmed fare is pre-issued and
 * paid on the payment page, which refuses the card: the purchase takes its not-paid path, reports the
 * failure to the server, and the purchase history shows it refused with that error.
 */
@RunWith(RobolectricTestRunner::class)
class BuyTicketTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    @Test
    fun aConfirmedFareReachesThePaymentPageAndTheRefusedPaymentIsReported() {
        val driver = TicketsSteps.anasTickets().menu("action_add").waitFor(3000)
        // operator 1's fares valid today: not the seasonal 73 nor operator 2's 91
        val texts = driver.texts()
        assertEquals(driver.screen(), listOf("Billete sencillo", "Bono 10 viajes"), texts.filter { it.startsWith("Billete ") || it.startsWith("Bono ") })
        driver.tap("Billete sencillo").waitFor(1000)
        assertNotNull(driver.screen(), driver.find("¿Desea comprar este billete?"))

        // the agent login and the pre-emission lead to the payment page, filled with the pre-issued ticket
        val web = driver.tap("Aceptar").waitFor(3000).activity as? PayTicketQRActivity ?: error(driver.screen())
        browse(web, shadowOf(web.mWebView).lastLoadedUrl)
        val fields = injectedFields(web)
        assertEquals(listOf("71", "Billete sencillo", "1.4"), listOf(fields["title"], fields["titleName"], fields["price"]))
        browse(web, System.getProperty("emt.server") + "/mobile/realizarPagoQR?ticketNumber=" + fields["ticketNumber"])
        assertTrue(web.isFinishing)
        val tickets = driver.waitFor(500).activity as ZalvoToActivity
        shadowOf(tickets).receiveResult(web.intent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        driver.waitFor(2000)
        assertTrue(driver.screen(), driver.texts().contains("El pago no se ha realizado. No se ha emitido ningún billete."))

        // purchase history: the refused purchase, with the error the app reported
        driver.tap("Aceptar").back().menu("action_history").waitFor(3000)
        assertTrue(driver.screen(), driver.texts().any { it.contains(fields["ticketNumber"]!!) })
        assertTrue(driver.screen(), driver.texts().contains("Pago rechazado"))
        driver.tap(driver.texts().first { it.contains(fields["ticketNumber"]!!) })
        assertTrue(driver.screen(), driver.texts().contains("Error: 190, msg: Pago no realizado (paso 11000)"))
    }
}
