package es.beldevo.emt.tickets

import app.core.PreferencesStore
import es.beldevo.emt.AppDriver
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import repository.DataStoreManager

/** Steps the ticket tests share. */
class TicketsSteps {

    companion object {
        fun anasTickets(): AppDriver = ticketsOf("ana@example.com", "Secreta1")

        /**
         * From the start as a new user finds it: signed out, expired tickets shown (both outlive a test, in the
         * process's DataStore and PreferencesStore), log in through the toolbar's login (home, opened again,
         * downloads the user's tickets in the background), then open "Billetes QR" from the menu.
         */
        fun ticketsOf(user: String, password: String): AppDriver {
            runBlocking { DataStoreManager(RuntimeEnvironment.getApplication()).saveUserName(null) }
            PreferencesStore.getInstance(RuntimeEnvironment.getApplication()).setTicketQrShowExpired(true)
            return logIn(AppDriver().start(4000).tap("leftOption"), user, password)
        }

        /** Fills the login screen shown and opens "Billetes QR" from home's menu. */
        fun logIn(driver: AppDriver, user: String, password: String): AppDriver =
            driver.type("txtUser", user).type("txtPass", password).tap("btnAcceder").waitFor(5000)
                .tap("rightOption").tap("Billetes QR").waitFor(3000)
    }
}
