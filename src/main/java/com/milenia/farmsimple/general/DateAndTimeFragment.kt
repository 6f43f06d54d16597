package com.milenia.farmsimple.general

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.GeneralHelper
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import java.util.Date

/**
 * date is seconds since the epoch, and 0.0 starts the picker at the current time. With inUtc the
 * value is shown as local time and converted back to UTC on CHANGE.
 */
class DateAndTimeFragment(
        private val date: Double = 0.0,
        private val mListener: OnDateAndTimeChangeListener? = null,
        private val inUtc: Boolean = false) : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutView = requireActivity().layoutInflater.inflate(R.layout.fragment_date_and_time_details, null)
        val datePicker = layoutView.findViewById<SingleDateAndTimePicker>(R.id.date_and_time_picker)

        // Use the Builder class to construct the AlertDialog
        val builder = AlertDialog.Builder(activity)

        // Set the initial date for the date picker
        if (date == 0.0) {
            datePicker.setDefaultDate(Date())
        } else {
            if (inUtc) {
                // Seconds to milliseconds: 1.5e9 becomes 1,500,000,000,000 ms, and toLong drops
                // any fraction.
                datePicker.setDefaultDate(GeneralHelper.utcDateToLocal(Date((date * 1000).toLong())))
            } else {
                datePicker.setDefaultDate(Date((date * 1000).toLong()))
            }
        }

        // Pass the custom layout to the builder
        builder.setView(layoutView)

        // Set up the buttons
        builder.setPositiveButton("CHANGE") { _, _ ->
            // Send the positive button event back to the host activity
            if (inUtc) {
                // Long division by 1000 drops the milliseconds, so the listener receives whole
                // seconds.
                mListener?.onDateAndTimeChange((GeneralHelper.normaliseDateToUtc(datePicker.date).time / 1000).toDouble())
            } else {
                mListener?.onDateAndTimeChange((datePicker.date.time / 1000).toDouble())
            }
        }.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }

        // Create the AlertDialog object and return it
        return builder.create()
    }

    interface OnDateAndTimeChangeListener {
        fun onDateAndTimeChange(date: Double)
    }
}
