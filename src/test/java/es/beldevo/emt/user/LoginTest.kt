/*
 * Walks the whole login flow on one driver. It tries an empty form, a malformed address, and a
 * wrong password, which is shown as a dialog over the login screen. The right password then lands
 * on MainActivity. The menus prove the session state: the right one offers "Eliminar cuenta" while
 * signed in and "Iniciar sesión" after logout, and the left one shows the signed-in address.
 */
package es.beldevo.emt.user

import android.app.Dialog
import es.beldevo.emt.AppDriver
import kotlinx.coroutines.runBlocking
import repository.DataStoreManager
import es.beldevo.emt.activities.MainActivity
import es.beldevo.emt.user.login.ui.views.LoginActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Log in from the home menu (the form's checks, a wrong password, then the right one), and log out from the toolbar. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    /** The signed-in user outlives a test in the process's DataStore: each test starts signed out. */
    @Before fun signedOut() = runBlocking { DataStoreManager(RuntimeEnvironment.getApplication()).saveUserName(null) }

    @Test
    fun logsInAfterTheFormsChecksAndAWrongPasswordThenLogsOut() {
        val driver = AppDriver().start(4000)
        driver.tap("rightOption").tap("Iniciar sesión")
        assertTrue(driver.screen(), driver.activity is LoginActivity)

        // The empty form is checked locally, before any request, so no wait is needed.
        driver.tap("btnAcceder")
        assertTrue(driver.screen(), driver.texts().contains("Campo obligatorio"))
        driver.type("txtUser", "ana@example").type("txtPass", "Secreta1").tap("btnAcceder")
        assertTrue(driver.screen(), driver.texts().contains("Correo electrónico no válido"))

        // Only this step reaches the server, hence the wait before looking for the dialog.
        driver.type("txtUser", "ana@example.com").type("txtPass", "Secreta9").tap("btnAcceder").waitFor(1500)
        assertTrue(driver.screen(), driver.activity is LoginActivity)
        assertTrue(driver.screen(), ShadowDialog.getLatestDialog()?.isShowing == true)
        assertTrue(driver.screen(), driver.texts().contains("La contraseña no es correcta."))
        // The dialog is dismissed so the next typing and taps reach the form beneath it.
        ShadowDialog.getLatestDialog().dismiss()

        driver.type("txtPass", "Secreta1").tap("btnAcceder").waitFor(2000)
        assertTrue(driver.screen(), driver.activity is MainActivity)
        driver.tap("rightOption")
        assertTrue(driver.screen(), driver.find("Eliminar cuenta") != null)
        driver.back()

        // While signed in, the left toolbar option opens the account panel that shows the address
        // and "Cerrar sesión".
        driver.tap("leftOption")
        assertTrue(driver.screen(), driver.texts().any { it.contains("ana@example.com") })
        driver.tap("Cerrar sesión").waitFor(1000)
        driver.tap("rightOption")
        assertTrue(driver.screen(), driver.find("Iniciar sesión") != null)
    }
}
