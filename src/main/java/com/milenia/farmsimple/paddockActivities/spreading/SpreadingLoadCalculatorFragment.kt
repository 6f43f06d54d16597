/*
 * Shows a dialog where the user picks the area a spreading's inputs are applied to, in half-unit
 * steps, and feeds that area to a fertiliser calculator list. newInstance packs the spreading and
 * the starting area as arguments, and onCreate reads them back. onCreateDialog then inflates the
 * layout and wires the slider, the minus and plus buttons and the list. The buttons change the
 * area and move the slider. The slider's listener then sets the area from its progress, refreshes
 * the label and pushes the value to the adapter.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.utils.GeneralHelper

import kotlin.math.roundToInt

class SpreadingLoadCalculatorFragment : BaseDialogFragment() {

    /**
     * Area currently fed to the calculator; once the slider has moved, it sits on a multiple of
     * 0.5.
     */
    private var areaInApplication: Double = 0.0
    /**
     * Upper bound in area units, set in setupLoadCalculatorDetails to the starting area doubled
     * and rounded; it stays 0 when no spreading was passed.
     */
    private var maxArea: Int = 0
    private var spreading: Spreading? = null
    /**
     * Kept so the button handlers can find the slider after the dialog has been built.
     */
    private var dialogView: View? = null
    private var calculatorRecyclerView: RecyclerView? = null
    /**
     * Created with the fragment, so it exists before the list is wired and before any slider
     * callback runs.
     */
    private var calculatorAdapter = FertiliserCalculatorRecyclerViewAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the spreading stays null and the area stays 0.0, so the dialog shows
        // the bare layout with no title and no handlers.
        arguments?.let {
            spreading = it.getParcelable(ARG_SPREADING)
            areaInApplication = it.getDouble(ARG_TOTAL_SIZE)

        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The view must exist before setupLoadCalculatorDetails runs and before any button handler
        // reads it through dialogView; activity must be attached at this point.
        dialogView = activity!!.layoutInflater.inflate(R.layout.fragment_input_calculator, null)

        val builder = AlertDialog.Builder(activity)
        spreading?.let { builder?.setTitle("Load Calculator") }

        builder?.setView(dialogView)

        setupLoadCalculatorDetails(dialogView!!)

        // DONE only dismisses the dialog.
        builder?.setPositiveButton("DONE", DialogInterface.OnClickListener {
            dialog, _ -> dialog.dismiss()
        })

        return builder.create()
    }

    private fun setupLoadCalculatorDetails(view: View) {
        // Everything below runs only when a spreading is present. Example: a starting area of 12.3
        // gives maxArea = round(24.6) = 25, a slider max of 50 half-steps and a start progress of
        // 25, so the label reads 12.3 until the slider first moves and then shows progress / 2.
        spreading?.let { spreading ->
            maxArea = (areaInApplication * 2.0).roundToInt()

            view.findViewById<TextView>(R.id.area_in_app_actual_text_view).text = GeneralHelper.doubleToString(areaInApplication, 1)
            view.findViewById<TextView>(R.id.area_in_app_max_text_view).text = "MAX $maxArea"
            view.findViewById<SeekBar>(R.id.area_in_app_seek_bar).let { seekBar ->
                seekBar.max = maxArea * 2
                // Progress counts half-units, so a progress of p stands for an area of p / 2.
                seekBar.progress = (areaInApplication * 2.0).roundToInt()
                seekBar.setOnSeekBarChangeListener(object:SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // Fires for user drags and for progress set by the buttons, so both paths
                        // update the label and the adapter here.
                        areaInApplication = progress.toDouble() / 2
                        view.findViewById<TextView>(R.id.area_in_app_actual_text_view)?.apply {
                            text = GeneralHelper.doubleToString(areaInApplication, 1)
                        }
                        calculatorAdapter.let {
                            calculatorAdapter.setAreaInApplication(areaInApplication)
                            calculatorAdapter.notifyDataSetChanged()
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })
            }

            // Each button changes the area by 0.5 and then moves the slider, whose listener does
            // the rest.
            view.findViewById<ImageButton>(R.id.area_in_app_minus_button).setOnClickListener {
                subtractFromApplication()
            }

            view.findViewById<ImageButton>(R.id.area_in_app_add_button).setOnClickListener {
                addToApplication()
            }

            // Set the adapter
            calculatorRecyclerView = view.findViewById(R.id.inputCalcList)
            calculatorRecyclerView?.let {
                with(it) {
                    layoutManager = LinearLayoutManager(activity)
                    adapter = calculatorAdapter
                }
            }

            // Inputs are set before the area, and then the whole list is redrawn.
            calculatorAdapter.let {
                calculatorAdapter.setSpreadingInputs(spreading.inputs)
                calculatorAdapter.setAreaInApplication(areaInApplication)
                calculatorAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun subtractFromApplication() {
        // Stepping down stops once the area is 0 or less.
        val high = 0.0

        if (areaInApplication > high) {
            areaInApplication -= 0.5
            dialogView?.let {
                val seekBar: SeekBar? = it.findViewById(R.id.area_in_app_seek_bar)
                seekBar?.apply {
                    // Setting progress triggers the slider listener, which recomputes the area as
                    // progress / 2.
                    progress = (areaInApplication * 2).roundToInt()
                }
            }
        }
    }

    private fun addToApplication() {
        // Steps up only while the area is below maxArea, the same value the slider's max stands
        // for.
        if (areaInApplication < maxArea) {
            areaInApplication += 0.5
            dialogView?.let {
                val seekBar: SeekBar? = it.findViewById(R.id.area_in_app_seek_bar)
                seekBar?.apply {
                    progress = (areaInApplication * 2).roundToInt()
                }
            }
        }
    }

    companion object {

        const val ARG_TOTAL_SIZE = "total_size"
        const val ARG_SPREADING = "spreading"

        /**
         * Stores the spreading as a Parcelable and the size as a double, under the keys that
         * onCreate reads back.
         */
        fun newInstance(spreading: Spreading, totalSize : Double) =
            SpreadingLoadCalculatorFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_SPREADING, spreading)
                    putDouble(ARG_TOTAL_SIZE, totalSize)
                }
            }
    }

}
