/*
 * Lists planting inputs, each with a whole-number amount the user can step down or up with
 * buttons, starting from an amount computed for the area being applied. Two lists run parallel to
 * plantingInputs by index: inputAmount holds each row's amount, with -1 meaning not yet computed,
 * and inputUnits holds its units. setInputs must run before the rows are bound so that the lists
 * are the same size. Binding fills uncomputed rows, setAreaInApplication recomputes rows that are
 * already filled, and getInputAmountAndUnits reads the current values back by input id.
 */
package com.milenia.farmsimple.paddockActivities.planting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.PlanterTankUnits
import com.milenia.farmsimple.models.activities.PlantingInput
import kotlin.math.roundToInt

class PlantingInputUsageRecyclerViewAdapter : RecyclerView.Adapter<PlantingInputUsageRecyclerViewAdapter.ViewHolder>() {

    private var plantingInputs: ArrayList<PlantingInput> = arrayListOf()
    private var areaInApplication: Double = 0.0
    /**
     * Amount per input index; -1 means it has not been computed from the area yet.
     */
    private var inputAmount: ArrayList<Int> = arrayListOf()

    /**
     * Units per input index, defaulting to Kilograms until the amount is computed.
     */
    private var inputUnits: ArrayList<PlanterTankUnits> = arrayListOf()

    fun setInputs(inputs: ArrayList<PlantingInput>) {
        plantingInputs = inputs
        // Appends one slot per input to the existing lists rather than replacing them.
        plantingInputs.forEach {
            inputAmount.add(-1)
            inputUnits.add(PlanterTankUnits.Kilograms)
        }
    }

    fun setAreaInApplication(areaInApp: Double) {
        areaInApplication = areaInApp
        // A new area recomputes the amounts of rows already bound, so they follow the area
        plantingInputs.forEachIndexed { index, input ->
            if (inputAmount[index] != -1) {
                val (amount, units) = input.computeAmountTuple(areaInApp)
                // Amounts are rounded to whole units, so 12.6 is stored as 13.
                inputAmount[index] = amount.roundToInt()
                inputUnits[index] = units
            }
        }
    }

    /**
     * Scans the inputs in order and returns the first one whose id matches. An unknown id returns
     * (-1, Kilograms), which is the same value an uncomputed row holds.
     */
    fun getInputAmountAndUnits(id: String): Pair<Int, PlanterTankUnits> {
        var index = 0
        plantingInputs.forEach {
            if (it.id == id) {
                return Pair(inputAmount[index], inputUnits[index])
            }
            index += 1
        }
        return Pair(-1, PlanterTankUnits.Kilograms)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chemical_usage, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val input = plantingInputs[position]
        // A blank name shows "Unknown".
        var name = if (input.name.count()>0) input.name else ""
        holder.nameTxt.text = if (name.count()>0) name else "Unknown"

        // The amount is computed from the area on the first bind and on each area change only, so
        // changes made with the buttons are kept when the row is bound again.
        if (inputAmount[position] == -1) {
            val (amount, computedUnits) = input.computeAmountTuple(areaInApplication)
            inputAmount[position] = amount.roundToInt()
            inputUnits[position] = computedUnits
        }
        // Units stay fixed for the row; the buttons change only the number.
        val units = inputUnits[position]
        holder.amountTxt.text = "${inputAmount[position]} ${units.short_()}"

        holder.decButton.setOnClickListener {
            // Decrementing stops at 0, so the buttons never take an amount below zero.
            if (inputAmount[position] > 0) inputAmount[position] -= 1
            holder.amountTxt.text = "${inputAmount[position]} ${units.short_()}"
        }
        holder.incButton.setOnClickListener {
            // Incrementing has no upper limit.
            inputAmount[position] += 1
            holder.amountTxt.text = "${inputAmount[position]} ${units.short_()}"
        }
    }
    override fun getItemCount(): Int = plantingInputs.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val nameTxt: TextView = mView.findViewById<View>(R.id.chemical_name_text_view) as TextView
        val amountTxt: TextView = mView.findViewById<View>(R.id.chemical_amount_text_view) as TextView
        var decButton: ImageButton = mView.findViewById<View>(R.id.chemical_amount_minus_button) as ImageButton
        var incButton: ImageButton = mView.findViewById<View>(R.id.chemical_amount_add_button) as ImageButton
    }
}
