/*
 * Callable run inside a database transaction; it maps each ticket to an entity and writes it with
 * createOrUpdate, so a ticket already stored is updated rather than inserted twice.
 */
package zalvoto

import android.app.Application
import app.data.model.Ticket
import app.database.EmtDatabaseHelper
import app.mapper.TicketMapper
import com.j256.ormlite.android.apptools.OpenHelperManager
import java.util.concurrent.Callable

class TicketsSaveTask(private var application: Application, private var tickets: MutableList<Ticket>?) : Callable<Boolean> {

    override fun call(): Boolean {
        return try {
            val helper = OpenHelperManager.getHelper(application, EmtDatabaseHelper::class.java)
            // With no helper it returns false without writing; a null ticket list writes nothing
            // and returns true.
            if (helper != null) {
                try {
                val ticketEntityDao = helper.getTicketEntityDao()
                tickets?.forEach { ticketEntityDao?.createOrUpdate(TicketMapper.toEntity(it)) }
                true
                } finally {
                    // This release is paired with the getHelper call above and runs even when a
                    // write throws.
                    OpenHelperManager.releaseHelper()
                }
            } else {
                false
            }
        } catch (e: Exception) {
            // Rethrown, so that the caller's transaction rolls back the tickets saved before.
            throw e
        }
    }

}
