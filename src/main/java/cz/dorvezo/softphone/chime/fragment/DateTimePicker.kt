/*
 * Shows the platform date dialog, optionally followed by the time dialog, and returns the choice
 * as a Date through a callback. Both entry points go through pickDate. It opens on today and
 * disables earlier days. showPickDateAndTime then chains a time dialog preset to the hour and
 * minute carried in the picked Calendar.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * Picks a date, or a date and then a time, with the platform pickers; past days cannot be picked.
 */
class DateTimePicker(private val context: Context) {

    fun showPickDate(callback: (Date) -> Unit) {
        pickDate { calendar -> callback(calendar.time) }
    }

    fun showPickDateAndTime(callback: (Date) -> Unit) {
        pickDate { calendar ->
            TimePickerDialog(
                context,
                { _, hourOfDay, minute ->
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    // The time dialog writes into the same Calendar, so the chosen day is kept.
                    calendar.set(Calendar.MINUTE, minute)
                    callback(calendar.time)
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(context)
            ).show()
        }
    }

    private fun pickDate(callback: (Calendar) -> Unit) {
        val now = Calendar.getInstance()
        val dialog = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                val calendar = Calendar.getInstance()
                // The picked day gets the current hour and minute, with seconds and milliseconds
                // cleared. For example, picking 5 March at 14:37:22.5 gives 5 March 14:37:00.000.
                calendar.set(year, month, dayOfMonth, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0)
                calendar.set(Calendar.MILLISECOND, 0)
                callback(calendar)
            },
            now.get(Calendar.YEAR),
            now.get(Calendar.MONTH),
            now.get(Calendar.DAY_OF_MONTH)
        )
        // The limit is the current moment rather than midnight, so today stays selectable while
        // earlier days are disabled.
        dialog.datePicker.minDate = now.timeInMillis
        dialog.show()
    }
}
