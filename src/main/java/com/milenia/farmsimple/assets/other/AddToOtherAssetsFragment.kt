/*
 * Shows a small dialog whose three buttons each open a detail screen for adding a nozzle, a water
 * licence or a checklist template, and then dismiss the dialog. The host activity is picked up as
 * a listener in onAttach and dropped in onDetach. The buttons are found in the dialog and wired in
 * onResume, after onCreateDialog has built the dialog from the inflated layout. Cancel is the only
 * action that reports back, sending false to the listener.
 */
package com.milenia.farmsimple.assets.other

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.milenia.farmsimple.R

class AddToOtherAssetsFragment : DialogFragment() {
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(authenticated: Boolean)
    }

    /**
     * Stays null when the host does not implement the interface, so every call on it is guarded.
     */
    private var mListener: OnFragmentInteractionListener? = null

    companion object {
        fun newInstance(): AddToOtherAssetsFragment {
            val frag = AddToOtherAssetsFragment()
            val args = Bundle()

            frag.arguments = args
            return frag
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater: LayoutInflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.fragment_add_to_other_assets, null)
        val builder = AlertDialog.Builder(activity)

        builder.setTitle("Add to Other Assets")
        builder.setView(view)
        // The asset buttons dismiss without notifying the listener; only Cancel reports, and
        // always with false.
        builder.setNegativeButton("Cancel") { dialog, _ ->
            if (mListener != null) {
                mListener!!.onFragmentInteraction(false)
            }
            dialog.dismiss()
        }

        return builder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onResume() {
        super.onResume()
        // The cast holds because onCreateDialog returns a dialog from AlertDialog.Builder.
        // findViewById on the dialog searches the layout set there, so the buttons only exist once
        // the dialog has been created.
        val d = dialog as AlertDialog
        // Each button starts its screen from the dialog's context and then dismisses, so the
        // dialog is gone when the user comes back.
        d.findViewById<Button>(R.id.add_nozzle_button).setOnClickListener {
            val intent = Intent(d.context, NozzleDetailActivity::class.java)
            startActivity(intent)
            dismiss()
        }
        d.findViewById<Button>(R.id.add_water_licence_button).setOnClickListener {
            val intent = Intent(d.context, WaterLicenceDetailActivity::class.java)
            startActivity(intent)
            dismiss()
        }
        d.findViewById<Button>(R.id.add_checklist_template_button).setOnClickListener {
            val intent = Intent(d.context, ChecklistTemplateDetailActivity::class.java)
            startActivity(intent)
            dismiss()
        }
    }
}
