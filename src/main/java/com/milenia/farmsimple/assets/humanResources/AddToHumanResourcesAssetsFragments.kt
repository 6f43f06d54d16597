/*
 * Shows a dialog that offers shortcuts for creating human-resources items, each of which opens its
 * own detail activity. onCreateDialog builds the AlertDialog with an inflated custom view and a
 * Cancel button. onResume then shows or hides each section according to a feature check and wires
 * up its button. The host activity receives a callback only if it implements
 * OnFragmentInteractionListener.
 */
package com.milenia.farmsimple.assets.humanResources

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * A simple [DialogFragment] subclass.
 *
 */
class AddToHumanResourcesAssetsFragments : DialogFragment() {

    /**
     * Set in onAttach only when the host implements the interface, so it stays null otherwise and
     * the ?. call skips the callback.
     */
    private var mListener: OnFragmentInteractionListener? = null

    /**
     * Builds the dialog; cancelling it reports back through the listener.
     */

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val v = requireActivity().layoutInflater
                .inflate(R.layout.fragment_add_to_human_resources_assets, null)

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Add to Human Resources")
        builder.setView(v)

        // Only Cancel calls the listener, and always with false; the buttons wired in onResume
        // dismiss without any callback.
        builder.setNegativeButton("Cancel") { dialog, _ ->
            mListener?.onFragmentInteraction(false)
            dialog.dismiss()
        }

        return builder.create()

    }

    fun interface OnFragmentInteractionListener {
        fun onFragmentInteraction(authenticated: Boolean)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment keeps no reference to the detached activity.
        mListener = null
    }


    override fun onResume() {
        super.onResume()
        // The views are looked up here rather than in onCreateDialog, after the AlertDialog has
        // been shown and its content view installed.
        val d = dialog as AlertDialog
        val addInductionTemplateLayout = d.findViewById<LinearLayout>(R.id.add_induction_template_layout)
        val addWorkTypeLayout = d.findViewById<LinearLayout>(R.id.add_work_type_layout)

        // The two checks are independent, so none, one or both sections can appear; click
        // listeners are set again on every resume.
        if (GeneralHelper.hrFeaturesAvailable()) {
            addInductionTemplateLayout.visibility = View.VISIBLE
            val addInductionTemplateButton = d.findViewById<Button>(R.id.add_induction_template_button)
            addInductionTemplateButton.setOnClickListener {
                val instIntent = Intent(d.context, InductionTemplateDetailActivity::class.java)
                startActivity(instIntent)
                dismiss()
            }
        } else {
            addInductionTemplateLayout.visibility = View.GONE
        }

        if (GeneralHelper.enterpriseAvailable()) {
            addWorkTypeLayout.visibility = View.VISIBLE
            val addWorkTypeButton = d.findViewById<Button>(R.id.add_work_type_button)
            addWorkTypeButton.setOnClickListener {
                val workIntent = Intent(d.context, WorkTypeDetailActivity::class.java)
                startActivity(workIntent)
                dismiss()
            }
        } else {
            addWorkTypeLayout.visibility = View.GONE
        }

    }

    companion object {

        /**
         * Use this factory method to create a new instance of this fragment.
         *
         * @return A new instance of fragment AddToHumanResourcesAssetsFragments.
         */
        fun newInstance(): AddToHumanResourcesAssetsFragments {
            val fragment = AddToHumanResourcesAssetsFragments()
            // An empty Bundle, since the fragment reads no arguments.
            fragment.arguments = Bundle()
            return fragment
        }

    }

}
