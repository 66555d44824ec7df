package es.beldevo.emt.tickets

import android.view.View
import android.widget.ImageView
import es.beldevo.emt.AppDriver
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * A ticket: its QR image drawn from the emission token, a new alias shown as its subtitle, and sharing
 * it by e-mail (the prompt takes only an e-mail address; an address with no account is refused with
 * its message).
 */
@RunWith(RobolectricTestRunner::class)
class TicketDetailTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    @Test
    fun detailShowsTheQrTakesAnAliasAndSharesTheTicket() {
        val driver = TicketsSteps.anasTickets().tap("500001").waitFor(3000)
        assertNotNull(driver.screen(), (driver.find("qrImage") as ImageView).drawable)
        driver.menu("action_edit_alias").type("editText", "Para el cole").tap("Aceptar").waitFor(2000)
        assertTrue(driver.screen(), driver.screen().contains("Para el cole"))

        driver.tap("btnShareTicket").type("editText", "nadie@example.com").tap("Aceptar").waitFor(2000)
        assertTrue(driver.screen(), driver.texts().contains("No existe ninguna cuenta con ese correo electrónico: el billete no se ha compartido."))
        driver.tap("Aceptar")

        driver.tap("btnShareTicket").type("editText", "luis@example")
        assertFalse(ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).isEnabled)
        driver.type("editText", "luis@example.com").tap("Aceptar").waitFor(2000)
        assertTrue(driver.screen(), driver.texts().contains("El billete se ha compartido"))
    }
}
