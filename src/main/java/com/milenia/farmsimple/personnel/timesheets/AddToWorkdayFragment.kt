/*
 * Shows a dialog where the user picks whether to add a manual work entry or a break entry to a
 * workday, reports that choice through the optional listener and then closes. onCreateDialog
 * builds an AlertDialog around the inflated layout with only a Cancel button. The two choice
 * buttons are wired later, in onResume, when the dialog's views can be found.
 */
package com.milenia.farmsimple.personnel.timesheets

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.personnel.TimesheetEntryType

class AddToWorkdayFragment(private val mListener: OnFragmentInteractionListener? = null) : DialogFragment() {

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(workdayEntryType: TimesheetEntryType)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.fragment_add_to_workday, null)

        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        return builder.create()
    }

    override fun onResume() {
        super.onResume()
        val d = dialog as AlertDialog
        val newWorkEntryButton: Button? = d.findViewById(R.id.new_work_entry_button)
        // The !! throws if the inflated layout has no view with this id. If no listener was
        // passed, the choice is dropped but the dialog still closes.
        newWorkEntryButton!!
            .setOnClickListener {
                mListener?.onFragmentInteraction(TimesheetEntryType.WorkManual)
                dismiss()
            }
        val newBreakEntryButton: Button? = d.findViewById(R.id.new_break_entry_button)
        newBreakEntryButton!!
            .setOnClickListener {
                mListener?.onFragmentInteraction(TimesheetEntryType.WorkBreak)
                dismiss()
            }
    }
}
