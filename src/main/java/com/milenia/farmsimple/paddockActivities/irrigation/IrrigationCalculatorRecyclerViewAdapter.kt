/*
 * Shows a list of irrigation inputs, one row each with the input's name, its rate with units and
 * the amount computed for the application area. The caller fills inputs and sets
 * areaInApplication, and every bind reads both, so a change only shows on rows bound after it.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.IrrigationInput
import com.milenia.farmsimple.utils.GeneralHelper

class IrrigationCalculatorRecyclerViewAdapter() :
    RecyclerView.Adapter<IrrigationCalculatorRecyclerViewAdapter.ViewHolder>() {

    /**
     * Rows map to this list by position, and its size is the item count.
     */
    var inputs = arrayListOf<IrrigationInput>()
    /**
     * Every row's amount is computed from this area, which stays zero until the caller sets it.
     */
    var areaInApplication = 0.0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chemical_calculation, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = inputs[position]
            // A blank name shows as "Unknown" so the row never has an empty label.
            holder.name.text = if (item.name.isEmpty()) "Unknown" else item.name
            // The rate text is the formatted number, one space, then the units string from the
            // input.
            holder.rate.text =
                GeneralHelper.doubleToString(item.rate) + " " + item.rateUnits().string()
            holder.amount.text = item.computeAmount(areaInApplication)
        }

        override fun getItemCount(): Int = inputs.size

        /**
         * Reuses the chemical calculation row layout and looks up its three text views once, when
         * the holder is created.
         */
        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            val name: TextView = mView.findViewById(R.id.chemical_name_text_view)
            val rate: TextView = mView.findViewById(R.id.chemical_rate_text_view)
            val amount: TextView = mView.findViewById(R.id.chemical_amount_text_view)
        }

}
