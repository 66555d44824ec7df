/*
 * getItemOffsets reserves height pixels below each row that gets a divider, and onDraw paints a
 * rectangle of that height into the gap. Both ask hasDividerBelow, so no gap is left without a
 * line and no line is drawn over a row. The line spans the list between its left and right
 * padding, shortened by inset at each end.
 */
package app.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A divider of one colour between the rows of a vertical RecyclerView: a 1 dp line under every row
 * but the last. insetDp, when given, leaves that many dp free at both ends of the line.
 */
class DividerItemDecoration(
    context: Context,
    color: Int,
    insetDp: Int = 0
) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply {
        this.color = color
        style = Paint.Style.FILL
    }
    private val density = context.resources.displayMetrics.density
    /**
     * Device pixels, never under 1: a density of 2.625 rounds to 3 px.
     */
    private val height = max(1, density.roundToInt())
    /**
     * insetDp 16 at density 2 gives 32 px at each end.
     */
    private val inset = (insetDp * density).roundToInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (hasDividerBelow(parent.getChildAdapterPosition(view), state)) {
            outRect.set(0, 0, 0, height)
        } else {
            outRect.setEmpty()
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = (parent.paddingLeft + inset).toFloat()
        val right = (parent.width - parent.paddingRight - inset).toFloat()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDividerBelow(parent.getChildAdapterPosition(child), state)) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            // translationY is added so the line moves with a row while it is animated.
            val top = child.bottom + params.bottomMargin + child.translationY
            canvas.drawRect(left, top, right, top + height, paint)
        }
    }

    /**
     * A view with no adapter position gets no divider. The row at itemCount - 1 is the last one
     * and gets none either.
     */
    private fun hasDividerBelow(position: Int, state: RecyclerView.State): Boolean =
        position != RecyclerView.NO_POSITION && position < state.itemCount - 1
}
