/*
 * Lists a spray log's chemicals. Each row's title is the name and resistance group, and its
 * subtitle is the application rate plus tank and total amounts. Names come from matching each
 * entry's chemId against the registered chemicals. Entries with no id were typed in by hand and
 * are shown in red with a trailing '!'. A tank amount is either the stored totalInTank or is
 * computed by the chemical from the log's water in the tank and water rate. A total is either the
 * actual amount or an estimate over totalSize. All inputs come through setters and need a caller
 * refresh, since the adapter never notifies itself.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.ApplicationRateUnits
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.SprayLogChemical
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * [RecyclerView.Adapter] that can display a [SprayLogChemical]
 */
class SprayLogChemicalRecyclerViewAdapter constructor(
    private val mListener: SprayLogDetailFragment.OnChemicalListInteractionListener?
) : RecyclerView.Adapter<SprayLogChemicalRecyclerViewAdapter.ViewHolder>() {
    /**
     * Supplies the tank water, water rate and tank units for computed amounts. While null, only a
     * stored tank amount can be shown.
     */
    private var sprayLog: SprayLog? = null
    /**
     * Area that waterRate scales to a water volume for the estimated total. A value of 0 or less
     * skips the estimate.
     */
    private var totalSize = 0.0
    // The chemicals that will exist within this spray log
    private var sprayLogChemicals = ArrayList<SprayLogChemical>()
    /**
     * Registered chemicals, searched by id for names, resistance groups and inventory units.
     */
    private var chemicals = ArrayList<Chemical>()
    private var canEdit: Boolean = true

    fun setSprayLogChemicals(chemicals: ArrayList<SprayLogChemical>) {
        this.sprayLogChemicals = chemicals
    }

    fun clearSprayLogChemicals() {
        sprayLogChemicals.clear()
    }

    fun setChemicals(chemicals: ArrayList<Chemical>) {
        this.chemicals = chemicals
    }

    fun clearChemicals() {
        chemicals.clear()
    }

    fun setSprayLog(sprayLog: SprayLog) {
        this.sprayLog = sprayLog
    }

    fun setTotalSize(totalSize: Double) {
        this.totalSize = totalSize
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val chemical = sprayLogChemicals[position]
        holder.mItem = chemical
        holder.description.setTextColor(Color.DKGRAY)

        var chemicalString: String
        if (chemical.chemId.isNullOrEmpty()) {
            // No id, so this is a manually entered chemical
            chemicalString = "${chemical.name}"
            // For example, a hand-entered chemical Foo in group 1 reads 'Foo (1) !', and with no
            // group it reads 'Foo !'.
            if (chemical.resistanceGroup.isNotEmpty() && chemical.resistanceGroup != "") {
                chemicalString += " (${chemical.resistanceGroup}) !"
            } else {
                chemicalString += " !"
            }
            holder.description.setTextColor(Color.RED)
        } else {
            // Search for the id to find the name of the chemical
            chemicalString = ""
            // Linear search, so the first registered chemical with the same id wins. With no match
            // the title stays empty and gets the fallback below.
            for (registered in chemicals) {
                if (registered.id == chemical.chemId) {
                    chemicalString = registered.name
                    if (registered.resistanceGroup.isNotEmpty() && registered.resistanceGroup != "") {
                        chemicalString += " (${registered.resistanceGroup})"
                    }
                    break
                }
            }
        }
        // This also catches a hand-entered chemical whose name is empty.
        if (chemicalString.isEmpty()) {
            chemicalString = "Unknown chemical/additive"
        }
        holder.description.text = chemicalString

        // Application rate
        var rateString =
            "${GeneralHelper.doubleToString(chemical.applicationRate)} ${chemical.applicationRateUnits.string()}"
        // -1.0 marks no stored tank amount. The amount is then computed only when the log is set
        // and its totalWaterInTank is not -1.0, and otherwise only the rate is shown.
        if (chemical.totalInTank == -1.0) {
            // No amount stored for the tank yet
            sprayLog?.let {
                if (it.totalWaterInTank != -1.0) {
                    // There is water recorded in the tank
                    // works out how much chemical is in the tank based on the water. Has to handle converting between mass and volume
                    // For a percentage of water, uses the inventory units if available, otherwise the default tank units
                    var tankUnits = sprayLog!!.tankUnits
                    // For percentage-of-water rates, the matching registered chemical's inventory
                    // units replace the log's tank units. With no match, the log's tank units
                    // stay.
                    if (chemical.applicationRateUnits == ApplicationRateUnits.percentageOfWater) {
                        // Amount in the tank is dependant on the water amount
                        for (registered in chemicals) {
                            if (registered.id == chemical.chemId) {
                                tankUnits = registered.currentInventoryUnits()
                                break
                            }
                        }
                    }
                    val totalWaterInTank = sprayLog!!.totalWaterInTank
                    // Area one tank covers, for example 500 of water at a water rate of 100 gives
                    // 5.
                    val waterSizeInTankHa = sprayLog!!.totalWaterInTank / sprayLog!!.waterRate
                    val tempAmount = chemical.computeAmountString(
                        totalWaterInTank,
                        waterSizeInTankHa,
                        sprayLog!!.tankUnits,
                        tankUnits
                    )
                    rateString += ", Tank: $tempAmount"
                    // Any value above -1.0 counts as recorded, so an actual amount of 0 is shown
                    // rather than estimated.
                    if (chemical.actualAmount > -1.0) {
                        // There is also an actual amount recorded.
                        val actualString =
                            "${GeneralHelper.doubleToString(chemical.actualAmount)} ${chemical.actualUnits.short()}"
                        rateString += ", Act. Total: $actualString"
                    } else {
                        // Otherwise estimate the total from the total size
                        if (totalSize > 0) {
                            // Same computation over the whole area: the water is totalSize times
                            // waterRate, for example 20 × 100 = 2000, and the size is totalSize.
                            val tempAmount = chemical.computeAmountString(
                                totalSize * sprayLog!!.waterRate,
                                totalSize,
                                sprayLog!!.tankUnits,
                                tankUnits
                            )
                            rateString += ", Est. Total: $tempAmount"
                        }
                    }
                }
            }
        } else {
            // The stored amount is shown in its own tank units with no conversion, and no
            // estimated or actual total is added.
            rateString += ", Tank:${GeneralHelper.doubleToString(chemical.totalInTank)} ${chemical.tankUnits.string()}"
        }

        holder.detail.text = rateString


        // Editable
        if (canEdit) {
            with(holder.mView) {
                setOnClickListener {
                    // The position is captured at bind time. mListener must be non-null when
                    // editing is enabled, or the tap throws.
                    mListener!!.onListInteractionListener(position)
                }
            }
        } else {
            // Reused holders may still carry a listener from an editable bind, so it is cleared
            // here.
            holder.mView.setOnClickListener(null)
            holder.mView.isClickable = false
        }

    }

    override fun getItemCount(): Int = sprayLogChemicals.size

    inner class ViewHolder constructor(val mView: View) : RecyclerView.ViewHolder(mView) {
        var mItem: SprayLogChemical? = null
        val description: TextView = mView.findViewById(R.id.item_title)
        val detail: TextView = mView.findViewById(R.id.item_subtitle)
    }
}
