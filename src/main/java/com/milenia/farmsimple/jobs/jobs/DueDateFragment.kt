/*
 * Shows a date picker preset to the job's due date and, on CHANGE, writes the picked day back to
 * the job. The job comes in as a Parcelable argument from newInstance. dueDate is kept in seconds,
 * so it is scaled to milliseconds for display and back to seconds when saving.
 */
package com.milenia.farmsimple.jobs.jobs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.jobs.Job

import java.util.Calendar
import java.util.Date

class DueDateFragment : BaseDialogFragment() {

    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = if (arguments != null) {
            requireArguments().getParcelable(ARG_JOB)
        } else {
            null
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.fragment_due_date_details, null)
        val datePicker = view.findViewById<DatePicker>(R.id.due_date_picker)
        val builder = AlertDialog.Builder(activity)
        if (job != null) {
            // A dueDate of zero or less leaves the picker at its initial date; a dueDate of 1.5
            // would become a Date of 1500 ms.
            if (job!!.dueDate > 0.0) {
                val calendar = Calendar.getInstance()
                val javaDate: Date = Date((job!!.dueDate * 1000).toLong())
                calendar.time = javaDate
                datePicker.updateDate(
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH],
                    calendar[Calendar.DAY_OF_MONTH]
                )
            }
        }
        builder.setView(view)
            .setPositiveButton("CHANGE") { dialog, id ->
                // if original value changed then update new value
                if (job != null) {
                    // Only year, month and day are replaced, so the saved timestamp carries the
                    // current time of day from getInstance.
                    val calendar = Calendar.getInstance()
                    calendar[datePicker.year, datePicker.month] = datePicker.dayOfMonth
                    // Integer division drops the milliseconds, so 1500 ms becomes 1 second.
                    val timestampDouble = (calendar.timeInMillis/1000)

                    // Compares whole seconds against the stored value truncated to Long, and
                    // writes only when they differ.
                    if (timestampDouble != (job!!.dueDate).toLong()) {
                        job?.update(hashMapOf("dueDate" to timestampDouble))
                    }
                }
            }
            .setNegativeButton("CANCEL") { dialog, id ->
                dialog.dismiss()
            }
        return builder.create()
    }

    companion object {
        private const val ARG_JOB = "job"

        fun newInstance(job: Job): DueDateFragment {
            val fragment = DueDateFragment()
            val args = Bundle()
            args.putParcelable(ARG_JOB, job)
            fragment.arguments = args
            return fragment
        }
    }
}
