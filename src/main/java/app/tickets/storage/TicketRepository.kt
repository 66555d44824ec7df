/*
 * Stores tickets in a local database through an ORMLite DAO and converts between entities and the
 * Ticket model with TicketMapper. Every public method logs any failure and rethrows it as an
 * ErrorCodeException. The listing methods share one query that filters by owner and expiry and
 * takes a sort order fixed by each method. The alias, recipient and trips setters share one
 * single-column update keyed by ticket number.
 */
package app.tickets.storage

import android.app.Application
import app.core.AppLog
import app.dao.PojoDao
import app.data.model.Ticket
import app.database.EmtDatabaseHelper
import app.error.ErrorCodeException
import app.mapper.TicketMapper
import com.j256.ormlite.android.apptools.OpenHelperManager
import es.beldevo.emt.zalvoto.model.entities.TicketEntity
import java.sql.SQLException
import java.util.Date

class TicketRepository @Throws(SQLException::class) constructor(application: Application) {

    /**
     * Fetched once when the repository is built. When it is null, each DAO call below is skipped
     * through ?., so queries yield null and writes do nothing.
     */
    private var dao: PojoDao<TicketEntity, Long>? =
        OpenHelperManager.getHelper(application, EmtDatabaseHelper::class.java).getTicketEntityDao()

    @Throws(ErrorCodeException::class)
    private fun queryTickets(includeExpired: Boolean, owner: String?, sorts: List<Pair<String, Boolean>>?): List<TicketEntity>? {
        try {
            return dao?.let { ticketDao ->
                val builder = ticketDao.queryBuilder()
                val where = builder.where()
                // With an owner, rows match when that owner owns them, when they were sent to that
                // owner, or when they have no owner; without one, only ownerless rows match.
                owner?.let { where.eq("owner", it).or().eq("recipient", it).or().isNull("owner") } ?: where.isNull("owner")
                // Unexpired means expirationDate is strictly after the current time when the query
                // runs.
                if (!includeExpired) {
                    where.and().gt("expirationDate", Date())
                }
                if (sorts != null) {
                    for (sort in sorts) {
                        builder.orderBy(sort.first, sort.second)
                    }
                }
                builder.query()
            }
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getTickets", e)
            // Exceptions that already carry a code pass through unchanged, so an
            // ErrorCodeException keeps its original code.
            throw toTicketException(e)
        }
    }

    // Database errors map to code 4000, anything else to 1000
    private fun toTicketException(e: Exception) = if (e is ErrorCodeException) e else if (e is SQLException) ErrorCodeException(
        4000,
        e.message ?: ""
    ) else ErrorCodeException(1000, e.message ?: "")

    @Throws(ErrorCodeException::class)
    fun deleteTicket(id: Long) {
        try {
            dao?.deleteById(id)
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "deleteTicket", e)
            throw toTicketException(e)
        }
    }

    @Throws(ErrorCodeException::class)
    fun getTicket(ticketNumber: Long) = try {
        // Returns the first row whose ticketNumber matches, mapped to the model, or null when none
        // is found.
        dao?.let { it.queryBuilder().where().eq("ticketNumber", ticketNumber).queryForFirst() }?.let { TicketMapper.toModel(it) }
    } catch (e: Exception) {
        AppLog.logErrorWithException(TAG, "getTicket", e)
        throw toTicketException(e)
    }

    @Throws(ErrorCodeException::class)
    fun getTickets(includeExpired: Boolean, owner: String?): List<Ticket> {
        return try {
            TicketMapper.toModelList(queryTickets(includeExpired, owner, null))
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "getTickets", e)
            throw toTicketException(e)
        }
    }

    @Throws(ErrorCodeException::class)
    fun getTicketsByEmissionDate(includeExpired: Boolean, owner: String?) = try {
        // Descending emission date, so the newest ticket comes first.
        TicketMapper.toModelList(queryTickets(includeExpired, owner, listOf(Pair("emissionDate", false))))
    } catch (e: Exception) {
        AppLog.logErrorWithException(TAG, "getTicketsByEmissionDate", e)
        throw toTicketException(e)
    }

    @Throws(ErrorCodeException::class)
    fun getTicketsByExpirationDate(includeExpired: Boolean, owner: String?) = try {
        // Ascending expiration date, so the ticket that expires soonest comes first.
        TicketMapper.toModelList(queryTickets(includeExpired, owner, listOf(Pair("expirationDate", true))))
    } catch (e: Exception) {
        AppLog.logErrorWithException(TAG, "getTicketsByExpirationDate", e)
        throw toTicketException(e)
    }

    @Throws(ErrorCodeException::class)
    fun getTicketsByTrips(includeExpired: Boolean, owner: String?) = try {
        // Most trips first; tickets with equal trips are ordered by soonest expiration.
        TicketMapper.toModelList(queryTickets(includeExpired, owner, listOf(Pair("trips", false), Pair("expirationDate", true))))
    } catch (e: Exception) {
        AppLog.logErrorWithException(TAG, "getTicketsByTrips", e)
        throw toTicketException(e)
    }

    @Throws(ErrorCodeException::class)
    fun insertTicket(ticket: Ticket) {
        try {
            // createOrUpdate overwrites a stored row with the same id, unlike saveTicket, which
            // leaves an existing row untouched.
            dao?.createOrUpdate(TicketMapper.toEntity(ticket))
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "insertTicket", e)
            throw toTicketException(e)
        }
    }

    @Throws(ErrorCodeException::class)
    fun saveTicket(ticket: Ticket) {
        try {
            // createIfAbsent inserts only when no row with this id exists yet.
            dao?.createIfAbsent(TicketMapper.toEntity(ticket))
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "insertTicket", e)
            throw toTicketException(e)
        }
    }

    @Throws(ErrorCodeException::class)
    private fun updateTicketColumn(ticket: Ticket, column: String, value: Any?) {
        try {
            dao?.updateBuilder()?.apply {
                // Strings are bound as SelectArg parameters instead of being written into the SQL
                // text; other values are passed as given.
                updateColumnValue(column, if (value is String) com.j256.ormlite.stmt.SelectArg(value) else value)
                where().eq("ticketNumber", ticket.id)
                // Updates every row whose ticketNumber equals ticket.id; matching no rows is not
                // treated as an error.
                update()
            }
        } catch (e: Exception) {
            AppLog.logErrorWithException(TAG, "updateTicket", e)
            throw toTicketException(e)
        }
    }

    @Throws(ErrorCodeException::class)
    fun setTicketAlias(ticket: Ticket) {
        updateTicketColumn(ticket, "ticketAlias", ticket.barcode)
    }

    @Throws(ErrorCodeException::class)
    fun setRecipient(ticket: Ticket) {
        updateTicketColumn(ticket, "recipient", ticket.notes)
    }

    @Throws(ErrorCodeException::class)
    fun setTrips(ticket: Ticket) {
        updateTicketColumn(ticket, "trips", ticket.status)
    }

    companion object {
        private val TAG = TicketRepository::class.java.simpleName
    }
}
