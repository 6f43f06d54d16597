/*
 * Shows one row per fertilising input with its name, its rate and the amount needed for the
 * application area. The inputs and the area come in through the two setters and are read only in
 * onBindViewHolder. Neither setter tells the RecyclerView to redraw, so rows change only when they
 * are next bound.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.FertilisingInput
import com.milenia.farmsimple.utils.GeneralHelper

class FertiliserCalculatorRecyclerViewAdapter : RecyclerView.Adapter<FertiliserCalculatorRecyclerViewAdapter.ViewHolder>() {
    /**
     * The setter keeps the list it is given rather than a copy, and the item count is read from it
     * directly.
     */
    private var spreadingInputs = ArrayList<FertilisingInput>()
    /**
     * Stays 0.0 until set, and every amount is computed from this value at bind time.
     */
    private var areaInApplication: Double = 0.0

    fun setSpreadingInputs(inputs: ArrayList<FertilisingInput>) {
        spreadingInputs = inputs
    }

    fun setAreaInApplication(areaInApplication: Double) {
        this.areaInApplication = areaInApplication
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val name: TextView = mView.findViewById(R.id.chemical_name_text_view)
        val rate: TextView = mView.findViewById(R.id.chemical_rate_text_view)
        val amount: TextView = mView.findViewById(R.id.chemical_amount_text_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chemical_calculation, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val input = spreadingInputs[position]

        // Populate name
        if (input.name.isEmpty()) {
            // An empty name would leave the row blank, so a fixed label is shown instead.
            holder.name.text = "Unknown"
        } else {
            holder.name.text = input.name
        }

        // Populate rate and units
        holder.rate.text = "${GeneralHelper.doubleToString(input.rate)} ${input.rateUnits.string()}"

        // Populate amount
        holder.amount.text = input.computeAmount(areaInApplication)
    }

    override fun getItemCount(): Int {
        return spreadingInputs.size
    }
}
