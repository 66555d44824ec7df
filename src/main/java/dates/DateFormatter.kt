package dates

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats a date with a SimpleDateFormat pattern in the device's locale.
 */
object DateFormatter {
    fun format(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)
}
