/*
 * Backs a list of FareInfo entries and picks one of two row layouts by whether the entry has a
 * trip count. getItemViewType chooses the layout, and getView inflates it only when no recycled
 * view is offered. The row's TextViews are cached in a Holder kept in the view's tag, so reused
 * rows skip findViewById. Each bind writes the name, a trip label when trips is set, and the fare
 * in local currency when fare is set.
 */
package adapters2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import booking.model.FareInfo
import es.beldevo.emt.R
import java.text.NumberFormat
import java.util.Locale

class TituloAdapter(mData: ArrayList<FareInfo>, mContext: Context) : BaseAdapter() {

    private val items = mData
    private val context = mContext
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * The FareInfo code is used as the row id, so it must be non-null or the !! throws.
     */
    override fun getItemId(position: Int): Long {
        return items[position].code!!
    }

    /**
     * This must stay equal to the number of distinct type constants below, so ListView keeps one
     * recycling pool per layout and never offers a row of the other type as convertView.
     */
    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position].trips != null)
            ITEM_TYPE_WITH_TRIPS
        else
            ITEM_TYPE_WITHOUT_TRIPS
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position) as FareInfo
        val holder: Holder
        val view: View
        if (convertView == null) {
            holder = Holder()
            view = if (getItemViewType(position) == ITEM_TYPE_WITH_TRIPS) {
                // Only this layout has textViewTrips, so holder.trips stays null for without-trips
                // rows; binding touches it only when trips is non-null, which is the same test
                // that picked this layout.
                inflater.inflate(R.layout.list_item_emt_title_with_trips, null, false).apply {
                    holder.trips = findViewById(R.id.textViewTrips)
                }
            } else
                inflater.inflate(R.layout.list_item_emt_title_without_trips, null, false)
            holder.title = view.findViewById(R.id.textViewTitle)
            holder.fare = view.findViewById(R.id.textViewFare)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as Holder
        }
        holder.title!!.text = item.name

        if (item.trips != null) {
            // A count of exactly 1 uses the fixed string; any other count, including 0, is
            // formatted into n_viajes, so 3 fills that template with 3.
            val txtViajes = if (item.trips==1)
                context.getString(R.string.un_viaje)
            else
                "${context.getString(R.string.n_viajes).format(item.trips)}"
            holder.trips!!.text = txtViajes
        }
        if (item.fare != null) {
            val formato = NumberFormat.getCurrencyInstance(Locale.getDefault())
            // The fare is divided by 100.0 before currency formatting, so a stored 1250 prints as
            // 12.50 in the device locale's currency.
            holder.fare!!.text = formato.format(item.fare!!/100.0)
        }
        return view
    }

    inner class Holder() {
        var title: TextView? = null
        var trips: TextView? = null
        var fare: TextView? = null
    }

    companion object {
        private const val ITEM_TYPE_WITHOUT_TRIPS = 1
        private const val ITEM_TYPE_WITH_TRIPS = 0
    }
}
