/*
 * Binds a list of tickets into swipeable QR ticket rows, styling each row as current or expired
 * against one reference date given to the constructor. The init block resolves six colours once,
 * as pairs of normal and expired values, and bindItem picks one colour from each pair for every
 * row. For each position, bindItem builds a TravelPass from the ticket and hands it, with the
 * shared click handler, to the row binding. It also enables swiping only on expired rows.
 * onCreateViewHolder inflates the row layout, and getItemId exposes the ticket id.
 */
package adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import app.data.model.Ticket
import app.ticket.TravelPass
import app.ticket.databinding.TicketItemBaseBinding
import app.ui.adapter.BaseBindingAdapter
import app.ui.adapter.SwipeAdapter
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import base.ClickHandler
import java.util.Date

internal class TicketQrAdapter(
        baseActivity: BaseActivity,
        data: List<Ticket>,
        itemActionHandler: ClickHandler<Long>,
        date: Date
) : SwipeAdapter<Ticket, BaseBindingAdapter.BindingViewHolder>(baseActivity, data) {
    private val itemActionHandler: ClickHandler<Long>
    private val date: Date
    private val ticketBackgroundColor: Int
    private val expiredBackgroundColor: Int
    private val titleColor: Int
    private val expiredTitleColor: Int
    private val dataColor: Int
    private val expiredDataColor: Int
    override fun bindItem(viewDataBinding: ViewDataBinding, position: Int) {
        val ticket: Ticket = data.get(position)
        // Expired only when the reference date is strictly later than the expiration date; if the
        // two are equal, compareTo returns 0 and the ticket still counts as current.
        val expired: Boolean = date.compareTo(ticket.expirationDate) > 0
        // The status (trips left) is passed as text. The last two arguments stay
        // null.
        val pass = TravelPass(
                ticket.id,
                ticket.titleName,
                ticket.barcode,
                ticket.emissionDate,
                ticket.expirationDate,
                ticket.status.toString(),
                null,
                null
        )
        pass.setActive(expired)
        // Each of these calls takes one value from a normal/expired colour pair resolved in init,
        // so binding a row does no theme or resource lookup.
        pass.setTripsUsed(if (!expired) ticketBackgroundColor else expiredBackgroundColor)
        pass.setTripsLeft(if (!expired) titleColor else expiredTitleColor)
        pass.setTripsTotal(if (!expired) dataColor else expiredDataColor)
        // The cast throws ClassCastException if the binding created for this row is not a
        // TicketItemBaseBinding.
        val itemBinding: TicketItemBaseBinding = viewDataBinding as TicketItemBaseBinding
        // Only expired tickets can be swiped away
        itemBinding.swipeLayout.setSwipeEnabled(expired)
        itemBinding.setTicket(pass)
        itemBinding.setClickHandler(itemActionHandler)
    }

    /**
     * The row id is the ticket id, so each ticket in data needs a distinct id for the ids to tell
     * rows apart.
     */
    override fun getItemId(position: Int): Long {
        return data.get(position).id
    }

    /**
     * attachToRoot is false because RecyclerView attaches the item view to the parent itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BaseBindingAdapter.BindingViewHolder {
        val binding: ViewDataBinding = DataBindingUtil.inflate(
                LayoutInflater.from(viewGroup.getContext()),
                R.layout.list_item_ticket_qr,
                viewGroup,
                false
        )
        return BaseBindingAdapter.BindingViewHolder(binding)
    }

    init {
        this.itemActionHandler = itemActionHandler
        this.date = date
        // On API 22 and above, the colours come from theme attributes of baseActivity.themeResId.
        // Below that, they come from fixed colour resources, and both background colours use the
        // same resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ticketBackgroundColor = app.dialogs.ThemeHelper.getInstance().getThemeColor(baseActivity, baseActivity.themeResId, es.beldevo.emt.R.attr.ThemeColorBackgroundTicketQR)
            expiredBackgroundColor = app.dialogs.ThemeHelper.getInstance().getThemeColor(baseActivity, baseActivity.themeResId, es.beldevo.emt.R.attr.ThemeColorBackgroundTicketQRExpired)
            titleColor = app.dialogs.ThemeHelper.getInstance().getThemeColor(baseActivity, baseActivity.themeResId, es.beldevo.emt.R.attr.ThemeColorTitleTicketQR)
            expiredTitleColor = app.dialogs.ThemeHelper.getInstance().getThemeColor(baseActivity, baseActivity.themeResId, es.beldevo.emt.R.attr.ThemeColorTitleTicketQRExpired)
            dataColor = app.dialogs.ThemeHelper.getInstance().getThemeColor(baseActivity, baseActivity.themeResId, es.beldevo.emt.R.attr.ThemeColorDataTicketQR)
            expiredDataColor = app.dialogs.ThemeHelper.getInstance().getThemeColor(baseActivity, baseActivity.themeResId, es.beldevo.emt.R.attr.ThemeColorDataTicketQRExpired)
        } else {
            ticketBackgroundColor = ContextCompat.getColor(baseActivity, es.beldevo.emt.R.color._ColorBlanco)
            expiredBackgroundColor = ContextCompat.getColor(baseActivity, es.beldevo.emt.R.color._ColorBlanco)
            titleColor = ContextCompat.getColor(baseActivity, es.beldevo.emt.R.color._ColorAzul)
            expiredTitleColor = ContextCompat.getColor(baseActivity, es.beldevo.emt.R.color._ColorRojoOscuro)
            dataColor = ContextCompat.getColor(baseActivity, es.beldevo.emt.R.color._ColorNegro)
            expiredDataColor = ContextCompat.getColor(baseActivity, es.beldevo.emt.R.color._ColorRojoOscuro)
        }
    }
}
