package ui

import android.widget.TextView
import dates.DateFormatter
import java.util.Date

/**
 * Binding adapter of the ticket layouts: shows a date in a TextView with the given pattern
 * (a string resource such as tickets_date_pattern_short); no date leaves the text empty.
 */
object TextDateAdapter {
    @JvmStatic
    fun setDateText(view: TextView, date: Date?, pattern: String) {
        view.text = date?.let { DateFormatter.format(it, pattern) } ?: ""
    }
}
