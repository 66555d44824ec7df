package es.beldevo.emt.tickets

import androidx.recyclerview.widget.RecyclerView
import es.beldevo.emt.AppDriver
import es.beldevo.emt.EmtApp
import es.beldevo.emt.zalvoto.ZalvoToActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My tickets: the background download stores ana's own tickets; the list shows them with the one she received. */
@RunWith(RobolectricTestRunner::class)
class MyTicketsTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }

        /**
         * From the start: log in as ana through the toolbar's login, then start the app again (logged in
         * and due, home's background download stores her tickets) and open "Billetes QR" from the menu.
         */
        fun anasTickets(): AppDriver {
            val home = AppDriver().start(4000).tap("leftOption")
            // the session may last from an earlier test of the run: then the button offers to log out
            if (home.find("txtUser") == null) home.back()
            else home.type("txtUser", "ana@example.com").type("txtPass", "Secreta1").tap("btnAcceder").waitFor(4000)
            return AppDriver().start(5000).tap("rightOption").tap("Billetes QR").waitFor(3000)
        }
    }

    @Test
    fun ownAndReceivedTicketsAreListed() {
        val driver = anasTickets()
        assertEquals(listOf(500001L, 500002L), EmtApp.dataService!!.findOwnTicketNumbers("ana@example.com")!!.sorted())
        assertTrue(driver.screen(), driver.activity is ZalvoToActivity)
        assertEquals(driver.screen(), 3, (driver.find("recyclerView") as RecyclerView).adapter!!.itemCount)
        assertTrue(driver.screen(), driver.texts().containsAll(listOf("500003", "500001")))
    }
}
