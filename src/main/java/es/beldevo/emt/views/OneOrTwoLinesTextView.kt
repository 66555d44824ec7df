/*
 * Shows at most one or two lines of text, chosen once at construction by comparing the text size
 * in dp with a threshold. The threshold comes from an XML attribute and defaults to 12.
 */
package es.beldevo.emt.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.core.TransitUtils
import es.beldevo.emt.R

class OneOrTwoLinesTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    private var maxLinesThreshold = 12

    init {
        this.configureMaxLines(context, attrs)
    }

    private fun configureMaxLines(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.OneOrTwoLinesTextView)
            val numberString: String? = a.getString(0)
            if (numberString != null) {
                maxLinesThreshold = Integer.parseInt(numberString)
            }
            a.recycle()
            // With the threshold at 12, a 14dp text gets one line; a 12dp text is not greater than
            // 12 and gets two.
            if (TransitUtils.pxToDp(this.textSize.toInt()) > maxLinesThreshold) {
                this.maxLines = 1
            } else {
                this.maxLines = 2
            }
        }
    }

    fun setReduceMaxLinesIfTextSizeHighThan(reduceMaxLinesIfTextSizeHighThan: String) {
        // This changes only the stored threshold; the line count was already chosen during
        // construction.
        maxLinesThreshold = Integer.parseInt(reduceMaxLinesIfTextSizeHighThan)
    }
}
