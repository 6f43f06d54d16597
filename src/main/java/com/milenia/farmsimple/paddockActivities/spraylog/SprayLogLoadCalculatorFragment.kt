/*
 * Shows a dialog that works out how much water and area one spray tank load covers, and passes
 * those figures to a list adapter that scales each chemical. onCreate reads the values from the
 * fragment arguments, and setupLoadCalculatorDetails computes the starting load and wires the
 * controls while the dialog is built. After that, only the seek bar listeners and the plus/minus
 * buttons change the shared fields. Both seek bars count half area units, so one step of either
 * bar is 0.5 area, or half the water rate in water, and moving one bar moves the other.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.activities.ApplicationRateUnits
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.TankUnits
import kotlin.math.roundToInt

class SprayLogLoadCalculatorFragment : BaseDialogFragment() {

    /**
     * Stays null when no log was passed in. The dialog then has no title and
     * setupLoadCalculatorDetails sets up nothing.
     */
    private var sprayLog : SprayLog? = null
    private var totalArea : Double = 0.0
    /**
     * Area already sprayed. totalArea minus this is the remaining area, which caps the starting
     * load.
     */
    private var totalDone : Double = 0.0
    private var waterRate : Double = 0.0
    /**
     * Water per step of the water seek bar. It is half the water rate, so one step matches 0.5
     * area.
     */
    private var waterStepSize : Double = 0.0
    private var waterRateUnits : ApplicationRateUnits = ApplicationRateUnits.lHa
    private var totalWaterInTank : Double = 0.0
    private var tankUnits : TankUnits = TankUnits.Litres
    private var areaInApplication : Double = 0.0
    private var waterInTank : Double = 0.0
    /**
     * Whole area units one full tank covers, truncated, so tank 950 at rate 100 gives 9. Unlike
     * areaInApplication, it is not capped by the remaining area.
     */
    private var maxArea : Int = 0

    private var chemicalsRecyclerView: RecyclerView? = null
    private var chemicalsAdapter: LoadCalculatorRecyclerViewAdapter = LoadCalculatorRecyclerViewAdapter()
    /**
     * Kept so the plus and minus handlers can find the area seek bar after the dialog is built.
     */
    private var dialogView : View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // API 33 and later use the typed getParcelable; older levels only have the untyped
            // call.
            sprayLog = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireArguments().getParcelable(ARG_SPRAY_LOG, SprayLog::class.java)
            } else {
                requireArguments().getParcelable(ARG_SPRAY_LOG)
            }
            totalArea = it.getDouble(ARG_TOTAL_SIZE)
            totalDone = it.getDouble(ARG_TOTAL_DONE)
            // Copies the log's water settings into fields. Without a log the defaults stay.
            sprayLog?.let { sLog ->
                waterRate = sLog.waterRate
                waterRateUnits = sLog.waterRateUnits
                totalWaterInTank = sLog.totalWaterInTank
                tankUnits = sLog.tankUnits
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_chemicals_calculator, null)
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        if (sprayLog != null) {
            builder.setTitle("Load Calculator")
        }
        builder.setView(dialogView)
        setupLoadCalculatorDetails(dialogView!!)
        //Done Button
        builder.setPositiveButton("DONE") { dialog, _ -> dialog.dismiss() }
        return builder.create()
    }

    private fun setupLoadCalculatorDetails(rootView : View) {
        // Nothing is set up without a log. One water step is half the water rate, so at rate 100 a
        // step is 50 water, or 0.5 area.
        sprayLog?.let { sLog ->
            waterStepSize = waterRate / 2

            // Area one full tank covers, rounded down to whole units so its water fits in the tank,
            // then capped at the area still to spray. E.g. tank 1000, rate 100, 6 of area left: 10
            // becomes 6, so waterInTank is 600.
            areaInApplication = (totalWaterInTank / waterRate).toInt().toDouble()
            if (areaInApplication > (totalArea - totalDone)) {
                areaInApplication = totalArea - totalDone
            }
            waterInTank = areaInApplication * waterRate

            maxArea = (totalWaterInTank / waterRate).toInt()

            //Set the text for the rate and units
            val waterRateTextView: TextView = rootView.findViewById(R.id.water_rate_text_view)
            waterRateTextView.text = "$waterRate ${waterRateUnits.string()}"

            //Water in tank section
            val waterInTankActualTextView: TextView = rootView.findViewById(R.id.water_in_tank_actual_text_view)
            waterInTankActualTextView.text = "${waterInTank.roundToInt()}"
            val waterInTankMaxTextView: TextView = rootView.findViewById(R.id.water_in_tank_max_text_view)
            // Rounding the area down first can put the shown maximum below the tank size: tank 1050
            // at rate 100 gives maxArea 10 and "MAX 1000".
            waterInTankMaxTextView.text = "MAX ${(maxArea * waterRate).roundToInt()}"
            val waterInTankSeekBar : SeekBar = rootView.findViewById(R.id.water_in_tank_seek_bar)
            // This works out to maxArea * 2, the same step count as the area bar: maxArea 10 at
            // rate 100 with step 50 gives 20.
            waterInTankSeekBar.max = (maxArea * waterRate / waterStepSize).roundToInt()
            // Set before the listener below is attached, so no callback fires and the exact
            // starting values are kept.
            waterInTankSeekBar.progress = (waterInTank / waterStepSize).roundToInt()
            waterInTankSeekBar.setOnSeekBarChangeListener( object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                    // Derives area from water, then sets the area bar, whose listener recomputes
                    // water from that area. The values agree because both bars share the half-unit
                    // scale: progress 7 at rate 100 gives water 350, area 3.5 and area progress 7.
                    waterInTank = i * waterStepSize
                    val areaInAppActualTextView : TextView? = rootView.findViewById(R.id.water_in_tank_actual_text_view)
                    areaInAppActualTextView?.text = "${waterInTank.roundToInt()}"
                    areaInApplication = waterInTank / waterRate
                    val areaInAppSeekBar: SeekBar = rootView.findViewById(R.id.area_in_app_seek_bar)
                    areaInAppSeekBar.progress = (areaInApplication * 2).roundToInt()
                    // The adapter gets both values and rebinds every row, so each chemical amount
                    // follows the new load.
                    chemicalsAdapter.setWaterInTank(waterInTank)
                    chemicalsAdapter.setAreaInApplication(areaInApplication)
                    chemicalsAdapter.notifyDataSetChanged()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) { }
                override fun onStopTrackingTouch(seekBar: SeekBar) { }
            })
            // Both minus buttons and both plus buttons change only the area. Water follows through
            // the area bar's listener.
            val waterInTankMinusButton: ImageButton = rootView.findViewById(R.id.water_in_tank_minus_button)
            waterInTankMinusButton.setOnClickListener {
                subtractFromApplication()
            }
            val waterInTankAddButton: ImageButton = rootView.findViewById(R.id.water_in_tank_add_button)
            waterInTankAddButton.setOnClickListener {
                addToApplication()
            }

            val areaInAppActualTextView: TextView = rootView.findViewById(R.id.area_in_app_actual_text_view)
            // Area is shown unrounded, unlike the rounded water figure above.
            areaInAppActualTextView.text = "$areaInApplication"
            val areaInAppMaxTextView: TextView = rootView.findViewById(R.id.area_in_app_max_text_view)
            areaInAppMaxTextView.text = "MAX $maxArea"
            val areaInAppSeekBar: SeekBar = rootView.findViewById(R.id.area_in_app_seek_bar)
            // Two steps per area unit, so progress 7 means 3.5.
            areaInAppSeekBar.max = maxArea * 2
            // Also set before its listener exists. A remaining area of 2.3 shows progress 5 but
            // stays 2.3 until the user moves a control.
            areaInAppSeekBar.progress = (areaInApplication * 2).roundToInt()
            areaInAppSeekBar.setOnSeekBarChangeListener( object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                    // This listener does not set the water label itself. The water bar's listener
                    // does that once its progress changes below.
                    areaInApplication = i.toDouble() / 2
                    val areaInAppActualTextView: TextView? = rootView.findViewById(R.id.area_in_app_actual_text_view)
                    areaInAppActualTextView?.text = "$areaInApplication"
                    waterInTank = areaInApplication * waterRate
                    val waterInTankSeekBar: SeekBar = rootView.findViewById(R.id.water_in_tank_seek_bar)
                    waterInTankSeekBar.progress = (waterInTank / waterStepSize).roundToInt()
                    chemicalsAdapter.setWaterInTank(waterInTank)
                    chemicalsAdapter.setAreaInApplication(areaInApplication)
                    chemicalsAdapter.notifyDataSetChanged()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) { }
                override fun onStopTrackingTouch(seekBar: SeekBar) { }
            })
            val areaInAppMinusButton: ImageButton = rootView.findViewById(R.id.area_in_app_minus_button)
            areaInAppMinusButton.setOnClickListener {
                subtractFromApplication()
            }
            val areaInAppAddButton: ImageButton = rootView.findViewById(R.id.area_in_app_add_button)
            areaInAppAddButton.setOnClickListener {
                addToApplication()
            }

            //Set up the chemicalsRV
            chemicalsRecyclerView = rootView.findViewById(R.id.chemicalCalcList)
            chemicalsRecyclerView?.let {
                it.layoutManager = LinearLayoutManager(activity)
                it.adapter = chemicalsAdapter
            }
            // First feed for the adapter; every later change goes through the listeners above.
            chemicalsAdapter.setSprayLogChemicals(sLog.chemicals)
            chemicalsAdapter.setWaterInTank(waterInTank)
            chemicalsAdapter.setAreaInApplication(areaInApplication)
            chemicalsAdapter.setTankUnits(sLog.tankUnits)
            chemicalsAdapter.setWaterRateUnits(sLog.waterRateUnits)
            chemicalsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Steps the area down half a unit and moves the area bar, whose listener updates water and
     * chemicals. A fractional start such as 2.3 gives 1.8, then progress round(3.6) = 4 makes the
     * listener set the area to 2.0.
     */
    private fun subtractFromApplication() {
        if (areaInApplication > 0) {
            areaInApplication -= 0.5
            val areaInAppSeekBar = dialogView?.findViewById<SeekBar>(R.id.area_in_app_seek_bar)
            areaInAppSeekBar?.progress = (areaInApplication * 2).roundToInt() }
    }

    /**
     * Steps up half a unit while below maxArea, so from 9.5 with maxArea 10 it reaches 10 and then
     * stops. The bar's own max also clamps progress.
     */
    private fun addToApplication() {
        if (areaInApplication < maxArea) {
            areaInApplication += 0.5
            val areaInAppSeekBar = dialogView?.findViewById<SeekBar>(R.id.area_in_app_seek_bar)
            areaInAppSeekBar?.progress = (areaInApplication * 2).roundToInt() }
    }

    companion object {
        const val ARG_SPRAY_LOG = "spray_log"
        const val ARG_TOTAL_SIZE = "total_size"
        const val ARG_TOTAL_DONE = "total_done"

        /**
         * Puts the arguments in a Bundle so onCreate can read them back, including after the
         * fragment is recreated.
         */
        fun newInstance(sprayLog : SprayLog, totalSize : Double, totalDone : Double) =
                SprayLogLoadCalculatorFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_SPRAY_LOG, sprayLog)
                        putDouble(ARG_TOTAL_SIZE, totalSize)
                        putDouble(ARG_TOTAL_DONE, totalDone)
                    }
                }
    }
}
