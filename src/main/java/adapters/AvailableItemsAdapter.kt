/*
 * Shows TicketDetail entries as list_item_available rows. Each bind builds a FareItem from the
 * entry and binds it together with the one click handler passed to the constructor, which every
 * row shares.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import app.data.model.TicketDetail
import app.ticket.FareItem
import app.ticket.databinding.ListItemAvailableBinding
import app.ui.adapter.BaseBindingAdapter
import app.ui.adapter.BaseBindingAdapter.BindingViewHolder
import base.ClickHandler
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity

class AvailableItemsAdapter(baseActivity: BaseActivity, data: List<TicketDetail>,
                            private var itemActionHandler: ClickHandler<FareItem>) :
        BaseBindingAdapter<TicketDetail, BindingViewHolder>(baseActivity, data) {

    override fun bindItem(viewDataBinding: ViewDataBinding, position: Int) {
        val ticket = data[position]

        // Built anew on each bind, so the row reflects the entry's values at bind time.
        val fareItem = FareItem(ticket.passes, ticket.description, ticket.quantity, ticket.price)

        (viewDataBinding as ListItemAvailableBinding).apply {
            setItem(fareItem)
            setHandler(itemActionHandler)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder {
        return BindingViewHolder(DataBindingUtil.inflate(LayoutInflater.from(parent.context),
                R.layout.list_item_available, parent, false))
    }

    override fun getItemId(position: Int): Long {
        // Position serves as the id, so an entry's id changes if earlier items are added or
        // removed.
        return position.toLong()
    }

}
