/*
 * Fetches the owner's own and received tickets from the remote repository and stores them together
 * in one database transaction through TicketsSaveTask. The result is the task's Boolean, or null
 * when a step throws or no helper or connection source is available.
 */
package zalvoto

import android.app.Application
import app.data.model.Ticket
import app.database.EmtDatabaseHelper
import app.tickets.storage.RemoteRepository
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.j256.ormlite.misc.TransactionManager
import es.beldevo.emt.EmtApp

class DownloadZalvoTo(private var application: Application, private var owner: String) {

    suspend fun invoke(): Boolean? {
        var shouldDownload: Boolean? = null
        try {
            var tickets: MutableList<Ticket>? = null
            // Own tickets are marked refundable, received ones are not
            (application as? EmtApp)?.getOrInitDataService()?.findOwnTicketNumbers(owner)?.let {
                RemoteRepository(application).getTickets(it)?.apply { forEach { it.refundable = true } }?.let {
                    // The list is created only when a lookup returns tickets; if neither does,
                    // tickets stays null and the save task writes nothing.
                    if (tickets == null) tickets = mutableListOf()
                    tickets?.addAll(it)
                }
            }
            (application as? EmtApp)?.getOrInitDataService()?.findReceivedTicketNumbers(owner)?.let {
                RemoteRepository(application).getSharedTickets(it)?.apply { forEach { it.refundable = false } }?.let {
                    if (tickets == null) tickets = mutableListOf()
                    tickets?.addAll(it)
                }
            }
            val helper = OpenHelperManager.getHelper(application, EmtDatabaseHelper::class.java)
            try {
                shouldDownload = helper?.connectionSource?.let { connectionSource ->
                    TransactionManager.callInTransaction(connectionSource, TicketsSaveTask(application, tickets))
                }
            } finally {
                // The helper is released only when it was acquired, balancing the getHelper call
                // above.
                if (helper != null) OpenHelperManager.releaseHelper()
            }
        } catch (ignore: Exception) { }
        return shouldDownload
    }

}
