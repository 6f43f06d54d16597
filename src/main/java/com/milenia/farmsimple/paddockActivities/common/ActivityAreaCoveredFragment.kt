/*
 * Shows a dialog for choosing an area covered in steps of 0.5, using a seek bar and minus and plus
 * buttons. The range runs from 0 to about twice the area passed in. newInstance stores the
 * harvest, maintenance and area in the fragment arguments, and onCreate reads them back.
 * onCreateDialog then builds the view and wires the controls, and DONE hands the chosen value and
 * the current paddock units to the listener. The seek bar listener, both buttons and doneClicked
 * all read and write the same areaCovered field.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.utils.GeneralHelper

import kotlin.math.roundToInt

class ActivityAreaCoveredFragment(private val mListener: OnActivityAreaCoveredDoneListener? = null) : BaseDialogFragment() {

    // The record being edited
    private var harvest: Harvest? = null
    private var maintenance: Maintenance? = null
    /**
     * Current value in paddock units: it starts as the record's area and is reported when DONE is
     * pressed.
     */
    private var areaCovered = 0.0

    /**
     * Upper bound for the plus button, twice the starting area rounded, so 12.3 gives 25.
     */
    private var maxArea = 0

    /**
     * Kept so the button handlers can reach the seek bar after the dialog has been built.
     */
    private var dialogView : View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            harvest = requireArguments().getParcelable(ARG_HARVEST)
            maintenance= requireArguments().getParcelable(ARG_MAINTENANCE)
            // getDouble gives 0.0 if the key is absent, and then the whole range collapses to 0.
            areaCovered = requireArguments().getDouble(ARG_AREA_IN_RECORD)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val inflater = requireActivity().layoutInflater
        dialogView = inflater.inflate(R.layout.fragment_area_covered, null)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Area Covered")
        builder.setView(dialogView)
        setupAreaCoveredDetails(dialogView!!)
        builder.setPositiveButton("DONE") { dialog, _ ->
            doneClicked()
            dialog.dismiss()
        }
        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }
        return builder.create()
    }

    // Adjust the width of the dialog
    override fun onStart() {
        super.onStart()
        // By onStart the dialog has been created, so its window exists; this widens it to full
        // screen width.
        val window = dialog!!.window!!
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    // Setup the area covered UI
    @SuppressLint("SetTextI18n")
    private fun setupAreaCoveredDetails(root: View) {

        // If neither record was given, the labels keep their layout defaults and the seek bar and
        // buttons get no listeners.
        if (harvest != null || maintenance != null) {
            // Set area covered details
            root.findViewById<TextView>(R.id.area_title_text_view).text = "AREA COVERED (" + GeneralHelper.Factory.getGeneral().paddockUnits().string() + ")"
            root.findViewById<TextView>(R.id.area_actual_text_view).text = areaCovered.toString()
            root.findViewById<TextView>(R.id.area_min_text_view).text = "MIN 0"
            root.findViewById<TextView>(R.id.area_max_text_view).text = "MAX " + (areaCovered * 2).roundToInt()
            maxArea = (areaCovered * 2).roundToInt()
            // The seek bar moves in steps of 0.5
            val seekBar = root.findViewById<SeekBar>(R.id.area_seek_bar)
            // Progress counts half-units, so progress is area times 2 and max is area times 4:
            // area 2.5 gives max 10, progress 5, range 0 to 5.0.
            seekBar.max = (areaCovered * 2 * 2).roundToInt()
            seekBar.progress = (areaCovered * 2).roundToInt()
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Converts half-units back to area: progress 7 gives 3.5.
                    areaCovered = progress.toDouble() / 2
                    root.findViewById<TextView>(R.id.area_actual_text_view)?.text = areaCovered.toString()
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
            root.findViewById<ImageButton>(R.id.area_minus_button).setOnClickListener{
                subtractFromAreaCovered()
            }
            root.findViewById<ImageButton>(R.id.area_add_button).setOnClickListener{
                addToAreaCovered()
            }
        }
    }

    private fun subtractFromAreaCovered() {
        if (areaCovered > 0.0) {
            // Setting the progress below fires onProgressChanged, which recomputes areaCovered
            // from the rounded progress and refreshes the text. For example, 1.3 becomes 0.8,
            // progress round(1.6) is 2, and the value settles at 1.0.
            areaCovered -= 0.5
            dialogView?.findViewById<SeekBar>(R.id.area_seek_bar)?.progress = (areaCovered * 2).roundToInt()
        }
    }

    private fun addToAreaCovered() {
        // Stops the value from passing maxArea; the seek bar listener again re-derives the value
        // from the new progress.
        if (areaCovered < maxArea) {
            areaCovered += 0.5
            dialogView?.findViewById<SeekBar>(R.id.area_seek_bar)?.progress = (areaCovered * 2).roundToInt()
        }
    }

    fun doneClicked() {
        // The units are read at click time, not when the dialog opened.
        mListener?.onActivityAreaCoveredDone(areaCovered,  GeneralHelper.Factory.getGeneral().paddockUnits())
    }

    /*
        Callback for when the area covered has been chosen.
     */
    interface OnActivityAreaCoveredDoneListener {
        fun onActivityAreaCoveredDone(areaCovered: Double, areaCoveredUnits: PaddockUnits)
    }

    companion object {
        // Keys for the fragment arguments
        private const val ARG_HARVEST = "harvest"
        private const val ARG_MAINTENANCE= "maintenance"
        private const val ARG_AREA_IN_RECORD = "area_in_record"

        /**
         * If area is omitted it defaults to 1000.0, giving a range of 0 to 2000. The listener goes
         * to the constructor, while the records and area go into arguments.
         */
        fun newInstance(listener: OnActivityAreaCoveredDoneListener?, harvest: Harvest? = null, maintenance: Maintenance? = null, area: Double = 1000.0): ActivityAreaCoveredFragment {
            val fragment = ActivityAreaCoveredFragment(listener)
            val args = Bundle()
            args.putParcelable(ARG_HARVEST, harvest)
            args.putParcelable(ARG_MAINTENANCE, maintenance)
            args.putDouble(ARG_AREA_IN_RECORD, area)
            fragment.arguments = args
            return fragment
        }
    }
}
