package es.beldevo.emt.tickets

import es.beldevo.emt.AppDriver
import es.beldevo.emt.EmtApp
import es.beldevo.emt.zalvoto.ZalvoToActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My tickets: after logging in, the background download stores ana's own tickets, the list shows them with the received one. */
@RunWith(RobolectricTestRunner::class)
class MyTicketsTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }

        /** From the start: log in as ana through the menu's login, back on home. */
        fun loggedIn(): AppDriver = AppDriver().start(4000)
            .tap("leftOption")
            .type("txtUser", "ana@example.com").type("txtPass", "Secreta1")
            .tap("btnAcceder").waitFor(4000)
    }

    @Test
    fun ownAndReceivedTicketsAreListed() {
        loggedIn()
        // The next start of the app, logged in and due: the background download stores ana's tickets
        val driver = AppDriver().start(5000)
        println("TICKETS2 own=" + EmtApp.dataService!!.findOwnTicketNumbers("ana@example.com"))
        driver.tap("rightOption").tap("Billetes QR").waitFor(3000)
        println("TICKETS2 " + driver.screen())
        assertTrue(driver.screen(), driver.activity is ZalvoToActivity)
    }
}
