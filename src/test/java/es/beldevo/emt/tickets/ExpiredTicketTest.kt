package es.beldevo.emt.tickets

import android.view.View
import com.daimajia.swipe.SwipeLayout
import crypto.SymmetricCipher
import es.beldevo.emt.AppDriver
import es.beldevo.emt.R
import es.beldevo.emt.user.login.ui.views.LoginActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import repository.CommonRepository
import stubs.server.StubServer
import java.net.HttpURLConnection
import java.net.URL

/**
 * An expired own ticket is deleted on the server and here; while the server does not know the user's
 * session (error 7000) the deletion sends the user to log in again instead.
 */
@RunWith(RobolectricTestRunner::class)
class ExpiredTicketTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    private fun post(path: String, json: String) {
        val connection = URL(System.getProperty("emt.server") + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    /** Swipes the row of [ticket] open, taps its delete button and confirms. */
    private fun delete(driver: AppDriver, ticket: String): AppDriver {
        var row: View = driver.find(ticket) ?: error("no ticket $ticket on ${driver.screen()}")
        while (row !is SwipeLayout) row = row.parent as View
        row.open(false, true)
        row.findViewById<View>(R.id.bDelete).performClick()
        driver.waitFor(300)
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        return driver.waitFor(3000)
    }

    @Test
    fun anExpiredTicketIsDeletedAndAnUnknownSessionAsksToLogIn() {
        // luis's 500003 expired ten days ago
        val email = "luis@example.com"
        var driver = TicketsSteps.ticketsOf(email, "Secreta2")
        assertNotNull(driver.screen(), driver.find("500003"))

        // the password is reset elsewhere (with the mailed code): the server ends the app's session
        post("/emt-core/services/user/password/recover", "{\"email\":\"$email\"}")
        val code = Regex("\\d{6}").find(StubServer.lastMailTo(email)!!)!!.value
        val key = runBlocking { CommonRepository(RuntimeEnvironment.getApplication()).getCipherKey() }!!
        val pwd = SymmetricCipher.Builder(SymmetricCipher.Algorithm.AES_ECB_PKCS5Padding).build().encrypt("Secreta3", key)
        post("/emt-core/services/user/password/new", "{\"email\":\"$email\",\"code\":\"$code\",\"pwd\":\"$pwd\"}")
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
