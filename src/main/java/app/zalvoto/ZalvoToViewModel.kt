/*
 * Runs the ticket wallet screens: it lists stored tickets in one of three orders, syncs trips and
 * expiry with the server, shares, renames and deletes tickets, and runs a two-step purchase. Each
 * public method launches a coroutine on Dispatchers.IO and reports through the MutableLiveData
 * fields, with a separate Int error field for each flow. A purchase must go in order:
 * loadAvailables fills availables, startShopping picks the matching offer, authenticates and posts
 * a Preemission to purchase, then endShopping reads the stored session, transactionId,
 * selectedAvailability and purchase value to request the emission and save the ticket. The filter
 * field keeps the last chosen list order so that later reloads reuse it.
 */
package app.zalvoto

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.core.AnalyticsTracker
import app.core.AppLog
import app.core.PreferencesStore
import app.database.TransitRepository
import app.data.model.AgentCredentials
import app.data.model.Emission
import app.data.model.PaymentQR
import app.data.model.Preemission
import app.data.model.Ticket
import app.data.model.TicketDetail
import app.data.model.OperationResult
import app.error.ErrorCodeException
import app.tickets.storage.RemoteRepository
import app.tickets.storage.TicketRepository
import app.ui.hasNoNulls
import es.beldevo.emt.EmtApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import repository.DataStoreManager
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.Date
import viewmodel.MainThreadViewModel
import viewmodel.StateHolder

@Suppress("DEPRECATION")
class ZalvoToViewModel(application: Application) : MainThreadViewModel(application) {
    /**
     * Read once at construction and passed to every list query, so a change to the
     * isTicketQrShowExpired preference only takes effect in a new instance of this ViewModel.
     */
    private val legacyMode: Boolean = PreferencesStore.getInstance(getApplication()).isTicketQrShowExpired
    private val walletSession: DataStoreManager = DataStoreManager(getApplication())
    private val ticketStore: TicketRepository = TicketRepository(getApplication())
    private val ticketService: RemoteRepository = RemoteRepository(getApplication())
    /**
     * Holds one of the three keys that queryTickets understands. The loadTicketsBy methods set it,
     * and deleteTicket, reloadTickets and updateAlias reuse it.
     */
    private var filter: String = "expirationDate"
    /**
     * These three fields are cleared and then filled by startShopping and read by endShopping.
     * Each stays null until startShopping reaches the step that sets it.
     */
    private var session: AgentCredentials? = null
    private var transactionId: String? = null
    private var selectedAvailability: TicketDetail? = null
    /**
     * Maps a filter key to the matching repository query and blocks while it runs, so it is only
     * called from IO coroutines. An unknown key gives an empty list rather than an error.
     */
    private fun queryTickets(type: String, username: String?): List<Ticket> = when (type) {
        "expirationDate" -> ticketStore.getTicketsByExpirationDate(legacyMode, username)
        "emissionDate" -> ticketStore.getTicketsByEmissionDate(legacyMode, username)
        "trips" -> ticketStore.getTicketsByTrips(legacyMode, username)
        else -> emptyList()
    }

    /**
     * An ErrorCodeException posts its own code. Any other exception posts 1000. Both are logged.
     */
    private fun postError(data: MutableLiveData<Int>, e: Exception) {
        if (e is ErrorCodeException) {
            setValueSafely(data, e.code);
        } else {
            setValueSafely(data, 1000);
        }
        AppLog.logException(TAG, e);
    }

    /**
     * Posts null, so an observer that attaches later does not receive the earlier error code
     * again.
     */
    private fun clearLiveData(data: MutableLiveData<Int>) {
        setValueSafely(data, null);
    }

    val availables = MutableLiveData<List<TicketDetail>>()
    val availablesError = MutableLiveData<Int>()
    val payments = MutableLiveData<List<PaymentQR>?>()
    val ticket = MutableLiveData<Ticket>()
    val purchase = MutableLiveData<Preemission?>()
    val payment = MutableLiveData<Emission?>()
    val paymentError = MutableLiveData<Int>()
    val purchaseError = MutableLiveData<Int>()
    val paymentsError = MutableLiveData<Int>()
    val ticketsError = MutableLiveData<Int>()
    val ticketError = MutableLiveData<Int>()
    val emissionDates = MutableLiveData<Date?>()
    val expirationDates = MutableLiveData<Date?>()
    val shareResult = MutableLiveData<StateHolder<Void>>()
    /**
     * Uses its own DataStoreManager instance rather than walletSession, and turns the
     * userIdentified flow into LiveData.
     */
    val connected = DataStoreManager(application).userIdentified.asLiveData()
    val loadingAvailables = MutableLiveData<Boolean>()
    val loadingPurchase = MutableLiveData<Boolean>()
    val tickets = MutableLiveData<List<Ticket>?>()

    /**
     * Second purchase step. It stamps shoppingStartTime as soon as it is called. Every failure is
     * reported twice: to paymentError and to the server through updateTransaction with
     * emtTransactionId.
     */
    fun endShopping(autorizationBank: String, emtTransactionId: String) {
        shoppingStartTime = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val agentCode: String? = session?.agentCode
                val passes: Int? = selectedAvailability?.passes
                val quantity: Int? = selectedAvailability?.quantity
                val requestId: Long? = purchase.value?.ticketNumber
                val titleName: String? = purchase.value?.titleName
                val price: Double? = purchase.value?.price
                // If any of these seven values is missing, for example because startShopping never
                // got a preemission, the server is told 1000 and paymentError is left untouched.
                val transactionInfo = listOf(agentCode, transactionId, passes, titleName, quantity, requestId, price);
                if (!transactionInfo.hasNoNulls()) {
                    ticketService.updateTransaction(emtTransactionId, 1000, "Parámetros insuficientes para la emisión");
                    return@launch;
                }
                // The emission instant is local time cut to whole seconds, in ISO-8601 text. A
                // null response ends the flow with nothing posted and nothing reported.
                val response = ticketService.getEmission(
                    agentCode!!, transactionId!!, autorizationBank, 0, LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString(), true, requestId!!, passes!!, quantity!!
                ) ?: return@launch;
                // Success requires both an empty or null processError and codError 0. Otherwise
                // the server's own code is posted and sent back with its message.
                if (response.processError.isNullOrEmpty() && response.codError == 0) {
                    val params = listOf(response.emissionToken, response.emissionInstant, response.expirationDate);
                    if (!params.hasNoNulls()) {
                        setValueSafely(paymentError, 1000);
                        ticketService.updateTransaction(emtTransactionId, 1000, "Parámetros insuficientes para la inserción");
                        return@launch;
                    }
                    val sessionUser = walletSession.userName.firstOrNull();
                    // The ticket combines the preemission's title and price with the emission
                    // token, instant and expiry, and the user may be null. It is saved before
                    // payment is posted, so observers of payment can already find it in the store.
                    val ticket = Ticket(requestId, passes, titleName!!, null, response.emissionToken!!, response.emissionInstant!!, response.expirationDate!!, quantity, price!!, true, sessionUser, null);
                    ticketStore.saveTicket(ticket);
                    setValueSafely(payment, response);
                    AnalyticsTracker.getInstance().trackTicket(getApplication(), AnalyticsTracker.TicketEvent.NEW_TICKET);
                } else {
                    setValueSafely(paymentError, response.codError);
                    ticketService.updateTransaction(emtTransactionId, response.codError, response.processError);
                }
            } catch (e: ErrorCodeException) {
                postError(paymentError, e);
                // Wrapped separately so that a failure while reporting the error cannot escape the
                // coroutine after paymentError is already posted.
                try {
                    ticketService.updateTransaction(emtTransactionId, e.code, e.message);
                } catch (ignored: Exception) {
                }
            } catch (e: Exception) {
                postError(paymentError, e);
                try {
                    ticketService.updateTransaction(emtTransactionId, 1000, e.message);
                } catch (ignored: Exception) {
                }
            }
        }
    }

    fun clearAvailablesError() {
        clearLiveData(availablesError);
    }

    fun clearPaymentError() {
        clearLiveData(paymentError);
    }

    fun clearPaymentsError() {
        clearLiveData(paymentsError);
    }

    fun clearShareResult() {
        setValueSafely(shareResult, null);
    }

    fun clearPurchaseError() {
        clearLiveData(purchaseError);
    }

    fun clearTicket() {
        setValueSafely(ticket, null);
    }

    fun clearTicketError() {
        clearLiveData(ticketError);
    }

    fun clearTicketsError() {
        clearLiveData(ticketsError);
    }

    fun deleteTicket(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val username = walletSession.userName.firstOrNull();
            try {
                val ticket = ticketStore.getTicket(id);
                // Only expired tickets are removed; shared ones are also deleted remotely
                if (ticket != null && ticket.expirationDate < Date()) {
                    // A ticket counts as owned when its channel equals the current username. The
                    // remote delete runs first, so if it throws, the local copy stays and
                    // ticketsError gets the code. A ticket whose channel names another user is
                    // kept. The list is re-queried whether or not anything was deleted.
                    if (username != null && ticket.channel == username) {
                        ticketService.deleteTicket(id);
                        ticketStore.deleteTicket(id)
                    } else if (ticket.channel == null) {
                        ticketStore.deleteTicket(id)
                    }
                }
                setValueSafely(tickets, queryTickets(filter, username));
            } catch (e: Exception) {
                postError(ticketsError, e);
            }
        }
    }

    /**
     * Passes the fixed key "1" and the current time to the service. The loading flag is set to
     * false before either the result or the error is posted.
     */
    fun loadAvailables() {
        viewModelScope.launch(Dispatchers.IO) {
            setValueSafely(loadingAvailables, true);
            try {
                val result = ticketService.getAvailableTickets("1", Date())
                setValueSafely(loadingAvailables, false)
                setValueSafely(availables, result)
            } catch (e: Exception) {
                setValueSafely(loadingAvailables, false);
                postError(availablesError, e);
            }
        }
    }

    fun loadPayments() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                setValueSafely(payments, ticketService.getPayments())
            } catch (e: Exception) {
                postError(paymentsError, e);
            }
        }
    }

    /**
     * Returns the Job so that callers can wait for it. A missing local ticket posts nothing. The
     * remote phase only runs when includeRemote is true and the ticket has a non-empty channel.
     * Its result is stored with setRecipient and the ticket is re-read, and remote failures leave
     * the local value posted.
     */
    fun loadTicket(id: Long, includeRemote: Boolean = false): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            try {
                val result: Ticket? = ticketStore.getTicket(id);
                if (result == null) {
                    return@launch
                }
                setValueSafely(ticket, result);
                if (!includeRemote || result.channel.isNullOrEmpty()) {
                    return@launch
                }
            } catch (e: Exception) {
                postError(ticketError, e);
                return@launch;
            }
            try {
                val sharedTicket = ticketService.getTicket(id);
                if (sharedTicket != null) {
                    ticketStore.setRecipient(sharedTicket);
                    setValueSafely(ticket, ticketStore.getTicket(id))
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * The three list loaders differ only in the key they store in filter.
     */
    fun loadTicketsByEmissionDate() {
        filter = "emissionDate";
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // filter is read inside the coroutine, so if another loader changes it before this
                // coroutine runs, the newer key is used.
                val type = filter
                val username = walletSession.userName.firstOrNull()
                setValueSafely(tickets, queryTickets(type, username))
            } catch (e: Exception) {
                postError(ticketsError, e)
            }
        }
    }

    fun loadTicketsByExpirationDate() {
        filter = "expirationDate";
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val type = filter
                val username = walletSession.userName.firstOrNull()
                setValueSafely(tickets, queryTickets(type, username))
            } catch (e: Exception) {
                postError(ticketsError, e)
            }
        }
    }

    fun loadTicketsByTrips() {
        filter = "trips";
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val type = filter
                val username = walletSession.userName.firstOrNull()
                setValueSafely(tickets, queryTickets(type, username))
            } catch (e: Exception) {
                postError(ticketsError, e)
            }
        }
    }

    // Syncs remaining trips and expiration date from the server and returns the server's response date
    private fun resolveTicketDate(ticket: Ticket, s: String): java.util.Date? {
        // Asks the server for the ticket's state, using the session string s and the ticket id.
        val tokenResponse = ticketService.getAgentToken(s, ticket.id);
        var result: java.util.Date? = null;
        // The ticket is changed only when the number, trips and expiry are all present and the
        // number equals ticket.id. Trips are written into status and saved with setTrips. The
        // response date is returned whenever those three fields are present, even when the number
        // does not match, and null otherwise.
        if (tokenResponse != null && listOf(tokenResponse.ticketNumber, tokenResponse.trips, tokenResponse.expirationDate).hasNoNulls()) {
            if (tokenResponse.ticketNumber != null && ticket.id == tokenResponse.ticketNumber!!) {
                ticket.status = tokenResponse.trips!!;
                ticket.expirationDate = tokenResponse.expirationDate!!;
                ticketStore.setTrips(ticket);
            }
            result = tokenResponse.responseDate;
        }
        return result;
    }

    /**
     * Refreshes the ticket currently held in ticket. Failed authentication posts nothing. Any
     * exception posts null to expirationDates, and on success the response date is posted and the
     * stored ticket is reposted.
     */
    fun refreshTicket() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val authResult = ticketService.getCredentials()
                if (authResult != null) {
                    val identity: OperationResult? = ticketService.authenticate(authResult.agentCode, authResult.password)
                    if (identity == null || !identity.success) {
                        return@launch
                    }
                    // The message of a successful authentication is used as the session string for
                    // the token request.
                    val session: String? = identity.message
                    if (session != null) {
                        val local = ticket.value
                        if (local != null) {
                            val responseDate: Date? = resolveTicketDate(local, session)
                            setValueSafely(expirationDates, responseDate);
                            setValueSafely(ticket, ticketStore.getTicket(local.id))
                        }
                    }
                }
            } catch (e: Exception) {
                setValueSafely(expirationDates, null);
            }
        }
    }

    /**
     * Reports a payment failure to the server. Errors from the report are dropped, so the caller
     * gets no feedback.
     */
    fun registerPaymentFailed(emtTransactionId: String, code: Int, message: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                ticketService.updateTransaction(emtTransactionId, code, message);
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Four stages run in order, each in its own try, so that one failure does not stop the rest:
     * post the local list, import tickets shared with the user, sync every ticket with the server,
     * then post the list again.
     */
    fun reloadTickets() {
        viewModelScope.launch(Dispatchers.IO) {
            val username = walletSession.userName.firstOrNull();
            try {
                setValueSafely(tickets, queryTickets(filter, username))
            } catch (ignored: Exception) {
            }
            if (username != null) {
                try {
                    // Shared tickets are only imported when the application is an EmtApp. Imported
                    // tickets are marked not refundable before they are inserted.
                    val dataService: TransitRepository? = (getApplication() as? EmtApp)?.getOrInitDataService();
                    val ticketNumbers: List<Long>? = dataService?.findReceivedTicketNumbers(username);
                    if (ticketNumbers != null) {
                        val tickets = ticketService.getSharedTickets(ticketNumbers);
                        if (tickets != null) {
                            for (ticket in tickets) {
                                ticket.refundable = false;
                                ticketStore.insertTicket(ticket)
                            }
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
            try {
                val ticketList = ticketStore.getTickets(legacyMode, username)
                if (ticketList != null && ticketList.isNotEmpty()) {
                    var result: Date? = null
                    val authResult: AgentCredentials? = ticketService.getCredentials()
                    if (authResult != null) {
                        val identity: OperationResult? = ticketService.authenticate(authResult.agentCode, authResult.password)
                        if (identity != null && identity.success) {
                            val session: String? = identity.message
                            if (session != null) {
                                // result is overwritten on each pass, so emissionDates gets the
                                // date from the last ticket only. With three tickets, if the third
                                // call returns null, null is posted even though the first two
                                // returned dates.
                                for (ticket in ticketList) {
                                    result = resolveTicketDate(ticket, session)
                                }
                            }
                        }
                    }
                    // Posted only when the list is non-empty. If credentials or authentication
                    // fail, null is posted.
                    setValueSafely(emissionDates, result)
                }
            } catch (e: Exception) {
                setValueSafely(emissionDates, null)
            }
            try {
                setValueSafely(tickets, queryTickets(filter, username))
            } catch (e: Exception) {
                postError(ticketsError, e)
            }
        }
    }

    fun shareTicket(recipientUser: String) {
        // LOADING is posted on the calling thread before the coroutine starts. The same holder
        // object is then changed and posted again as READY or ERROR.
        val holder = StateHolder<Void>(StateHolder.LoadState.LOADING)
        setValueSafely(shareResult, holder);
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // With no current ticket, this fails with code 1000 and an empty message, which
                // ends up in the holder.
                val currentTicket = ticket.value ?: throw ErrorCodeException(1000, "");
                ticketService.shareTicket(currentTicket.id, recipientUser);
                // The recipient is kept in notes. setRecipient saves it only after the remote
                // share succeeded.
                currentTicket.notes = recipientUser;
                ticketStore.setRecipient(currentTicket);
                setValueSafely(ticket, currentTicket);
                AnalyticsTracker.getInstance().trackTicket(getApplication(), AnalyticsTracker.TicketEvent.SHARE_TICKET);
                holder.viewModel = StateHolder.LoadState.READY;
                setValueSafely(shareResult, holder)
            } catch (e: Exception) {
                holder.message = e.message
                holder.viewModel = StateHolder.LoadState.ERROR
                holder.data
                // code stays null for errors that carry no code of their own.
                holder.code = if (e is ErrorCodeException) e.code else null
                setValueSafely(shareResult, holder)
            }
        }
    }

    companion object {
        @Deprecated("")
        private val TAG: String = ZalvoToViewModel::class.java.simpleName;
    }

    /**
     * Set only by endShopping. Other classes can read it but not change it.
     */
    var shoppingStartTime: Long? = null
        private set

    /**
     * First purchase step. It clears the previous purchase state, then looks for an offer whose
     * passes, quantity and price are exactly equal, using plain Double equality on price. With no
     * match, nothing is launched and selectedAvailability stays null.
     */
    fun startShopping(passes: Int, quantity: Int, price: Double) {
        session = null;
        transactionId = null;
        selectedAvailability = null;
        setValueSafely(purchase, null);
        setValueSafely(payment, null);
        val match: TicketDetail? = availables.value?.firstOrNull { it.passes == passes && it.quantity == quantity && it.price == price };
        selectedAvailability = match;
        if (match != null) {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    setValueSafely(loadingPurchase, true);
                    val authResult = ticketService.getCredentials() ?: return@launch;
                    // The credentials are stored before authentication is checked, so session can
                    // be set even when the flow stops with 30000.
                    session = authResult;
                    val identity = ticketService.authenticate(authResult.agentCode, authResult.password);
                    if (identity == null || !identity.success) {
                        setValueSafely(loadingPurchase, false);
                        setValueSafely(purchaseError, 30000);
                        return@launch;
                    }
                    // The authentication message serves as both the transactionId later read by
                    // endShopping and the session argument for the request-info call.
                    transactionId = identity.message;
                    val session = identity.message!!;
                    val now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
                    val preemission = ticketService.getRequestInfo(authResult.agentCode, authResult.branch, 1, now, match.passes, session, match.quantity);
                    if (preemission != null) {
                        // An error is any non-null processError or any non-zero codError. A null
                        // preemission posts nothing.
                        if (preemission.processError != null || preemission.codError != 0) {
                            setValueSafely(loadingPurchase, false);
                            setValueSafely(purchaseError, preemission.codError);
                        } else {
                            setValueSafely(loadingPurchase, false);
                            setValueSafely(purchase, preemission);
                        }
                    }
                } catch (e: Exception) {
                    setValueSafely(loadingPurchase, false);
                    postError(purchaseError, e);
                }
            }
        }
    }

    /**
     * The alias is stored in the barcode field. loadTicket starts a separate coroutine and is not
     * awaited, so the ticket and tickets updates can arrive in either order. Exceptions here are
     * not caught.
     */
    fun updateAlias(alias: String?, id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val ticket = ticketStore.getTicket(id);
            if (ticket != null) {
                ticket.barcode = alias;
                ticketStore.setTicketAlias(ticket);
                loadTicket(id);
                val type = filter;
                val username = walletSession.userName.firstOrNull();
                setValueSafely(tickets, queryTickets(type, username))
            }
        }
    }
}
