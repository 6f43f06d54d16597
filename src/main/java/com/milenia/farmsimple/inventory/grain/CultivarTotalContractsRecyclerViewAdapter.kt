/*
 * Lists the contracts of one cultivar total, with one two-line row for each contract. Each row
 * shows a tinted contracts icon, the contract number and the tonnes and percentage still remaining
 * on that contract. Callers fill the list through clearContracts, addContract and sortContracts,
 * and then tell the adapter the data changed themselves, because none of these methods notify it.
 * Contracts linked to more than one cultivar get a highlight colour and a "(Multi-Cultivar)"
 * suffix. Tapping a row passes its contract to the optional listener.
 */
package com.milenia.farmsimple.inventory.grain

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.SiloUnits
import com.milenia.farmsimple.models.assets.CultivarTotal
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.utils.GeneralHelper

class CultivarTotalContractsRecyclerViewAdapter(
    private val mListener: OnListInteractionListener?
) : RecyclerView.Adapter<CultivarTotalContractsRecyclerViewAdapter.ViewHolder>() {

    private var cultivarTotal: CultivarTotal = CultivarTotal()
    private var contracts: ArrayList<Contract> = arrayListOf()

    fun setCultivarTotal(cultivarTotal: CultivarTotal) {
        this.cultivarTotal = cultivarTotal
    }

    fun addContract(contract: Contract) {
        this.contracts.add(contract)
    }

    fun clearContracts() {
        this.contracts.clear()
    }

    /**
     * Sorts in place in ascending contractNo order, and sortBy keeps equal numbers in their
     * insertion order. Contract numbers compare as text, so "10" comes before "9".
     */
    fun sortContracts() {
        if (this.contracts.size > 1) {
            this.contracts.sortBy { it.contractNo }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = contracts[position]

        ImageViewCompat.setImageTintList(
            holder.icon,
            ColorStateList.valueOf(
                ContextCompat.getColor(holder.icon.context, R.color.contracts_color)
            )
        )
        // The tint and the icon are set again on every bind, so a recycled row never keeps an
        // earlier look.
        holder.icon.setImageResource(R.drawable.ic_contracts)

        // Both branches set the background, so a highlighted row that is reused for a
        // single-cultivar contract goes back to transparent.
        if(item.cultivarIds.size > 1) {
            holder.title.text = "${item.contractNo} (Multi-Cultivar)"
            holder.cell.setBackgroundColor(
                ContextCompat.getColor(
                    holder.icon.context,
                    R.color.contract_highlight_colour
                )
            )
        } else {
            holder.title.text = item.contractNo
            holder.cell.setBackgroundColor(Color.TRANSPARENT)
        }

        // The remaining tonnes and percentage both come from the contract itself, and the subtitle
        // reads "Remaining: <tonnes> <unit>, <percent>%".
        val totalRemaining = item.getTotalRemaining()
        val totalRemainingAsPercentage = item.getTotalRemainingAsPercentage()
        val subtitleText = "Remaining: ${GeneralHelper.doubleToString(
            totalRemaining)} ${SiloUnits.Tonnes.string()}, ${
            GeneralHelper.doubleToString(totalRemainingAsPercentage)
        }%"
        holder.subtitle.text = subtitleText

        // The listener is replaced on each bind, so a recycled view reports the contract it now
        // shows and not an earlier one.
        with(holder.mView) {
            setOnClickListener {
                mListener?.onListInteractionListener(item)
            }
        }
    }

    override fun getItemCount(): Int = contracts.size

    /**
     * Looks up the row's child views once when the row is inflated, so binding does not search the
     * layout again.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val cell: LinearLayout = mView.findViewById(R.id.item_layout)
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val title: TextView = mView.findViewById(R.id.item_name_text_view)
        val subtitle: TextView = mView.findViewById(R.id.item_details_text_view)
    }

    /**
     * The parameter is nullable, but this adapter always passes the bound, non-null contract.
     */
    interface OnListInteractionListener {
        fun onListInteractionListener(contract: Contract?)
    }

}
