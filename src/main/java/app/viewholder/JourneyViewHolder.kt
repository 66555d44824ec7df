/*
 * Caches the views of one JourneyAdapter row, looked up once by id when the holder is created.
 * Every property is nullable because findViewById returns null when the inflated row lacks that
 * id, so callers must handle null for each one.
 */
package app.viewholder

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import es.beldevo.emt.R

/**
 * A row of JourneyAdapter. A journey row (trayecto_swipe_item) holds every view; the empty-state
 * row (list_emtpy_item) holds none of them, so each view is null there.
 */
class JourneyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Each lookup runs only once, in the constructor, and is kept for as long as the holder is
     * reused.
     */
    val swipeLayout: SwipeLayout? = view.findViewById(R.id.swipe)
    val rowLayout: LinearLayout? = view.findViewById(R.id.rowLayout)
    val lineView: TextView? = view.findViewById(R.id.lineView)
    val aliasView: TextView? = view.findViewById(R.id.aliasView)
    val originIcon: ImageView? = view.findViewById(R.id.originIcon)
    val origenCodeView: TextView? = view.findViewById(R.id.origenCodeView)
    val origenNameView: TextView? = view.findViewById(R.id.origenNameView)
    val arrowIcon: ImageView? = view.findViewById(R.id.arrowIcon)
    val destinyIcon: ImageView? = view.findViewById(R.id.destinyIcon)
    val destinoCodeView: TextView? = view.findViewById(R.id.destinoCodeView)
    val destinoNameView: TextView? = view.findViewById(R.id.destinoNameView)
    /**
     * The edit, delete-icon and delete buttons are separate lookups, so a row may contain any
     * subset of them.
     */
    val editIconButton: ImageButton? = view.findViewById(R.id.editIconButton)
    val deleteIconButton: ImageButton? = view.findViewById(R.id.deleteIconButton)
    val deleteButton: Button? = view.findViewById(R.id.deleteButton)
}
