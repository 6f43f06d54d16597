/*
 * Shows a list of planting inputs, one row each with the input's name, its rate and units, and the
 * amount worked out for a given area. The owner hands in the list and the area through the two
 * setters. Neither setter notifies the adapter, so rows show new values only once the list is
 * bound again. onBindViewHolder reads both fields each time a row is bound.
 */
package com.milenia.farmsimple.paddockActivities.planting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.PlantingInput
import com.milenia.farmsimple.utils.GeneralHelper

class PlantingCalculatorRecyclerViewAdapter(): RecyclerView.Adapter<PlantingCalculatorRecyclerViewAdapter.ViewHolder>() {

    /**
     * Stores the caller's list reference as given, so later changes the caller makes to that list
     * show up on the next bind.
     */
    private var plantingInputs: ArrayList<PlantingInput> = arrayListOf()
    /**
     * Passed to computeAmount for every row, and stays 0.0 until setAreaInApplication is called.
     */
    private var areaInApplication: Double = 0.0

    fun setPlantingInputs(inputs: ArrayList<PlantingInput>) {
        plantingInputs = inputs
    }

    fun setAreaInApplication(areaInApplication: Double) {
        this.areaInApplication = areaInApplication
    }

        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            val name = mView.findViewById<View>(R.id.chemical_name_text_view) as TextView
            val rate = mView.findViewById<View>(R.id.chemical_rate_text_view) as TextView
            val amount = mView.findViewById<View>(R.id.chemical_amount_text_view) as TextView
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): PlantingCalculatorRecyclerViewAdapter.ViewHolder {
            val view =  LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chemical_calculation, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val plantingInput = plantingInputs[position]
            // Only an empty name becomes "Unknown"; a name of spaces is shown as is.
            holder.name.text = if (plantingInput.name.isEmpty()) "Unknown" else plantingInput.name
            // The number comes from GeneralHelper.doubleToString, then a space, then the units
            // text.
            holder.rate.text = "${GeneralHelper.doubleToString(plantingInput.rate)} ${plantingInput.rateUnits.string()}"
            holder.amount.text = plantingInput.computeAmount(areaInApplication)
        }

        override fun getItemCount(): Int {
            return plantingInputs.size
        }

}
