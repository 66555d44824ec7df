/*
 * Registers a fresh address from the login screen, first tripping the form's two local checks:
 * passwords that differ, then a password too weak to pass. A valid pair pre-registers the account,
 * shown by btnNextAction, which then leads back to the login screen.
 */
package es.beldevo.emt.user

import es.beldevo.emt.AppDriver
import kotlinx.coroutines.runBlocking
import repository.DataStoreManager
import es.beldevo.emt.user.login.ui.views.LoginActivity
import es.beldevo.emt.user.register.ui.views.RegisterActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Register from the login screen: the form's checks, the pre-registration of a fresh e-mail, the confirmation. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    /** The signed-in user outlives a test in the process's DataStore: each test starts signed out. */
    @Before fun signedOut() = runBlocking { DataStoreManager(RuntimeEnvironment.getApplication()).saveUserName(null) }

    @Test
    fun preRegistersAFreshEmailAfterTheFormsChecks() {
        val email = "nuevo${System.nanoTime()}@example.com"
        val driver = AppDriver().start(4000)
        driver.tap("rightOption").tap("Iniciar sesión").tap("btnRegistrar")
        assertTrue(driver.screen(), driver.activity is RegisterActivity)

        // Both passwords pass the strength rule, so the only error shown is the mismatch.
        driver.type("txtUser", email).type("txtPass", "Clave2026").type("txtRepeatPass", "Clave2027").tap("btnRegistrar")
        assertTrue(driver.screen(), driver.texts().contains("Las contraseñas no coinciden"))
        // "clave" matches itself but is five lowercase letters with no capital or digit, so it
        // fails the strength rule.
        driver.type("txtPass", "clave").type("txtRepeatPass", "clave").tap("btnRegistrar")
        assertTrue(driver.screen(), driver.texts().contains("Mínimo 8 caracteres con mayúscula, minúscula y número"))

        // Only this submit reaches the server, hence the wait.
        driver.type("txtPass", "Clave2026").type("txtRepeatPass", "Clave2026").tap("btnRegistrar").waitFor(1500)
        assertTrue(driver.screen(), driver.find("btnNextAction") != null)
        driver.tap("btnNextAction")
        assertTrue(driver.screen(), driver.activity is LoginActivity)
    }
}
