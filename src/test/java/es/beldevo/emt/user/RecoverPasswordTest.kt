/*
 * Runs password recovery end to end through the app. A fresh account is registered, and from the
 * login screen the recovery form sends its e-mail. The code is read from StubServer's last mail to
 * that address, then submitted with a new password. Logging in with the new password proves the
 * change took effect on the server.
 */
package es.beldevo.emt.user

import es.beldevo.emt.AppDriver
import kotlinx.coroutines.runBlocking
import repository.DataStoreManager
import es.beldevo.emt.activities.MainActivity
import es.beldevo.emt.user.login.ui.views.LoginActivity
import es.beldevo.emt.user.password.ui.views.RecoveryPasswordActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer

/** Recover the password of a fresh account: e-mail, the mailed code and a new password, then log in with it. */
@RunWith(RobolectricTestRunner::class)
class RecoverPasswordTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    /** The signed-in user outlives a test in the process's DataStore: each test starts signed out. */
    @Before fun signedOut() = runBlocking { DataStoreManager(RuntimeEnvironment.getApplication()).saveUserName(null) }

    @Test
    fun recoversWithTheMailedCodeAndLogsInWithTheNewPassword() {
        // nanoTime gives a new address each run, so registration never meets an existing account.
        val email = "olvido${System.nanoTime()}@example.com"
        val driver = AppDriver().start(4000)
        driver.tap("rightOption").tap("Iniciar sesión").tap("btnRegistrar")
        driver.type("txtUser", email).type("txtPass", "Clave2026").type("txtRepeatPass", "Clave2026").tap("btnRegistrar").waitFor(1500)
        // After pre-registration, btnNextAction leads to the login screen, which holds
        // btnRecuperar.
        driver.tap("btnNextAction")

        driver.tap("btnRecuperar")
        assertTrue(driver.screen(), driver.activity is RecoveryPasswordActivity)
        driver.type("txtEmail", email).tap("btnEnviar").waitFor(1500)
        val mail = StubServer.lastMailTo(email)
        assertNotNull(mail)
        // The wait after btnEnviar gives the server time to send the mail; the first six-digit run
        // in it is the code, and a mail without one fails here.
        val code = Regex("\\d{6}").find(mail!!)!!.value
        driver.tap("btnNextAction")

        driver.type("txtCode", code).type("txtNewPass", "Nueva2026").type("txtRepeatPass", "Nueva2026").tap("btnChangePassword").waitFor(1500)
        // After the change, btnNextAction returns to the login screen.
        driver.tap("btnNextAction")
        assertTrue(driver.screen(), driver.activity is LoginActivity)

        driver.type("txtUser", email).type("txtPass", "Nueva2026").tap("btnAcceder").waitFor(2000)
        assertTrue(driver.screen(), driver.activity is MainActivity)
    }
}
