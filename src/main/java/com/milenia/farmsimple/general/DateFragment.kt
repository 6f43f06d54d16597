package com.milenia.farmsimple.general

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.GeneralHelper
import java.util.Calendar
import java.util.Date

/**
 * date is seconds since the epoch, and 0.0 opens on today. With inUtc the value is shown as a
 * local date and converted back to UTC on CHANGE.
 */
class DateFragment(
        private val date: Double = 0.0,
        private val mListener: OnDateChangeListener? = null,
        private val inUtc: Boolean = false) : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutView = requireActivity().layoutInflater.inflate(R.layout.fragment_due_date_details, null)
        val datePicker = layoutView.findViewById<DatePicker>(R.id.due_date_picker)

        // Use the Builder class to construct the AlertDialog
        val builder = AlertDialog.Builder(activity)

        val calendar = Calendar.getInstance()

        // Set the initial date for the date picker
        calendar.time = when (date) {
            0.0 -> {
                Date()
            }
            else -> {
                if (inUtc) {
                    GeneralHelper.utcDateToLocal(Date((date * 1000).toLong()))
                } else {
                    Date((date * 1000).toLong())
                }
            }
        }
        // Only year, month and day reach the picker, so the stored time of day is not shown.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        // Pass the custom layout to the builder
        builder.setView(layoutView)

        // Set up the buttons
        builder.setPositiveButton("CHANGE") { _, _ ->
            // Send the positive button event back to the host activity
            val updatedCalendar = Calendar.getInstance()
            // set() changes only year, month and day, while hour, minute and second keep the
            // current time from getInstance, so the result is not midnight.
            updatedCalendar.set(datePicker.year, datePicker.month, datePicker.dayOfMonth)
            if (inUtc) {
                mListener?.onDateChange((GeneralHelper.normaliseDateToUtc(updatedCalendar.time).time / 1000).toDouble())
            } else {
                // Whole seconds since the epoch, taken in local time.
                mListener?.onDateChange((updatedCalendar.timeInMillis / 1000).toDouble())
            }
        }
        .setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }

        // Create the AlertDialog object and return it
        return builder.create()
    }

    interface OnDateChangeListener {
        fun onDateChange(date: Double)
    }
}
