/*
 * Builds a GmtDate from epoch milliseconds, or from the current time when none are given, by
 * reading each field from a GMT Calendar.
 */
package app.time

import io.ktor.util.date.Month
import io.ktor.util.date.WeekDay
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

private val gmtZone = TimeZone.getTimeZone("GMT")

/**
 * With no argument, the new calendar keeps its current time, so fromMillis() describes now.
 */
fun fromMillis(millis: Long? = null): GmtDate {
    val calendar = Calendar.getInstance(gmtZone, Locale.ROOT)
    return calendar.fromCalendar(millis)
}

private fun Calendar.fromCalendar(millis: Long?): GmtDate {
    millis?.let { timeInMillis = it }

    val seconds = get(Calendar.SECOND)
    val minutes = get(Calendar.MINUTE)
    val hours = get(Calendar.HOUR_OF_DAY)
    // Calendar starts the week on Sunday (1); shift so that Monday is 0
    val dayOfWeek = WeekDay.from((get(Calendar.DAY_OF_WEEK) + 7 - 2) % 7)
    val dayOfMonth = get(Calendar.DAY_OF_MONTH)
    val dayOfYear = get(Calendar.DAY_OF_YEAR)
    // Calendar.MONTH is zero-based, with January as 0, and is passed to Month.from unchanged.
    val month = Month.from(get(Calendar.MONTH))
    val year = get(Calendar.YEAR)

    // timeInMillis is read after the optional set, so it matches the fields above.
    return GmtDate(seconds, minutes, hours, dayOfWeek, dayOfMonth, dayOfYear, month, year, timeInMillis)
}
