/*
 * Lists each spray-log chemical with its application rate and the amount to put in the tank. The
 * owner sets the lists, water in tank, area and units through setters, none of which notify the
 * adapter, so it has to call a notify method itself before rows redraw. Each row looks up the
 * matching inventory chemical by id to get a fallback name and its current units, then leaves the
 * amount text to computeAmountString.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.ApplicationRateUnits
import com.milenia.farmsimple.models.activities.SprayLogChemical
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.utils.GeneralHelper
import java.util.ArrayList

class LoadCalculatorRecyclerViewAdapter(
) : RecyclerView.Adapter<LoadCalculatorRecyclerViewAdapter.ViewHolder>() {

    private var areaInApplication = 0.0
    private var waterInTank = 0.0
    private var sprayLogChemicals: ArrayList<SprayLogChemical> = arrayListOf()
    private var chemicals: ArrayList<Chemical> = arrayListOf()
    private var waterRateUnits = ApplicationRateUnits.lHa
    private var tankUnits: TankUnits = TankUnits.Litres

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show at the next
     * bind.
     */
    fun setSprayLogChemicals(chemicals: ArrayList<SprayLogChemical>) {
        sprayLogChemicals = chemicals
    }

    fun setChemicals(chemicals: ArrayList<Chemical>) {
        this.chemicals = chemicals
    }

    fun setWaterInTank(waterInTank: Double) {
        this.waterInTank = waterInTank
    }

    fun setAreaInApplication(areaInApplication: Double) {
        this.areaInApplication = areaInApplication
    }

    fun setWaterRateUnits(waterRateUnits: ApplicationRateUnits) {
        this.waterRateUnits = waterRateUnits
    }

    fun setTankUnits(tankUnits: TankUnits) {
        this.tankUnits = tankUnits
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chemical_calculation, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val chemical = sprayLogChemicals[position]
        // Units start as the tank units and switch to the inventory chemical's current units only
        // when chemId matches an entry in chemicals.
        var units: TankUnits = this.tankUnits
        var chemName = if (chemical.name.isNotEmpty()) chemical.name else ""
        // A linear search that stops at the first id match. An entry with an empty or unmatched
        // chemId keeps its own name, and shows "Unknown" when that is empty too.
        if (chemical.chemId.isNotEmpty()) {
            for (chem in chemicals) {
                if (chem.id == chemical.chemId) {
                    if (chemName.isEmpty()) {
                        chemName = chem.name
                    }
                    units = chem.currentInventoryUnits()
                    break
                }
            }
        }
        holder.name.text = if (chemName.isEmpty()) "Unknown" else chemName

        holder.rate.text =
            "${GeneralHelper.doubleToString(chemical.applicationRate)} ${chemical.applicationRateUnits.string()}"

        // Gives computeAmountString the water and area along with both the tank units and the
        // chemical's units.
        holder.amount.text = chemical.computeAmountString(waterInTank, areaInApplication, this.tankUnits, units)
    }



    /**
     * The row count follows the spray-log list, not the inventory list.
     */
    override fun getItemCount(): Int = sprayLogChemicals.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val name: TextView = mView.findViewById(R.id.chemical_name_text_view)
        val rate: TextView = mView.findViewById(R.id.chemical_rate_text_view)
        val amount: TextView = mView.findViewById(R.id.chemical_amount_text_view)
    }

}
