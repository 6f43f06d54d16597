/*
 * Lets the user raise or lower, with minus and plus buttons, how much of each fertilising input is
 * used, starting from the amount computed for the application area. Three lists run parallel to
 * the inputs by index, holding the rounded amount, an upper limit and the units.
 * setFertilisingInputs must run first to size them, since setAreaInApplication and binding index
 * into them. getInputAmountAndUnits reads the adjusted values back by input id.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.FertilisingInput
import com.milenia.farmsimple.models.activities.TankUnits

import kotlin.math.roundToInt

class FertiliserUsageRecyclerViewAdapter : RecyclerView.Adapter<FertiliserUsageRecyclerViewAdapter.ViewHolder>() {
    private var fertilisingInputs = ArrayList<FertilisingInput>()
    /**
     * -1 marks an amount that has not been computed yet.
     */
    private var inputAmount = ArrayList<Int>()
    /**
     * Set once, on first bind, to ten times the amount held then, so 13 gives 130. A later area
     * change does not alter it.
     */
    private var inputMaxAmount = ArrayList<Int>()
    private var inputUnits = ArrayList<TankUnits>()
    private var areaInApplication: Double = 0.0

    fun setFertilisingInputs(inputs: ArrayList<FertilisingInput>) {
        this.fertilisingInputs = inputs
        // Adds one slot per input to each parallel list, with -1 amounts and Kilograms as the
        // units until the area is known.
        for (spreadingInput in inputs) {
            inputAmount.add(-1)
            inputMaxAmount.add(-1)
            inputUnits.add(TankUnits.Kilograms)
        }
    }

    fun setAreaInApplication(areaInApp: Double) {
        areaInApplication = areaInApp
        // A new area recomputes every amount; a plain rebind keeps the user's adjusted amounts.
        for ((idx, input) in fertilisingInputs.withIndex()) {
            val amountAndUnits = input.computeAmountTuple(areaInApp)
            // The computed amount is rounded to a whole number, so 12.6 becomes 13.
            inputAmount[idx] = amountAndUnits.first.toDouble().roundToInt()
            inputUnits[idx] = amountAndUnits.second
        }
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val nameTxt: TextView = mView.findViewById(R.id.chemical_name_text_view)
        val amountTxt: TextView = mView.findViewById(R.id.chemical_amount_text_view)
        var decButton: ImageButton = mView.findViewById(R.id.chemical_amount_minus_button)
        var incButton: ImageButton = mView.findViewById(R.id.chemical_amount_add_button)
    }

    fun getInputAmountAndUnits(id: String): Pair<Int, TankUnits> {
        for ((idx, input) in fertilisingInputs.withIndex()) {
            if (input.id == id) {
                // The first input with a matching id is used.
                return Pair(inputAmount[idx], inputUnits[idx])
            }
        }

        // An unknown id gives -1 with Kilograms, the same pair an input holds before its amount is
        // computed.
        return Pair(-1, TankUnits.Kilograms)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chemical_usage, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val spreadingInput = fertilisingInputs[position]

        // Populate name
        if (spreadingInput.name.isEmpty()) {
            holder.nameTxt.text = "Unknown"
        } else {
            holder.nameTxt.text = spreadingInput.name
        }

        // Populate amount
        val amountAndUnits = spreadingInput.computeAmountTuple(areaInApplication)

        // Filled only while still unset, so binding the row again after scrolling keeps the user's
        // adjusted amount.
        if (inputAmount[position] == -1) {
            inputAmount[position] = amountAndUnits.first.toDouble().roundToInt()
        }
        if (inputMaxAmount[position] == -1) {
            inputMaxAmount[position] = inputAmount[position] * 10
        }
        // Unlike the amount, the units are refreshed from the computation on every bind.
        inputUnits[position] = amountAndUnits.second
        holder.amountTxt.text = "${inputAmount[position]} ${amountAndUnits.second.short()}"

        // Add button functionality to modify amount
        holder.decButton.setOnClickListener {
            if (inputUnits[position] == TankUnits.Millilitres || inputUnits[position] == TankUnits.Grams) {
                // if units = ml or grams, decrease by 10 only if it will not drop below zero
                if (inputAmount[position] > 9) {
                    // For example, 15 g becomes 5 g, while 9 g stays at 9.
                    inputAmount[position] -= 10
                }
            } else {
                // else decrease by a single unit
                if (inputAmount[position] > 0) {
                    inputAmount[position]--
                }
            }
            holder.amountTxt.text = "${inputAmount[position]} ${amountAndUnits.second.short()}"
        }

        holder.incButton.setOnClickListener {
            if (inputUnits[position] == TankUnits.Millilitres || inputUnits[position] == TankUnits.Grams) {
                // if units = ml or grams, check if less than 1000x the maximum amount
                if (inputAmount[position] < (inputMaxAmount[position] * 1000)) {
                    inputAmount[position] += 10
                }
            } else {
                // else increase by a single unit
                if (inputAmount[position] < inputMaxAmount[position]) {
                    // In other units the limit is the stored maximum itself, so 13 kg can rise to
                    // at most 130 kg.
                    inputAmount[position]++
                }
            }
            holder.amountTxt.text = "${inputAmount[position]} ${amountAndUnits.second.short()}"
        }
    }

    override fun getItemCount(): Int {
        return fertilisingInputs.size
    }
}
