package com.milenia.farmsimple.general

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View

import com.milenia.farmsimple.R
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker

import java.util.Calendar

class YearFragment(
    private val year: Int = 0, private val mListener: OnYearChangeListener? = null
) : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The year and listener are not saved, so a copy re-created after rotation or process
        // restore closes itself rather than show a picker that cannot hand a year back.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val view: View = inflater.inflate(R.layout.fragment_year_details, null)
        val yearPicker = view.findViewById<SingleDateAndTimePicker>(R.id.year_picker)
        val cal = Calendar.getInstance()
        // Calendar months are zero-based, so 0 is January and the picker opens on 1 January of the
        // given year. The time of day is left at the current time.
        cal.set(year, 0, 1)
        yearPicker.setDefaultDate(cal.time)

        val builder = AlertDialog.Builder(activity as Context)
        builder.setView(view)
            .setPositiveButton(
                "DONE"
            ) { _, _ ->
                val pickedCalendar = Calendar.getInstance()
                pickedCalendar.time = yearPicker.date
                // Only the year is passed on, so any month or day chosen in the picker is
                // discarded.
                val year = pickedCalendar[Calendar.YEAR]
                mListener?.onDateRangeChange(year)
            }
            .setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }

        // Create the AlertDialog object and return it
        return builder.create()
    }

    interface OnYearChangeListener {
        fun onDateRangeChange(year: Int)
    }
}
