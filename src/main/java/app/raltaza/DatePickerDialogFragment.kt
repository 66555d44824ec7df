/*
 * Shows a date picker that starts at the "year", "month" and "day" arguments, or at today's date
 * for any that are missing. When the dialog closes, it passes a newly picked date to the host
 * HorariosActivity. onCreateDialog records the starting date and onDateSet records the picked one.
 * onDismiss compares the two and calls onDateSelected only when a date was picked and it differs
 * from the start. Arguments must be set, and the host must be a HorariosActivity.
 */
package app.raltaza

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import app.core.AppLog
import es.beldevo.emt.R
import es.beldevo.emt.activities.HorariosActivity
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DatePickerDialogFragment : DialogFragment(),
    DatePickerDialog.OnDateSetListener {

    private val log: String = DatePickerDialogFragment::class.java.simpleName
    /**
     * Both dates are parsed with this pattern and no time, so each is midnight of its day and
     * equality compares whole days.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy")
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0
    private var startDate: Date? = null
    private var selectedDate: Date? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val currentYear = c.get(Calendar.YEAR)
        val currentMonth = c.get(Calendar.MONTH)
        val currentDay = c.get(Calendar.DAY_OF_MONTH)

        val bundle = arguments!!
        year = bundle.getInt("year", currentYear)
        // The month is zero-based like Calendar.MONTH, so month 0 with day 5 is written as
        // "5/1/..." before parsing.
        month = bundle.getInt("month", currentMonth)
        day = bundle.getInt("day", currentDay)
        try {
            startDate = dateFormat.parse(
                StringBuffer().append(day).append("/").append(month + 1).append("/").append(year).toString()
            )
        } catch (pe: ParseException) {
            // If parsing fails, startDate stays null, so any date that is then set counts as a
            // change.
            AppLog.logException(log, pe)
        }

        return DatePickerDialog(
            activity!!,
            R.style.MyDatePickerStyle, this, year,
            month, day
        )
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        this.year = year
        this.month = month
        this.day = day
        try {
            selectedDate = dateFormat.parse(
                StringBuffer().append(day).append("/").append(month + 1).append("/").append(year).toString()
            )
        } catch (pe: ParseException) {
            AppLog.logException(log, pe)
        }

    }

    override fun onDismiss(dialog: DialogInterface) {
        // Dismissing without picking leaves selectedDate null and sends nothing, and picking the
        // starting day gives an equal Date, which also sends nothing.
        if (startDate != selectedDate && selectedDate != null)
            (activity as HorariosActivity?)!!.onDateSelected(selectedDate!!)
        super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object DatePickerDialogFragmentFactory {
        fun newInstance(): DatePickerDialogFragment {
            return DatePickerDialogFragment()
        }
    }
}
