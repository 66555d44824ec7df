package es.beldevo.emt.tickets

import es.beldevo.emt.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Buying: the add button lists the fares the server offers today; picking one asks for confirmation. */
@RunWith(RobolectricTestRunner::class)
class BuyTicketTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    @Test
    fun theFaresOfTodayAreOfferedAndAPurchaseConfirmed() {
        val driver = TicketsSteps.anasTickets().menu("action_add").waitFor(3000)
        // operator 1's fares valid today: not the seasonal 73 nor operator 2's 91
        val texts = driver.texts()
        assertEquals(driver.screen(), listOf("Billete sencillo", "Bono 10 viajes"), texts.filter { it.startsWith("Billete ") || it.startsWith("Bono ") })
        driver.tap("Billete sencillo").waitFor(2000)
        assertNotNull(driver.screen(), driver.find("¿Desea comprar este billete?"))
        // (after Aceptar the agent login / pre-emission currently ends in "Error inesperado": not yet covered)
    }
}
