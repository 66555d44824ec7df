package es.beldevo.emt.tickets

import es.beldevo.emt.AppDriver

/** Steps the ticket tests share. */
class TicketsSteps {

    companion object {
        /**
         * From the start: log in as ana through the toolbar's login, then start the app again (logged in
         * and due, home's background download stores her tickets) and open "Billetes QR" from the menu.
         */
        fun anasTickets(): AppDriver {
            val home = AppDriver().start(4000).tap("leftOption")
            // the session may last from an earlier test of the run: then the button offers to log out
            if (home.find("txtUser") == null) home.back()
            else home.type("txtUser", "ana@example.com").type("txtPass", "Secreta1").tap("btnAcceder").waitFor(4000)
            return AppDriver().start(5000).tap("rightOption").tap("Billetes QR").waitFor(3000)
        }
    }
}
