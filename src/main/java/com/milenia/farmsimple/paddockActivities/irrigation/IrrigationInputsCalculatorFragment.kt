/*
 * Shows a dialog where the user sets an area in application with a seek bar and minus/plus
 * buttons, and passes that area to a list adapter that shows the irrigation's inputs. onCreate
 * reads the irrigation and starting area from the fragment arguments before onCreateDialog
 * inflates and wires the view. The buttons change the shared area field in 0.5 steps and move the
 * seek bar. The seek bar listener then turns progress back into an area, updates the label and
 * pushes the value to the adapter.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.utils.GeneralHelper
import kotlin.math.roundToInt

class IrrigationInputsCalculatorFragment : BaseDialogFragment() {
    private var dialogView: View? = null
    private var calculatorRecyclerView: RecyclerView? = null
    private var calculatorAdapter = IrrigationCalculatorRecyclerViewAdapter()
    private var irrigation: Irrigation? = null
    /**
     * Starts as the total size passed in and afterwards holds the value shown in the label, in
     * steps of half a unit.
     */
    private var areaInApplication: Double = 0.0
    /**
     * Upper bound for the seek bar and the add button, set to twice the starting area once setup
     * runs; it stays 0 until then.
     */
    private var maxArea: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            irrigation = requireArguments().getParcelable(ARG_IRRIGATION)
            areaInApplication = requireArguments().getDouble(ARG_TOTAL_SIZE)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_input_calculator, null)
        val builder = AlertDialog.Builder(activity)
        // Without an irrigation the dialog gets no title and setup wires nothing, leaving only the
        // DONE button.
        if (irrigation != null) {
            builder.setTitle("Inputs Calculator")
        }

        builder.setView(dialogView)

        // Needs dialogView already inflated; its views are looked up from it.
        setupLoadCalculatorDetails(dialogView!!)

        builder.setPositiveButton("DONE") { dialog, _ ->
            dialog.dismiss()
        }
        return builder.create()
    }


    private fun setupLoadCalculatorDetails(dialogView: View) {
        if (irrigation != null) {
            // Example: a starting area of 3.2 gives maxArea 6 (6.4 rounded), a seek bar max of 12
            // half units and a starting progress of 6, so the bar begins at 3.0 while the label
            // still reads 3.2.
            maxArea = (this.areaInApplication * 2).roundToInt()

            dialogView.findViewById<TextView>(R.id.area_in_app_actual_text_view).text = GeneralHelper.doubleToString(areaInApplication, 1)
            dialogView.findViewById<TextView>(R.id.area_in_app_max_text_view).text = "MAX $maxArea"

            // Seek bar progress counts in half units of area
            val seekBar = dialogView.findViewById<SeekBar>(R.id.area_in_app_seek_bar)
            seekBar.max = maxArea * 2
            seekBar.progress = (this.areaInApplication * 2).roundToInt()
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Example: progress 7 gives an area of 3.5. The button handlers also reach the
                    // adapter through this listener, because setting progress in code calls it
                    // when the value changes.
                    areaInApplication = progress.toDouble() / 2
                    val textView = dialogView.findViewById<TextView>(R.id.area_in_app_actual_text_view)
                    textView?.text = GeneralHelper.doubleToString(areaInApplication, 1)
                    calculatorAdapter.areaInApplication = areaInApplication
                    calculatorAdapter.notifyDataSetChanged()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            dialogView.findViewById<ImageButton>(R.id.area_in_app_minus_button).setOnClickListener { subtractFromApplication() }
            dialogView.findViewById<ImageButton>(R.id.area_in_app_add_button).setOnClickListener { addToApplication() }


            // Setup calculator list
            calculatorRecyclerView = dialogView.findViewById(R.id.inputCalcList)
            if (calculatorRecyclerView != null) {
                calculatorRecyclerView!!.layoutManager = LinearLayoutManager(activity)
                calculatorRecyclerView!!.adapter = calculatorAdapter
            }
            // The inputs and the starting area are both set before one full refresh of the list.
            calculatorAdapter.inputs = irrigation!!.inputs
            calculatorAdapter.areaInApplication = this.areaInApplication
            calculatorAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The guard stops the area going below zero. Example: from 3.2 one step gives 2.7, progress
     * rounds to 5, and the listener then resets the area to 2.5.
     */
    private fun subtractFromApplication() {
        if (areaInApplication > 0.0) {
            areaInApplication -= 0.5
            val seekBar = dialogView?.findViewById<SeekBar>(R.id.area_in_app_seek_bar)
            if (seekBar != null) {
                seekBar.progress = (areaInApplication * 2).roundToInt()
            }
        }
    }

    private fun addToApplication() {
        // The guard keeps the area at or below maxArea, so from 5.5 one step reaches 6 and further
        // taps do nothing.
        if (areaInApplication < maxArea) {
            areaInApplication += 0.5
            val seekBar = dialogView?.findViewById<SeekBar>(R.id.area_in_app_seek_bar)
            if (seekBar != null) {
                seekBar.progress = (areaInApplication * 2).roundToInt()
            }
        }
    }

    companion object {
        const val ARG_IRRIGATION = "irrigation"
        const val ARG_TOTAL_SIZE = "total_size"


        /**
         * The irrigation and total size go into the arguments bundle, where onCreate reads them
         * back under the same keys.
         */
        @Suppress("SameParameterValue")
        fun newInstance(irrigation: Irrigation, totalSize: Double): IrrigationInputsCalculatorFragment {
            val fragment = IrrigationInputsCalculatorFragment()
            val args = Bundle()
            args.putParcelable(ARG_IRRIGATION, irrigation)
            args.putDouble(ARG_TOTAL_SIZE, totalSize)
            fragment.arguments = args
            return fragment
        }
    }
}
