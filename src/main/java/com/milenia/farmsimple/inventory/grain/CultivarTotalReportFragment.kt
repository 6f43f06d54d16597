/*
 * Offers a choice between a Summary report and a Details report for a cultivar total. The choice
 * goes to the listener given in the constructor, and then the dialog closes. onCreateDialog builds
 * an AlertDialog from a custom layout with only a Cancel button. onResume wires the two report
 * buttons, once the dialog and its views exist.
 */
package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.milenia.farmsimple.R

class CultivarTotalReportFragment(
    private val mListener: OnFragmentInteractionListener? = null
) : DialogFragment() {

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(cultivarTotalReportType : CultivarReportType)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is not saved, so a copy re-created after rotation or process restore
        // closes itself rather than offer reports it cannot hand back.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater: LayoutInflater = requireActivity().layoutInflater
        // The parent is null because the AlertDialog provides the container for the view.
        val view = inflater.inflate(R.layout.fragment_cultivar_total_report, null)

        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        return builder.create()
    }

    override fun onResume() {
        super.onResume()

        // Both buttons are found through the dialog, and the !! throws if the layout lacks either
        // id.
        val alertDialog = dialog as AlertDialog

        val summaryButton = alertDialog.findViewById<Button>(R.id.cultivar_total_report_summary_button)!!
        summaryButton.setOnClickListener {
            // If no listener was given, tapping a report button only closes the dialog.
            mListener?.onFragmentInteraction(CultivarReportType.Summary)
            this.dismiss()
        }
        val detailsButton = alertDialog.findViewById<Button>(R.id.cultivar_total_report_details_button)!!
        detailsButton.setOnClickListener {
            mListener?.onFragmentInteraction(CultivarReportType.Details)
            this.dismiss()
        }

    }



}
