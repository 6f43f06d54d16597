/*
 * Shows a dialog in which the user picks a start and an end date, one picker at a time, switched
 * by the tabs of a TabLayout. Both pickers are pre-filled: the start is set one year back and the
 * end is set to now. Pressing DONE hands both dates to the optional listener as epoch milliseconds
 * in Double form, and CANCEL only closes the dialog.
 */
package com.milenia.farmsimple.general

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import com.milenia.farmsimple.R
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import java.util.Date

class DateRangeFragment(private val mListener: OnDateRangeChangeListener? = null) : BaseDialogFragment() {

    /**
     * Both values come from Date.time, in milliseconds since the epoch, widened to Double. They
     * are passed in the order they were picked, and the code never compares them.
     */
    interface OnDateRangeChangeListener {
        fun onDateRangeChange(startDate: Double, endDate: Double)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.fragment_date_range_details, null)

        val dateRange = dialogView.findViewById<TabLayout>(R.id.tab_layout_date_range)
        val startDatePicker = dialogView.findViewById<SingleDateAndTimePicker>(R.id.start_date_picker)
        val endDatePicker = dialogView.findViewById<SingleDateAndTimePicker>(R.id.end_date_picker)
        // The default start is the current day and time moved back one calendar year.
        val startTime: Calendar = Calendar.getInstance()
        startTime.add(Calendar.YEAR, -1)
        startDatePicker.defaultDate = startTime.time
        endDatePicker.defaultDate = Date()

        dateRange.clearOnTabSelectedListeners()
        dateRange.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // First tab shows the start date picker, the other one the end date picker
                if (tab!!.position == 0) {
                    startDatePicker.visibility = View.VISIBLE
                    endDatePicker.visibility = View.GONE
                } else {
                    startDatePicker.visibility = View.GONE
                    endDatePicker.visibility = View.VISIBLE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
            .setPositiveButton("DONE") { _, _ ->
                val start = startDatePicker.date.time
                val end = endDatePicker.date.time
                // mListener is null when the fragment is built with the default argument. In that
                // case DONE only closes the dialog.
                mListener?.onDateRangeChange(start.toDouble(), end.toDouble())
            }
            .setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }

        return builder.create()

    }
}
