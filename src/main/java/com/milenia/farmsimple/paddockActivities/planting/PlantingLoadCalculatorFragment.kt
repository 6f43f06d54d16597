/*
 * Shows a dialog where the user sets how much area an application covers, from zero up to about
 * twice the starting area, in half-unit steps, and passes that area to a list adapter that shows
 * each planting input against it. newInstance packs the planting and starting area into arguments,
 * onCreate reads them back, and onCreateDialog inflates the layout and wires it through
 * setupLoadCalculatorDetails. After setup, the seek bar listener is what updates the shown area
 * and the adapter. The plus and minus buttons only change areaInApplication and move the seek bar,
 * which then runs that same listener.
 */
package com.milenia.farmsimple.paddockActivities.planting

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.utils.GeneralHelper

import kotlin.math.roundToInt

class PlantingLoadCalculatorFragment : BaseDialogFragment() {

    private var dialogView : View? = null
    private var planting: Planting? = null

    private var calculatorRecyclerView : RecyclerView? = null
    /**
     * Created with the fragment and given its inputs and area during setup.
     */
    private var calculatorAdapter = PlantingCalculatorRecyclerViewAdapter()

    /**
     * Starts as the argument value, which may not be a half step, and is snapped to progress / 2
     * once the seek bar listener runs.
     */
    private var areaInApplication : Double = 0.0
    /**
     * Upper limit for the plus button; the seek bar's range is twice this.
     */
    private var maxArea : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, planting stays null and the area stays 0.0, so the dialog shows the
        // bare layout with no title and nothing wired.
        arguments?.let {
            planting = it.getParcelable(ARG_PLANTING)
            areaInApplication = it.getDouble(ARG_TOTAL_SIZE)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val fragmentActivity = requireActivity()
        val inflater : LayoutInflater = fragmentActivity.layoutInflater
        dialogView = inflater.inflate(R.layout.fragment_input_calculator, null)
        val builder : AlertDialog.Builder = AlertDialog.Builder(fragmentActivity)
        if (planting != null){
            builder.setTitle("Load Calculator")
        }
        builder.setView(dialogView)

        // dialogView was just assigned, so the !! cannot fail here; setup must run before create
        // so the listeners are in place when the dialog shows.
        setupLoadCalculatorDetails(dialogView!!)

        builder.setPositiveButton("DONE") { dialog, _ ->
            dialog.dismiss()
        }

        return builder.create()
    }

    private fun setupLoadCalculatorDetails(view: View){
        planting.let { planting ->
            if (planting != null){

                // For example, a starting area of 3.3 gives 6.6, which rounds to 7.
                maxArea = (areaInApplication * 2.0).roundToInt()

                view!!.findViewById<TextView>(R.id.area_in_app_actual_text_view).text = GeneralHelper.doubleToString(areaInApplication, 1)

                view.findViewById<TextView>(R.id.area_in_app_max_text_view).text = "MAX " + maxArea.toString()

                // The seek bar works in half steps, so its range is doubled
                val seekBar = view.findViewById<SeekBar>(R.id.area_in_app_seek_bar)
                // With maxArea 7 the range is 0..14, and progress 14 stands for 7.0.
                seekBar.max = maxArea * 2
                // The listener is attached only after this, so setting the starting progress does
                // not overwrite areaInApplication or refresh the adapter.
                seekBar.progress = (areaInApplication * 2.0).roundToInt()

                seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // Progress 7 becomes 3.5.
                        areaInApplication = progress.toDouble() / 2.0
                        val text = view.findViewById<TextView>(R.id.area_in_app_actual_text_view)
                        text?.text = GeneralHelper.doubleToString(areaInApplication, 1)
                        calculatorAdapter.setAreaInApplication(areaInApplication)
                        // Every row depends on the area, so the whole list is redrawn.
                        calculatorAdapter.notifyDataSetChanged()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) { }

                    override fun onStopTrackingTouch(seekBar: SeekBar) { }
                })

                val minusButton = view.findViewById<ImageButton>(R.id.area_in_app_minus_button)
                minusButton.setOnClickListener {
                    subtractFromApplication()
                }

                val addButton = view.findViewById<ImageButton>(R.id.area_in_app_add_button)
                addButton.setOnClickListener {
                    addToApplication()
                }

                calculatorRecyclerView = view.findViewById(R.id.inputCalcList)
                calculatorRecyclerView?.let {
                    it.layoutManager = LinearLayoutManager(activity)
                    it.adapter = calculatorAdapter
                }
                calculatorAdapter.setPlantingInputs(planting.inputs)
                calculatorAdapter.setAreaInApplication(areaInApplication)
                calculatorAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun subtractFromApplication(){
        // The seek bar's listener then sets the area to progress / 2: starting at 3.3, this gives
        // 2.8, progress round(5.6) = 6, and so an area of 3.0.
        if (areaInApplication > 0.0){
            areaInApplication -= 0.5
            dialogView?.findViewById<SeekBar>(R.id.area_in_app_seek_bar)?.progress = (areaInApplication * 2.0).roundToInt()
        }
    }

    private fun addToApplication(){
        // Area can reach maxArea itself, which matches the seek bar's top progress of maxArea * 2.
        if (areaInApplication < maxArea){
            areaInApplication += 0.5
            dialogView?.findViewById<SeekBar>(R.id.area_in_app_seek_bar)?.progress = (areaInApplication * 2.0).roundToInt()
        }
    }

    companion object {
        const val ARG_PLANTING = "planting"
        const val ARG_TOTAL_SIZE = "total_size"


        fun newInstance(planting: Planting, totalSize: Double): PlantingLoadCalculatorFragment {
            val loadCalc = PlantingLoadCalculatorFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARG_PLANTING, planting)
            bundle.putDouble(ARG_TOTAL_SIZE, totalSize)
            loadCalc.arguments = bundle
            return loadCalc
        }
    }
}
