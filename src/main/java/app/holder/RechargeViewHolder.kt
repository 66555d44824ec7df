/*
 * Looks up the text views of a row once, when the holder is built, so binding a recycled row does
 * no view searches. Each getter returns the view that was found, unchanged, so callers must handle
 * null before setting text.
 */
package app.holder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import es.beldevo.emt.R

/**
 * A row of RechargeHistoryAdapter. A recharge row (list_item_recarga_tarjeta_emt) holds every
 * view; the empty-state row (list_emtpy_item) holds none of them, so each getter gives null there.
 */
class RechargeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Each lookup is independent. A row without one of these ids leaves only that field null, and
     * the others still resolve.
     */
    private val cardNumberView: TextView? = view.findViewById(R.id.cardNumberView)
    private val titleView: TextView? = view.findViewById(R.id.titleView)
    private val nfcView: TextView? = view.findViewById(R.id.nfcView)
    private val authorizationView: TextView? = view.findViewById(R.id.authorizationView)
    private val amountView: TextView? = view.findViewById(R.id.amountView)
    private val statusView: TextView? = view.findViewById(R.id.statusView)
    private val timeView: TextView? = view.findViewById(R.id.timeView)
    private val dateView: TextView? = view.findViewById(R.id.dateView)

    fun cardNumberView(): TextView? = cardNumberView

    fun titleView(): TextView? = titleView

    fun nfcView(): TextView? = nfcView

    fun authorizationView(): TextView? = authorizationView

    fun amountView(): TextView? = amountView

    fun statusView(): TextView? = statusView

    fun timeView(): TextView? = timeView

    fun dateView(): TextView? = dateView
}
