package es.beldevo.emt.tickets

import android.widget.ImageView
import es.beldevo.emt.AppDriver
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A ticket: its QR image drawn from the emission token, and a new alias shown as its subtitle. */
@RunWith(RobolectricTestRunner::class)
class TicketDetailTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    @Test
    fun detailShowsTheQrAndTakesAnAlias() {
        val driver = MyTicketsTest.anasTickets().tap("500001").waitFor(3000)
        assertNotNull(driver.screen(), (driver.find("qrImage") as ImageView).drawable)
        driver.menu("action_edit_alias").type("editText", "Para el cole").tap("Aceptar").waitFor(2000)
        assertTrue(driver.screen(), driver.screen().contains("Para el cole"))
    }
}
