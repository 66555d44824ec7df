/*
 * Tests the personal area from the home menu, each test on an account freshly registered through
 * the app by loggedIn. The companion's resetPasswordElsewhere, also used by ExpiredTicketTest,
 * resets a password by calling the server's recovery endpoints directly, outside the app. The
 * server then ends the sessions the app holds. The expired-session test relies on this: the app's
 * next request with its old session gets the session-expired message.
 */
package es.beldevo.emt.user

import crypto.SymmetricCipher
import es.beldevo.emt.AppDriver
import repository.CommonRepository
import stubs.server.StubServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import repository.DataStoreManager
import es.beldevo.emt.activities.MainActivity
import es.beldevo.emt.user.login.ui.views.LoginActivity
import es.beldevo.emt.user.personalarea.ui.view.PersonalAreaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The personal area, from the home menu once logged in: change the password, delete the account, an expired session. */
@RunWith(RobolectricTestRunner::class)
class PersonalAreaTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }

        /** The password is reset elsewhere, on the server with the mailed code: the server ends the user's sessions. */
        fun resetPasswordElsewhere(email: String, password: String) {
            post("/emt-core/services/user/password/recover", "{\"email\":\"$email\"}")
            // The first run of six digits in the mail is taken as the code; no mail, or no such
            // run, fails here with a NullPointerException.
            val code = Regex("\\d{6}").find(StubServer.lastMailTo(email)!!)!!.value
            // The key comes from the app's CommonRepository, so the app must already hold it; a
            // null key fails here.
            val key = runBlocking { CommonRepository(RuntimeEnvironment.getApplication()).getCipherKey() }!!
            val pwd = SymmetricCipher.Builder(SymmetricCipher.Algorithm.AES_ECB_PKCS5Padding).build().encrypt(password, key)
            post("/emt-core/services/user/password/new", "{\"email\":\"$email\",\"code\":\"$code\",\"pwd\":\"$pwd\"}")
        }

        private fun post(path: String, json: String) {
            val connection = URL(System.getProperty("emt.server") + path).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // use closes the stream, so the whole body is written before the response is asked
            // for.
            connection.outputStream.use { it.write(json.toByteArray()) }
            // Reading responseCode sends the request and waits; any status but 200 fails the
            // calling test.
            assertEquals(200, connection.responseCode)
        }
    }

    /** The signed-in user outlives a test in the process's DataStore: each test starts signed out. */
    @Before fun signedOut() = runBlocking { DataStoreManager(RuntimeEnvironment.getApplication()).saveUserName(null) }

    /** Registers a fresh account through the app, logs in with it and returns the driver on the home screen. */
    private fun loggedIn(email: String, password: String): AppDriver {
        val driver = AppDriver().start(4000)
        driver.tap("rightOption").tap("Iniciar sesión").tap("btnRegistrar")
        driver.type("txtUser", email).type("txtPass", password).type("txtRepeatPass", password).tap("btnRegistrar").waitFor(1500)
        driver.tap("btnNextAction")
        driver.type("txtUser", email).type("txtPass", password).tap("btnAcceder").waitFor(2000)
        assertTrue(driver.screen(), driver.activity is MainActivity)
        return driver
    }

    @Test
    fun changesThePasswordAndLogsInWithTheNewOne() {
        val email = "cambio${System.nanoTime()}@example.com"
        val driver = loggedIn(email, "Clave2026")
        driver.tap("rightOption").tap("Cambiar contraseña")
        assertTrue(driver.screen(), driver.activity is PersonalAreaActivity)
        // The mismatched repeat is caught on the form before any request, so no wait is needed.
        driver.type("txtActualPass", "Clave2026").type("txtNewPass", "Otra2026x").type("txtRepeatPass", "Otra2026y").tap("btnChangePassword")
        assertTrue(driver.screen(), driver.texts().contains("Las contraseñas no coinciden"))
        driver.type("txtRepeatPass", "Otra2026x").tap("btnChangePassword").waitFor(1500)
        assertTrue(driver.screen(), driver.texts().contains("Contraseña cambiada"))
        driver.tap("Aceptar").waitFor(1000)
        // Accepting closes the personal area; back then returns to home before logging out.
        assertTrue(driver.screen(), driver.activity !is PersonalAreaActivity)
        driver.back()

        driver.tap("leftOption").tap("Cerrar sesión").waitFor(1000)
        // Once logged out, the left toolbar option opens the login screen directly, and the new
        // password logs in.
        driver.tap("leftOption").type("txtUser", email).type("txtPass", "Otra2026x").tap("btnAcceder").waitFor(2000)
        assertTrue(driver.screen(), driver.activity is MainActivity)
    }

    @Test
    fun deletesTheAccountSoItCanNoLongerLogIn() {
        val email = "borrar${System.nanoTime()}@example.com"
        val driver = loggedIn(email, "Clave2026")
        driver.tap("rightOption").tap("Eliminar cuenta")
        assertTrue(driver.screen(), driver.activity is PersonalAreaActivity)
        // The confirm button is pressed only after the checkbox is ticked.
        driver.tap("cbConfirmar").tap("btnConfirmar").waitFor(1500)
        driver.tap("Aceptar").waitFor(1000)
        assertTrue(driver.screen(), driver.activity !is PersonalAreaActivity)

        driver.tap("Iniciar sesión")
        driver.type("txtUser", email).type("txtPass", "Clave2026").tap("btnAcceder").waitFor(1500)
        // Staying on LoginActivity with a dialog showing means the deleted account's login was
        // refused.
        assertTrue(driver.screen(), driver.activity is LoginActivity)
        assertTrue(driver.screen(), ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun anExpiredSessionSendsToLogIn() {
        val email = "caduca${System.nanoTime()}@example.com"
        val driver = loggedIn(email, "Clave2026")
        // the password is reset elsewhere (on the server, with the mailed code): the server ends the app's session
        resetPasswordElsewhere(email, "Otra2026z")
        // The password change is the app's first request after the reset, so it carries the
        // session the server has ended.
        driver.tap("rightOption").tap("Cambiar contraseña")
        driver.type("txtActualPass", "Clave2026").type("txtNewPass", "Otra2026x").type("txtRepeatPass", "Otra2026x").tap("btnChangePassword").waitFor(1500)
        // The session-expired message comes before any check of the current password, so the old
        // one typed here is never judged.
        assertTrue(driver.screen(), driver.texts().contains("Sesión caducada"))
        driver.tap("Identificarse").waitFor(1000)
        assertTrue(driver.screen(), driver.activity is LoginActivity)
    }
}
