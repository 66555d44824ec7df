/*
 * Checks ana's ticket list after login. TicketsSteps.anasTickets signs out, logs in and opens
 * "Billetes QR". The test then reads the own ticket numbers stored by the background download
 * straight from the app's data service and compares them with the rows the list shows.
 */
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

/** My tickets: the background download after login stores ana's own tickets; the list shows them with the one she received. */
@RunWith(RobolectricTestRunner::class)
class MyTicketsTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    @Test
    fun ownAndReceivedTicketsAreListed() {
        val driver = TicketsSteps.anasTickets()
        // Sorted, so the order the data service returns in doesn't matter; 500003, which the list
        // shows, is not among these own numbers.
        assertEquals(listOf(500001L, 500002L), EmtApp.dataService!!.findOwnTicketNumbers("ana@example.com")!!.sorted())
        assertTrue(driver.screen(), driver.activity is ZalvoToActivity)
        // Three adapter items: the two own tickets and the received 500003.
        assertEquals(driver.screen(), 3, (driver.find("recyclerView") as RecyclerView).adapter!!.itemCount)
        assertTrue(driver.screen(), driver.texts().containsAll(listOf("500003", "500001")))
    }
}
