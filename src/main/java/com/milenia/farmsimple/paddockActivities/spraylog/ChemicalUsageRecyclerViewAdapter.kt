/*
 * Shows one row per spray log chemical, each with a computed amount that the user can nudge with
 * minus and plus buttons. The caller sets the chemicals, the sprayed area, the water rate and the
 * tank units through the setters before the rows bind, because binding reads them. Each bind works
 * out the amount and its unit from those values. Per-row state lives in lists indexed by adapter
 * position, and another screen reads the adjusted result back by spray log chemical id.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.ApplicationRateUnits
import com.milenia.farmsimple.models.activities.SprayLogChemical
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Chemical

import kotlin.math.roundToInt

/**
 * [RecyclerView.Adapter] that can display a [SprayLogChemical].
 */
class ChemicalUsageRecyclerViewAdapter :
    RecyclerView.Adapter<ChemicalUsageRecyclerViewAdapter.ViewHolder>() {
    /**
     * These lists run parallel to sprayLogChemicals by position, and -1 in the three amount lists
     * means the row has not been bound yet.
     */
    private var sprayLogChemicals = ArrayList<SprayLogChemical>()
    private var chemicalAmount = ArrayList<Int>()
    private var chemicalComputedAmount = ArrayList<Int>()
    private var chemicalMaxAmount = ArrayList<Int>()
    private var chemicalUnits = ArrayList<TankUnits>()
    private var chemicals = ArrayList<Chemical>()
    private var sprayedArea: Double = 0.0
    private var waterRate: Double = 0.0
    private var waterRateUnits: ApplicationRateUnits = ApplicationRateUnits.lHa
    private var tankUnits: TankUnits = TankUnits.Litres

    /**
     * For each chemical, one -1 entry is added to every amount list, with Kilograms as a
     * placeholder unit until the row binds.
     */
    fun setSprayLogChemicals(chemicals: ArrayList<SprayLogChemical>) {
        this.sprayLogChemicals = chemicals
        for (sprayLogChemical in chemicals) {
            chemicalAmount.add(-1)
            chemicalComputedAmount.add(-1)
            chemicalMaxAmount.add(-1)
            chemicalUnits.add(TankUnits.Kilograms)
        }
    }

    fun setChemicals(chemicals: ArrayList<Chemical>) {
        this.chemicals = chemicals
    }

    fun setSprayedArea(sprayedArea: Double) {
        this.sprayedArea = sprayedArea
    }

    fun setWaterRate(waterRate: Double) {
        this.waterRate = waterRate
    }

    fun setWaterRateUnits(waterRateUnits: ApplicationRateUnits) {
        this.waterRateUnits = waterRateUnits
    }

    fun setTankUnits(tankUnits: TankUnits) {
        this.tankUnits = tankUnits
    }

    /**
     * A linear search by id. If no chemical matches, the result is (-1, Kilograms), and a row that
     * has never been bound also reports -1 as its amount.
     */
    fun getSprayLogChemicalAmountAndUnits(id: String) : Pair<Int, TankUnits> {
        for ((index, sprayLogChemical) in sprayLogChemicals.withIndex()) {
            if (sprayLogChemical.id == id) {
                return Pair(chemicalAmount[index], chemicalUnits[index])
            }
        }

        return Pair(-1, TankUnits.Kilograms)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chemical_usage, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = sprayLogChemicals[position]

        // The name comes from the log entry first, then from the matching inventory chemical, and
        // shows "Unknown" if both are empty. A found chemical also supplies its inventory units.
        var chemName = ""
        var units = tankUnits
        if (item.name.isNotEmpty()) {
            chemName = item.name
        }
        if (item.chemId.isNotEmpty()) {
            val chem = chemicals.find { it.id == item.chemId }
            if (chem != null) {
                if (chemName.isEmpty()) {
                    chemName = chem.name
                }
                units = chem.currentInventoryUnits()
            }
        }
        holder.nameTxt.text = if (chemName.isEmpty()) "Unknown" else chemName

        // The total liquid to spray, for example 10 area units at a rate of 100 per unit gives
        // 1000, which computeAmount turns into this chemical's amount and display unit.
        val volToApply = sprayedArea * waterRate
        val amountAndUnits = item.computeAmount(volToApply, sprayedArea, tankUnits, units)
        // This is replaced only when the computed amount changes, for example when the area
        // sprayed changes, so button adjustments are kept when the row rebinds.
        if (chemicalComputedAmount[position] != amountAndUnits.first.roundToInt()) {
            chemicalComputedAmount[position] = amountAndUnits.first.roundToInt()
            chemicalAmount[position] = chemicalComputedAmount[position]
        }
        // The cap is fixed only on the first bind, at ten times the amount then shown. For
        // example, a computed 25 gives a cap of 250. A first amount of 0 leaves the cap at 0.
        if (chemicalMaxAmount[position] == -1) {

            chemicalMaxAmount[position] = 10 * chemicalAmount[position]
        }
        chemicalUnits[position] = amountAndUnits.second
        holder.amountTxt.text = "${chemicalAmount[position]} ${amountAndUnits.second.short()}"
        holder.decButton.setOnClickListener {
            // Small units step by 10, large units by 1
            if (chemicalUnits[position] == TankUnits.Millilitres || chemicalUnits[position] == TankUnits.Grams) {
                // The amount only drops when it is at least 10, so a step of 10 can never take it
                // below zero.
                if (chemicalAmount[position] > 9) {
                    chemicalAmount[position] -= 10

                }
            } else {
                if (chemicalAmount[position] > 0) {
                    chemicalAmount[position]--
                }
            }
            holder.amountTxt.text = "${chemicalAmount[position]} ${amountAndUnits.second.short()}"
        }
        holder.incButton.setOnClickListener {
            if (chemicalUnits[position] == TankUnits.Millilitres || chemicalUnits[position] == TankUnits.Grams) {
                // For millilitres and grams the cap is scaled by 1000 before comparing, and the
                // amount rises in steps of 10 while below it.
                if (chemicalAmount[position] < 1000 * chemicalMaxAmount[position]) {
                    chemicalAmount[position] += 10
                }
            } else {
                // In other units the amount rises by 1 until it reaches the cap.
                if (chemicalAmount[position] < chemicalMaxAmount[position]) {
                    chemicalAmount[position]++
                }

            }
            holder.amountTxt.text = "${chemicalAmount[position]} ${amountAndUnits.second.short()}"
        }
    }

    override fun getItemCount(): Int = sprayLogChemicals.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val nameTxt: TextView = mView.findViewById(R.id.chemical_name_text_view)
        val amountTxt: TextView = mView.findViewById(R.id.chemical_amount_text_view)
        var decButton: ImageButton = mView.findViewById(R.id.chemical_amount_minus_button)
        var incButton: ImageButton = mView.findViewById(R.id.chemical_amount_add_button)
    }
}
