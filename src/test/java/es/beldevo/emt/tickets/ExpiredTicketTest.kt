package es.beldevo.emt.tickets

import android.view.View
import com.daimajia.swipe.SwipeLayout
import es.beldevo.emt.AppDriver
import es.beldevo.emt.R
import es.beldevo.emt.user.PersonalAreaTest
import es.beldevo.emt.user.login.ui.views.LoginActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * An expired own ticket is deleted on the server and here; while the server does not know the user's
 * session (error 7000) the deletion sends the user to log in again instead.
 */
@RunWith(RobolectricTestRunner::class)
class ExpiredTicketTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    /** Swipes the row of [ticket] open, taps its delete button and confirms. */
    private fun delete(driver: AppDriver, ticket: String): AppDriver {
        var row: View = driver.find(ticket) ?: error("no ticket $ticket on ${driver.screen()}")
        while (row !is SwipeLayout) row = row.parent as View
        row.open(false, true)
        row.findViewById<View>(R.id.bDelete).performClick()
        return driver.waitFor(300).tap("Borrar").waitFor(2500)
    }

    @Test
    fun anExpiredTicketIsDeletedAndAnUnknownSessionAsksToLogIn() {
        // luis's 500003 expired ten days ago
        val email = "luis@example.com"
        var driver = TicketsSteps.ticketsOf(email, "Secreta2")
        assertNotNull(driver.screen(), driver.find("500003"))

        // the password is reset elsewhere (with the mailed code): the server ends the app's session
        PersonalAreaTest.resetPasswordElsewhere(email, "Secreta3")
        delete(driver, "500003")
        assertTrue(driver.screen(), driver.texts().contains("Su sesión ha caducado. Identifíquese de nuevo."))
        driver.tap("Identificarse")
        assertTrue(driver.screen(), driver.activity is LoginActivity)

        // logged in again, the deletion goes through: first on the server, then here
        driver = TicketsSteps.logIn(driver, email, "Secreta3")
        assertNotNull(driver.screen(), driver.find("500003"))
        delete(driver, "500003")
        assertNull(driver.screen(), driver.find("500003"))
    }
}
