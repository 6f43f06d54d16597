package com.milenia.farmsimple.general

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.appcompat.widget.SwitchCompat
import com.milenia.farmsimple.R
import java.util.Calendar
import java.util.Date

/**
 * date is seconds since the epoch. noDate starts the switch on and the picker disabled, and this
 * dialog does no UTC conversion.
 */
class DateOptionalFragment(
        private val date: Double = 0.0,
        private val noDate: Boolean = false,
        private val mListener: OnDateChangeListener? = null) : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutView = requireActivity().layoutInflater.inflate(R.layout.fragment_date_details, null)
        val datePicker = layoutView.findViewById<DatePicker>(R.id.date_picker)
        val noDateSwitch = layoutView.findViewById<SwitchCompat>(R.id.no_date_switch)

        // Use the Builder class to construct the AlertDialog
        val builder = AlertDialog.Builder(activity)

        val calendar = Calendar.getInstance()

        // Set the initial date for the date picker
        calendar.time = if (date == 0.0) Date() else Date((date * 1000).toLong())
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        noDateSwitch.isChecked = noDate
        datePicker.isEnabled = !noDate

        // The picker stays editable only while the switch is off.
        noDateSwitch.setOnClickListener {
            datePicker.isEnabled = !noDateSwitch.isChecked
        }

        // Pass the custom layout to the builder
        builder.setView(layoutView)

        // Set up the buttons
        builder.setPositiveButton("CHANGE") { _, _ ->
            // Send the positive button event back to the host activity
            val updatedCalendar = Calendar.getInstance()
            // Hour, minute and second keep the current time, because only the date fields are set.
            updatedCalendar.set(datePicker.year, datePicker.month, datePicker.dayOfMonth)
            // The picked date is sent even when the switch is on, so the listener must check the
            // noDate flag.
            mListener?.onDateChange((updatedCalendar.timeInMillis / 1000).toDouble(), noDateSwitch.isChecked)
        }
        .setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }

        // Create the AlertDialog object and return it
        return builder.create()
    }

    interface OnDateChangeListener {
        fun onDateChange(date: Double, noDate: Boolean)
    }
}
