/*
 * Shows one of two lists in a shared two-line row layout: ticket farms with their paddock names,
 * or ticket silos with their amounts. The farm list wins whenever it has entries, both for the
 * item count and for binding, so silos appear only while ticketFarms is empty. Callers fill the
 * lists and settings through the setters, and none of them calls a notify method, so the caller
 * must refresh the adapter itself. The farms list is a shared lookup that turns ids into names for
 * display and for sort(). Row clicks go to the listener according to which listener interface it
 * implements, and only while editing is allowed.
 */
package com.milenia.farmsimple.inventory.grain

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.models.inventory.SiloAmountsType
import com.milenia.farmsimple.models.inventory.TicketFarm
import com.milenia.farmsimple.models.inventory.TicketSilo
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * [RecyclerView.Adapter] that can display a [TicketFarm] or [TicketSilo].
 */
class TicketFarmRecyclerViewAdapter(
    private val mListener: Any
) : RecyclerView.Adapter<TicketFarmRecyclerViewAdapter.ViewHolder>() {

    /**
     * A non-empty list puts the adapter in farm mode, overriding ticketSilos.
     */
    private var ticketFarms: ArrayList<TicketFarm> = arrayListOf()
    private var ticketSilos: ArrayList<TicketSilo> = arrayListOf()
    private var farms: ArrayList<Farm> = arrayListOf()
    /**
     * Used only in silo mode, where a non-Actual type shows each amount as a percentage of
     * ticketAmount.
     */
    private var siloAmountsType: SiloAmountsType = SiloAmountsType.Actual
    private var ticketAmount: Double = 0.0

    /**
     * Read only at bind time, so changing it takes effect only when rows are bound again.
     */
    private var canEdit: Boolean = true

    fun setTicketFarms(farms: ArrayList<TicketFarm>) {
        ticketFarms = farms
    }

    /**
     * Replaces the silos and also sets how their amounts are read and the ticket total used for
     * percentages.
     */
    fun setTicketSilos(silos: ArrayList<TicketSilo>, siloAmountsType: SiloAmountsType, ticketAmount: Double) {
        ticketSilos = silos
        this.siloAmountsType = siloAmountsType
        this.ticketAmount = ticketAmount
    }

    /**
     * Swaps only the silo list, keeping the current amount type and ticket amount.
     */
    fun updateTicketSilos(silos: ArrayList<TicketSilo>) {
        ticketSilos = silos
    }

    /**
     * Empties the same list object passed to setTicketFarms, which the caller also holds.
     */
    fun clearTicketFarms() {
        ticketFarms.clear()
    }

    fun clearTicketSilos() {
        ticketSilos.clear()
    }

    fun setFarms(farms: ArrayList<Farm>) {
        this.farms = farms
    }

    fun clearFarms() {
        this.farms.clear()
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    fun setSiloAmountsType(type: SiloAmountsType) {
        siloAmountsType = type
    }

    fun setTicketAmount(amount: Double) {
        ticketAmount = amount
    }

    /**
     * Sorting after the add places the new silo in name order.
     */
    fun addTicketSilo(tsInput: TicketSilo) {
        ticketSilos.add(tsInput)
        sort()
    }

    fun showingPaddocks(): Boolean {
        return ticketFarms.size > 0
    }

    /**
     * Names come from name(farms), so farms should be set first or the ordering uses unresolved
     * names. Lists with zero or one entry are left as they are.
     */
    fun sort() {
        if (ticketFarms.size > 1) {
            ticketFarms.sortBy { it.name(farms) }
        }
        if (ticketSilos.size > 1) {
            ticketSilos.sortBy { it.name(farms) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_twoline_disclosure,
                parent,
                false
            )
        )

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (ticketFarms.size > 0) {

            val ticketFarm = ticketFarms[position]
            // Null when the farm id is not in farms, which leads to the "unknown" texts below.
            val farm = getFarm(ticketFarm.id, farms)

            holder.mFarmId = ticketFarm.id
            holder.mShowingPaddocks = true

            val paddocksString: String

            if (farm != null) {

                holder.farm.text = farm.name

                if (ticketFarm.paddocks.isNotEmpty()) {
                    // Joins the paddock names with commas. For example, ids [p1, p9] where only p1
                    // resolves to "North" give "North, Unknown paddock".
                    paddocksString = ticketFarm.paddocks.fold("") { string, paddockId ->
                        val paddock = getPaddock(farm, paddockId)
                        if (paddock != null) {
                            if (string.isEmpty())
                                paddock.name
                            else
                                "$string, ${paddock.name}"
                        } else {
                            if (string.isEmpty())
                                "Unknown paddock"
                            else
                                "$string, Unknown paddock"
                        }
                    }
                } else {
                    paddocksString = "No paddocks specified"
                }

            } else {
                holder.farm.text = "Farm unknown"
                paddocksString = "Paddocks unknown"
            }

            holder.paddocks.text = paddocksString

            if (canEdit) {
                // The ingoing interface is checked first, so a listener that implements both farm
                // interfaces gets its ingoing callback.
                if (mListener is IngoingGrainDetailFragment.OnFarmListInteractionListener) {
                    holder.mView.setOnClickListener { mListener.onListInteractionListener(ticketFarm) }
                } else if (mListener is OutgoingGrainDetailFragment.OnFarmListInteractionListener) {
                    holder.mView.setOnClickListener { mListener.onListInteractionListener(ticketFarm) }
                }
            } else {
                // Holders are recycled, so a listener set during an earlier editable bind has to
                // be removed here.
                holder.mView.setOnClickListener(null)
            }

        } else {

            val ticketSilo = ticketSilos[position]
            val farmPaddockString = ticketSilo.name(farms)

            holder.farm.text = if (farmPaddockString.isNotEmpty()) farmPaddockString else "Unknown silo"

            holder.mFarmId = ticketSilo.id
            holder.mShowingPaddocks = false

            val amount = ticketSilo.amount
            if (siloAmountsType == SiloAmountsType.Actual) {
                holder.paddocks.text = "${GeneralHelper.doubleToString(amount)}t"
            } else {
                // For example, with a non-Actual type and an amount of 40, this shows 40% followed
                // by the tonnes that actualAmount computes in brackets.
                holder.paddocks.text = "${GeneralHelper.doubleToString(amount)}% (${GeneralHelper.doubleToString(ticketSilo.actualAmount(siloAmountsType, ticketAmount))}t)"
            }

            if (canEdit) {
                if (mListener is OutgoingGrainDetailFragment.OnFarmListInteractionListener) {
                    holder.mView.setOnClickListener { mListener.onListInteractionListener(ticketSilo) }
                } else if (mListener is IngoingGrainDetailFragment.OnSiloListInteractionListener) {
                    holder.mView.setOnClickListener { mListener.onListInteractionListener(ticketSilo) }
                }
            } else {
                holder.mView.setOnClickListener(null)
            }

        }
    }

    override fun getItemCount(): Int {
        // Uses the same farm-first rule as onBindViewHolder, so the positions always index the
        // list that is bound.
        if (ticketFarms.size > 0) return ticketFarms.size
        return ticketSilos.size
    }

    /**
     * A linear search by id that returns the first match or null.
     */
    private fun getFarm(farmId: String, farms: ArrayList<Farm>): Farm? {
        return farms.find { farm ->
            farm.id == farmId
        }
    }

    private fun getPaddock(farm: Farm, paddockId: String): Paddock? {
        return farm.paddocks.find { paddock ->
            paddock.id == paddockId
        }
    }

    /**
     * mFarmId holds either a farm id or a silo id, and mShowingPaddocks tells which one.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val farm: TextView = mView.findViewById(R.id.item_title)
        val paddocks: TextView = mView.findViewById(R.id.item_subtitle)
        var mFarmId: String = ""
        var mShowingPaddocks: Boolean = true
    }

}
