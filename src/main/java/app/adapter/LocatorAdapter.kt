/*
 * Merges bus stops, sale points and recharge points into one RecyclerView list of LocatorItem
 * rows. When the app knows the current location, it sorts them by distance. The constructor
 * flattens the three inputs in that order and fills in distances. onBindViewHolder then picks a
 * layout variant for each item's type. Stop rows also show the lines serving the stop, fetched
 * lazily through loadStopLines and kept in stopLinesCache for the adapter's lifetime. The context
 * passed in must be the EmtApp instance, because both the constructor and loadStopLines cast it.
 */
package app.adapter

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.core.TransitUtils
import app.dialogs.ThemeHelper
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.InformacionParadaActivity
import es.beldevo.emt.model.AbstractBasePojo
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.Parada
import es.beldevo.emt.model.PuntoVenta
import java.util.TreeMap

class LocatorAdapter(private val context: Context, themeId: Int, paradas: List<Parada>?, ventas: List<PuntoVenta>?, recargas: List<PuntoVenta>?) : RecyclerView.Adapter<LocatorAdapter.LocatorViewHolder>() {

    /**
     * A flat row model shared by all three kinds of place. stopCode is set only for PARADA items,
     * and subtitle is set only for sale and recharge points.
     */
    class LocatorItem : AbstractBasePojo<Long>() {
        var itemId: Long = 0
        lateinit var type: ItemType
        var stopCode: Long = 0
        var latitude: Double = 0.toDouble()
        var longitude: Double = 0.toDouble()
        var title: String? = null
        var subtitle: String? = null
        var distance: Float = 0.toFloat()
    }

    class LocatorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = itemView.findViewById(R.id.imageView)
        val primaryText: TextView = itemView.findViewById(R.id.textView1)
        val secondaryText: TextView = itemView.findViewById(R.id.textView2)
        val tertiaryText: TextView = itemView.findViewById(R.id.textView3)
        val distanceText: TextView = itemView.findViewById(R.id.distance)
    }

    private val items: MutableList<LocatorItem>
    /**
     * Maps a stop code to its line codes. It is created on first use, and a failed lookup is not
     * stored, so it is tried again on the next bind.
     */
    private var stopLinesCache: TreeMap<Long, Array<String>>? = null
    private var rechargeIconRes = R.drawable.ico_punto_venta_poste
    private var saleIconRes = R.drawable.ico_punto_venta_general

    init {

        // A null list counts as zero, so 5 stops, no sale list and 3 recharge points give a
        // capacity of 8.
        val capacity = (paradas?.size ?: 0) + (ventas?.size ?: 0) + (recargas?.size ?: 0)
        items = ArrayList(capacity)

        // Ids run on across all three lists in insertion order, for example stops 0–4, then sales
        // from 5. getItemId reports the position, not this value.
        var nextId: Long = 0

        paradas?.forEach { p ->
            val item = LocatorItem()
            item.itemId = nextId++
            item.type = ItemType.PARADA
            // A stop or point with a null id, latitude or longitude makes the constructor throw.
            item.stopCode = p.id!!
            item.title = p.nombreParada
            item.latitude = p.latitud!!
            item.longitude = p.longitud!!
            items.add(item)
        }

        ventas?.forEach { p ->
            val item = LocatorItem()
            item.itemId = nextId++
            item.type = ItemType.PUNTO_VENTA
            item.title = p.direccion
            item.subtitle = TransitUtils.getPvName(context, p.codTipo)
            item.latitude = p.latitud!!
            item.longitude = p.longitud!!
            items.add(item)
        }

        recargas?.forEach { p ->
            val item = LocatorItem()
            item.itemId = nextId++
            item.type = ItemType.PUNTO_RECARGA
            item.title = p.direccion
            item.subtitle = TransitUtils.getPvName(context, p.codTipo)
            item.latitude = p.latitud!!
            item.longitude = p.longitud!!
            items.add(item)
        }

        // Sort by distance to the current location when it is known
        val app = context as EmtApp
        // A Context that is not EmtApp throws ClassCastException here.
        val location = app.location
        if (location?.latitude != null && app.location?.longitude != null) {
            val lat = app.location?.latitude
            val lng = app.location?.longitude
            // Location.distanceBetween writes the distance in metres into results[0]. The array is
            // reused for every item.
            val results = FloatArray(1)
            for (item in items) {
                Location.distanceBetween(lat!!, lng!!, item.latitude, item.longitude, results)
                item.distance = results[0]
            }

            // Without a location, every distance stays 0 and the order stays stops, then sales,
            // then recharges.
            items.sortWith(Comparator { a, b -> compareByDistance(a, b) })
        }

        setHasStableIds(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // On API 22 and later, the icons come from the theme's attributes for themeId. Earlier
            // versions keep the default drawables set in the fields.
            rechargeIconRes = ThemeHelper.getInstance().getResourceFromAttr(context, themeId, R.attr.ThemeDrawableRechargePoint)
            saleIconRes = ThemeHelper.getInstance().getResourceFromAttr(context, themeId, R.attr.ThemeDrawableSalePoint)
        }
    }

    /**
     * Distances are compared in whole metres, so 12.3 and 12.9 count as equal (0), while 12.9
     * against 13.1 gives -1. Because sortWith is stable, equal items keep their insertion order.
     */
    private fun compareByDistance(a: LocatorItem, b: LocatorItem): Int {
        return if (a.distance.toInt() == b.distance.toInt()) {
            0
        } else {
            if (a.distance < b.distance) -1 else 1
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocatorViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.localizador_item, parent, false)

        return LocatorViewHolder(view)
    }


    /**
     * Returns the user-facing line codes of the stop, from the cache or from findLineasByParada.
     * Any exception, including a missing data service (size is null, so size!! throws), yields
     * null and leaves the cache unchanged.
     */
    private fun loadStopLines(id: Long): Array<String>? {

        if (stopLinesCache == null) {
            stopLinesCache = TreeMap()
        }
        var lines: Array<String> ?= stopLinesCache!![id]
        if (lines == null) {
            try {
                val app = context as EmtApp
                val repo = app.getOrInitDataService()
                val l: List<Linea>? = repo?.findLineasByParada(id)
                val size = l?.size

                if (size != null) {
                    lines = Array(size) { "" }
                }

                for (j in 0 until size!!) {
                    if (lines != null) {
                        lines[j] = l!![j].userCodLinea!!
                    }
                }

                stopLinesCache!![id] = lines ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Array<kotlin.String>")

            } catch (ex: Exception) {
                lines = null
            }
        }
        return lines
    }

    /**
     * The context is the application, not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed to
     * start the stop-info screen from it.
     */
    private fun openStopInfo(adapter: LocatorAdapter, item: LocatorItem, view: View?) {
        val intent = Intent(adapter.context, InformacionParadaActivity::class.java)
        intent.putExtra("cod_parada", item.stopCode)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        adapter.context.startActivity(intent)
    }

    /**
     * Holders are recycled across item types. Each branch therefore sets the visibility of both
     * the icon and the primary text, the content description, and the click listener, so that
     * nothing from a previous item carries over.
     */
    override fun onBindViewHolder(holder: LocatorViewHolder, position: Int) {

        val item = items[position]

        if (item.type == ItemType.PARADA) {
            holder.icon.visibility = View.GONE

            holder.primaryText.text = item.stopCode.toString()
            holder.primaryText.visibility = View.VISIBLE
            holder.secondaryText.text = item.title ?: ""
            holder.distanceText.text = TransitUtils.formatDistance(item.distance)

            TransitUtils.setLineasTextArray(holder.tertiaryText, loadStopLines(item.stopCode))
            // The format arguments go in this order: stop code, stop name, lines text, distance
            // text. They are read back from the views just filled.
            holder.itemView.contentDescription = String.format(
                    context.resources.getString(R.string.busStopAlternativeLisContentDescription)
                    , holder.primaryText.text.toString()
                    , holder.secondaryText.text.toString()
                    , holder.tertiaryText.text.toString()
                    , holder.distanceText.text.toString())

            holder.itemView.setOnClickListener { v -> openStopInfo(this, item, v) }

            return
        }

        if (item.type == ItemType.PUNTO_RECARGA) {
            holder.primaryText.visibility = View.GONE
            // Uses the theme-resolved recharge icon, or the default one on older APIs.
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, rechargeIconRes))
            holder.icon.visibility = View.VISIBLE
            holder.secondaryText.text = item.title ?: ""
            holder.distanceText.text = TransitUtils.formatDistance(item.distance)
            holder.tertiaryText.text = item.subtitle ?: ""

            holder.itemView.contentDescription = String.format(
                    context.resources.getString(R.string.otherItemAlternativeContentDescription),
                    holder.tertiaryText.text.toString(),
                    holder.secondaryText.text.toString(),
                    holder.distanceText.text.toString())

            // Removes the open-stop listener a recycled stop row may still hold, so sale and
            // recharge rows cannot be clicked.
            holder.itemView.setOnClickListener(null)

            return
        }

        if (item.type == ItemType.PUNTO_VENTA) {
            holder.primaryText.visibility = View.GONE
            // Sale points differ from recharge points only in the icon.
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, saleIconRes))
            holder.icon.visibility = View.VISIBLE
            holder.secondaryText.text = item.title ?: ""
            holder.distanceText.text = TransitUtils.formatDistance(item.distance)
            holder.tertiaryText.text = item.subtitle ?: ""

            holder.itemView.contentDescription = String.format(
                    context.resources.getString(R.string.otherItemAlternativeContentDescription),
                    holder.tertiaryText.text.toString(),
                    holder.secondaryText.text.toString(),
                    holder.distanceText.text.toString())

            holder.itemView.setOnClickListener(null)

            return
        }
    }

    /**
     * Uses the position as the id, while the adapter declares stable ids.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    enum class ItemType {
        PARADA,
        PUNTO_VENTA,
        PUNTO_RECARGA
    }
}
