/*
 * Holds a GMT calendar breakdown (time of day, weekday, day, month, year) together with the
 * epoch-millisecond timestamp it was derived from. Ordering uses only the timestamp, while
 * equality and hashing cover every field. Instances are built by fromMillis in GmtDateKt.
 */
package app.time

import io.ktor.util.date.Month
import io.ktor.util.date.WeekDay

class GmtDate(
        private val seconds: Int,
        private val minutes: Int,
        private val hours: Int,
        private val dayOfWeek: WeekDay,
        private val dayOfMonth: Int,
        private val dayOfYear: Int,
        private val month: Month,
        private val year: Int,
        private val timestamp: Long
) : Comparable<GmtDate> {

    /**
     * Compares timestamps alone, so two dates with the same millisecond compare as 0 whatever
     * their other fields hold.
     */
    override operator fun compareTo(other: GmtDate): Int = when {
        timestamp < other.timestamp -> -1
        timestamp == other.timestamp -> 0
        else -> 1
    }

    /**
     * Unlike compareTo, this requires every field to match, including the timestamp.
     */
    override fun equals(other: Any?): Boolean = if (this === other) true else when (other) {
        is GmtDate -> {
            seconds == other.seconds
                    && minutes == other.minutes
                    && hours == other.hours
                    && dayOfWeek == other.dayOfWeek
                    && dayOfMonth == other.dayOfMonth
                    && dayOfYear == other.dayOfYear
                    && month == other.month
                    && year == other.year
                    && timestamp == other.timestamp
        }
        else -> false
    }

    override fun hashCode(): Int {
        var result = seconds
        result = 31 * result + minutes
        result = 31 * result + hours
        result = 31 * result + dayOfWeek.hashCode()
        result = 31 * result + dayOfMonth
        result = 31 * result + dayOfYear
        result = 31 * result + month.hashCode()
        result = 31 * result + year
        // Folds the 64-bit timestamp into 32 bits by xoring its high and low halves; for
        // 0x1_00000002 the high half 1 xor the low half 2 gives 3.
        result = 31 * result + (timestamp xor (timestamp ushr 32)).toInt()
        return result
    }

    override fun toString() = "GMTDate(seconds=$seconds, minutes=$minutes, hours=$hours, dayOfWeek=$dayOfWeek, dayOfMonth=$dayOfMonth, dayOfYear=$dayOfYear, month=$month, year=$year, timestamp=$timestamp)"

    companion object {
        private val EPOCH: GmtDate = fromMillis(0L)
    }
}
