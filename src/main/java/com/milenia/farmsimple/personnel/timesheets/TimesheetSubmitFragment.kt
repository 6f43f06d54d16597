package com.milenia.farmsimple.personnel.timesheets

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.personnel.TimesheetStatus
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * A simple [DialogFragment] subclass.
 * Use the [TimesheetSubmitFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TimesheetSubmitFragment : DialogFragment() {
    private var ownTimesheet = false
    private var status: TimesheetStatus? = null

    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            ownTimesheet = it.getBoolean(ARG_OWN_TIMESHEET_ID)
            // A status int that maps to no TimesheetStatus falls back to NotSubmitted.
            status = TimesheetStatus.valueOf(it.getInt(ARG_STATUS_ID)) ?: TimesheetStatus.NotSubmitted
        }
    }

    /**
     * Buttons are only wired in onResume, once the dialog's view exists, so this just builds the
     * shell.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        // The parent is null because the AlertDialog supplies its own container for the view.
        val view = inflater.inflate(R.layout.fragment_timesheet_submit, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        return builder.create()
    }

    /**
     * The host context must implement the listener, otherwise attaching fails with a
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mListener = if (context is OnFragmentInteractionListener) {
            context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference means a click after detach reaches no host, because the calls use
        // ?.
        mListener = null
    }

    /**
     * Runs on every resume, so visibility and click handlers are reapplied each time the dialog
     * returns.
     */
    override fun onResume() {
        super.onResume()

        // This cast holds because onCreateDialog always returns an AlertDialog.
        val dialog = dialog as AlertDialog
        val submitButtonView = dialog.findViewById<View>(R.id.submit_button_view)
        val resetButtonView = dialog.findViewById<View>(R.id.reset_timesheet_button_view)
        val unapproveButtonView = dialog.findViewById<View>(R.id.unapprove_button_view)
        val approveButtonView = dialog.findViewById<View>(R.id.approve_button_view)
        val rejectButtonView = dialog.findViewById<View>(R.id.reject_button_view)
        val disclaimerButtonView = dialog.findViewById<View>(R.id.disclaimer_button_view)
        val disclaimerButton = dialog.findViewById<Button>(R.id.disclaimer_button)

        // Export visibility is never set here, and neither is the disclaimer's for another user's
        // timesheet, so the layout defaults apply to them.
        if (ownTimesheet) {

            // A null status takes the else branch, which hides both submit and reset.
            val status = status ?: -1
            when (status) {
                // If timesheet is rejected, allow the submitter to resubmit.
                TimesheetStatus.NotSubmitted, TimesheetStatus.Rejected -> {
                    // Show the submit button.
                    submitButtonView.visibility = View.VISIBLE
                    // Make sure the CLEAR TIMESHEET button is hidden.
                    resetButtonView.visibility = View.GONE
                }
                // Else, if the timesheet is submitted, the CLEAR TIMESHEET button should be shown.
                TimesheetStatus.Submitted -> {
                    // Hide the submit button.
                    submitButtonView.visibility = View.GONE
                    // Make sure the CLEAR TIMESHEET button is shown.
                    resetButtonView.visibility = View.VISIBLE
                }
                else -> {
                    // Hide the submit button.
                    submitButtonView.visibility = View.GONE
                    // Make sure the reset button is hidden.
                    resetButtonView.visibility = View.GONE
                }
            }

            // Under isBoolah the button always shows with fixed text; otherwise it shows only when
            // a disclaimer text is configured.
            if (GeneralHelper.isBoolah()) {
                disclaimerButtonView.visibility = View.VISIBLE
                disclaimerButton.text = "Boolah Guidelines"
            } else {
                if (GeneralHelper.timesheetSettings.timesheetDisclaimer.isNotEmpty()) {
                    disclaimerButtonView.visibility = View.VISIBLE
                } else {
                    disclaimerButtonView.visibility = View.GONE
                }
            }

            // Do not allow the timesheet submitter to approve/unapprove or reject.
            approveButtonView.visibility = View.GONE
            unapproveButtonView.visibility = View.GONE
            rejectButtonView.visibility = View.GONE
        } else {
            // Hide the submit button.
            submitButtonView.visibility = View.GONE

            val status = status ?: -1
            // Admin controls by status: Submitted shows reset, approve and reject; Approved shows
            // reset, unapprove and reject; Rejected shows approve only; anything else shows none.
            when (status) {
                // If the timesheet is submitted, allow the admin to approve or reject.
                TimesheetStatus.Submitted -> {
                    // Show the reset button.
                    resetButtonView.visibility = View.VISIBLE
                    // Allow admin to approve or reject the timesheet.
                    approveButtonView.visibility = View.VISIBLE
                    unapproveButtonView.visibility = View.GONE
                    rejectButtonView.visibility = View.VISIBLE
                }
                TimesheetStatus.Approved -> {
                    // Show the reset button.
                    resetButtonView.visibility = View.VISIBLE
                    // Allow admin to unapprove the timesheet.
                    approveButtonView.visibility = View.GONE
                    unapproveButtonView.visibility = View.VISIBLE
                    rejectButtonView.visibility = View.VISIBLE
                }
                TimesheetStatus.Rejected -> {
                    // Hide the reset button.
                    resetButtonView.visibility = View.GONE
                    // Allow admin to approve the timesheet.
                    approveButtonView.visibility = View.VISIBLE
                    unapproveButtonView.visibility = View.GONE
                    rejectButtonView.visibility = View.GONE
                }
                else -> {
                    resetButtonView.visibility = View.GONE
                    approveButtonView.visibility = View.GONE
                    unapproveButtonView.visibility = View.GONE
                    rejectButtonView.visibility = View.GONE
                }
            }
        }

        // Each button reports its action to the host and then dismisses the dialog.
        dialog.findViewById<Button>(R.id.submit_button).setOnClickListener {
            mListener?.onFragmentInteraction(TimesheetSubmitAction.Submit)
            (this@TimesheetSubmitFragment.dialog as AlertDialog).dismiss()
        }
        dialog.findViewById<Button>(R.id.reset_timesheet_button).setOnClickListener {
            mListener?.onFragmentInteraction(TimesheetSubmitAction.Reset)
            (this@TimesheetSubmitFragment.dialog as AlertDialog).dismiss()
        }
        dialog.findViewById<Button>(R.id.approve_button).setOnClickListener {
            mListener?.onFragmentInteraction(TimesheetSubmitAction.Approve)
            (this@TimesheetSubmitFragment.dialog as AlertDialog).dismiss()
        }
        dialog.findViewById<Button>(R.id.unapprove_button).setOnClickListener {
            mListener?.onFragmentInteraction(TimesheetSubmitAction.Submit)
            (this@TimesheetSubmitFragment.dialog as AlertDialog).dismiss()
        }
        dialog.findViewById<Button>(R.id.reject_button).setOnClickListener {
            mListener?.onFragmentInteraction(TimesheetSubmitAction.Reject)
            (this@TimesheetSubmitFragment.dialog as AlertDialog).dismiss()
        }
        disclaimerButton.setOnClickListener {
            mListener?.onFragmentInteraction(TimesheetSubmitAction.BoolahGuidelines)
            (this@TimesheetSubmitFragment.dialog as AlertDialog).dismiss()
        }
        dialog.findViewById<Button>(R.id.export_as_pdf_button).setOnClickListener {
            mListener?.onFragmentInteraction(TimesheetSubmitAction.ExportPdf)
            (this@TimesheetSubmitFragment.dialog as AlertDialog).dismiss()
        }
    }

    /**
     * Implemented by the host activity, which is checked in onAttach.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(action: TimesheetSubmitAction)
    }

    companion object {
        // the fragment initialization parameters
        private const val ARG_OWN_TIMESHEET_ID = "own_timesheet"
        private const val ARG_STATUS_ID = "status"
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param ownTimesheet Whether the timesheet belongs to the current user.
         * @param status The timesheet status value.
         * @return A new instance of fragment TimesheetSubmitFragment.
         */
        fun newInstance(ownTimesheet: Boolean, status: Int): TimesheetSubmitFragment {
            // The arguments go in a Bundle so they survive the fragment being recreated. The
            // status travels as an Int and is decoded in onCreate.
            val timesheetSubmitFragment = TimesheetSubmitFragment()
            val args = Bundle()
            args.putBoolean(ARG_OWN_TIMESHEET_ID, ownTimesheet)
            args.putInt(ARG_STATUS_ID, status)
            timesheetSubmitFragment.arguments = args
            return timesheetSubmitFragment
        }
    }
}
