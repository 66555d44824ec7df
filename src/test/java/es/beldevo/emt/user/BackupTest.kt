/*
 * Drives the backup round trip through the UI on a freshly registered account. Favourites are
 * added through the data service. The home screen sends a backup once the stored last-backup
 * timestamp is more than a day old. The local favourites are then wiped, and the next login offers
 * to import the backup. The second test posts an unreadable backup directly through
 * BackupRepository and checks that the failed import leaves the local favourites as they were.
 * Each test begins signed out through the @Before hook, because the DataStore keeps the user name
 * across tests in one process.
 */
package es.beldevo.emt.user

import app.backup.BackupRepository
import androidx.lifecycle.ViewModelProvider
import app.core.PreferencesStore
import app.zalvoto.DownloadZalvoToViewModel
import app.database.EmtDatabaseHelper
import com.j256.ormlite.android.apptools.OpenHelperManager
import es.beldevo.emt.AppDriver
import kotlinx.coroutines.runBlocking
import repository.DataStoreManager
import es.beldevo.emt.EmtApp
import es.beldevo.emt.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The backup: sent from home when logged in with backup on and due, imported at the next login. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    /** The signed-in user outlives a test in the process's DataStore: each test starts signed out. */
    @Before fun signedOut() = runBlocking { DataStoreManager(RuntimeEnvironment.getApplication()).saveUserName(null) }

    /**
     * Opens the login screen from home's right menu and submits the credentials; the wait gives
     * the login request and the next screen time to settle.
     */
    private fun login(driver: AppDriver, email: String, password: String) {
        driver.tap("rightOption").tap("Iniciar sesión")
        driver.type("txtUser", email).type("txtPass", password).tap("btnAcceder").waitFor(2000)
    }

    /** A new user, registered and logged in from the home. */
    private fun register(driver: AppDriver, email: String) {
        driver.tap("rightOption").tap("Iniciar sesión").tap("btnRegistrar")
        driver.type("txtUser", email).type("txtPass", "Clave2026").type("txtRepeatPass", "Clave2026").tap("btnRegistrar").waitFor(1500)
        // After pre-registration, btnNextAction leads to the login screen, where the same
        // credentials log the new account in.
        driver.tap("btnNextAction")
        driver.type("txtUser", email).type("txtPass", "Clave2026").tap("btnAcceder").waitFor(2000)
        assertTrue(driver.screen(), driver.activity is MainActivity)
    }

    @Test
    fun sendsTheBackupAndImportsItAtTheNextLogin() {
        // nanoTime in the address gives each run a new account, so registration never meets one
        // left by an earlier run.
        val email = "copia${System.nanoTime()}@example.com"
        val driver = AppDriver().start(4000)
        register(driver, email)

        val repository = EmtApp.dataService!!
        repository.addFavoritaWithNombre(101, "Casa")
        repository.addFavorita(101, 1)
        val saved = repository.findFavoritas().map { it.id }
        // The assertion fixes the ids each call stores: the named stop as "101/" and the stop with
        // 1 as "101/1".
        assertEquals(listOf("101/", "101/1"), saved)
        // the last backup is a day old: the home screen sends a new one
        PreferencesStore.getInstance(RuntimeEnvironment.getApplication()).setTimestampOne(System.currentTimeMillis() - 25 * 3600 * 1000L)
        // Opening the menu and going back shows home again. The 25-hour-old timestamp set above is
        // then more than a day old, so the backup is sent. The wait lets the upload finish before
        // logging out.
        driver.tap("rightOption").back().waitFor(2000)

        driver.tap("leftOption").tap("Cerrar sesión").waitFor(1500)
        // The favourites are deleted straight through the ORMLite DAO rather than the data
        // service, so the server's backup is the only copy left.
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), EmtDatabaseHelper::class.java).getFavoritaDao()!!.deleteBuilder().delete()
        assertTrue(repository.findFavoritas().isEmpty())

        login(driver, email, "Clave2026")
        assertTrue(driver.screen(), driver.texts().any { it.contains("copia de seguridad") })
        driver.tap("Importar").waitFor(1500)
        assertTrue(driver.screen(), driver.texts().contains("Copia de seguridad restaurada con éxito"))
        driver.tap("Continuar").waitFor(1500)
        assertTrue(driver.screen(), driver.activity is MainActivity)
        // Lists compare in order, so the restored ids must match both the saved ids and their
        // order.
        assertEquals(saved, repository.findFavoritas().map { it.id })
    }

    @Test
    fun aBackupThatFailsToRestoreLeavesTheFavouritesAsTheyWere() {
        val email = "copia${System.nanoTime()}@example.com"
        val driver = AppDriver().start(4000)
        register(driver, email)
        // a backup whose journey date the app can't read, sent in the session of the app's view
        // models (their application can be an earlier test's)
        val viewModels = ViewModelProvider(driver.activity as MainActivity)[DownloadZalvoToViewModel::class.java]
        runBlocking { BackupRepository(viewModels.getApplication()).sendBackup(
            """{"favoritas": [], "trayectos": [{"alias": "Trabajo", "idLinea": 1, "sentido": 1, "fechaUltimoUso": "ayer"}]}""") }
        // Logging out before adding the favourite means that at import time the local list holds
        // only "101/".
        driver.tap("leftOption").tap("Cerrar sesión").waitFor(1500)
        val repository = EmtApp.dataService!!
        repository.addFavoritaWithNombre(101, "Casa")
        val favourites = repository.findFavoritas().map { it.id }

        login(driver, email, "Clave2026")
        driver.tap("Importar").waitFor(1500)
        assertTrue(driver.screen(), driver.texts().any { it.startsWith("No se ha podido") })
        // The failed import must neither wipe nor replace the local favourites.
        assertEquals(favourites, repository.findFavoritas().map { it.id })
    }
}
