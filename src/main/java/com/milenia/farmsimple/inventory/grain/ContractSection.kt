/*
 * Shows one titled group of contracts in a sectioned RecyclerView list, using a two-icon,
 * five-line row layout and a header layout. Callers reset the section with setSection, which also
 * empties itemList, and then fill itemList; the adapter sizes the section from its length and
 * binds each row by position. Each row gets a status-coloured dot, the contract icon, number,
 * buyer, commodity, quantity in tonnes and, only for contracts in progress, the remaining amount.
 * A tap on a row reports its contract to the listener, if one was given.
 */
package com.milenia.farmsimple.inventory.grain

import android.content.res.ColorStateList
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.SiloUnits
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.ContractStatus
import com.milenia.farmsimple.utils.GeneralHelper

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.ArrayList
import java.util.Date

class ContractSection(
    private val mListener: GrainFragment.OnListFragmentInteractionListener?
) :
    StatelessSection(
        SectionParameters.Builder(R.layout.item_twoicon_fiveline)
            .headerResourceId(R.layout.section_layout)
            .build()
    ) {
    var startDate: Date = Date()
    var title: String = ""
    var itemList: ArrayList<Contract> =
        ArrayList<Contract>()

    /**
     * Clears the old items, so fill itemList only after calling this.
     */
    fun setSection(date: Date, title: String)
    {
        this.startDate = date
        this.title = title
        itemList.clear()
    }

    public override fun getContentItemsTotal(): Int
    {
        return itemList.size
    }

    public override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ContractHolder(view)
    }

    public override fun onBindItemViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val itemHolder = holder as ContractHolder
        val contractObj = itemList.get(position)

        // update the item view
        itemHolder.mItem = contractObj
        // The status dot's tint comes from the contract's status colour resource; the icon's tint
        // is fixed.
        ImageViewCompat.setImageTintList(itemHolder.mStatusIconImageView,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    itemHolder.mStatusIconImageView.context,
                    contractObj.status.colour()
                )
            ))
        itemHolder.mStatusIconImageView.setImageResource(R.drawable.ic_circle_filled)

        ImageViewCompat.setImageTintList(itemHolder.mIconImageView,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    itemHolder.mIconImageView.context,
                    R.color.contracts_color
                )
            ))
        itemHolder.mIconImageView.setImageResource(R.drawable.ic_contracts)

        // An empty contract number or buyer shows as Not Specified.
        var text: String = "Contract No: " + (if(contractObj.contractNo.isNotEmpty()) contractObj.contractNo else "Not Specified")
        itemHolder.mDescriptionView.text = text

        text = "Buyer: " + (if(contractObj.buyer.isNotEmpty()) contractObj.buyer else "Not Specified")
        itemHolder.mBuyerView.text = text

        // Commodity text uses the first source that is set: the cultivarIds list, mapped to names
        // with Unknown for any id without a named cultivar (ids [a, b] where only b names Wheat
        // give Commodity: Unknown, Wheat); then the single cultivarId; then the free-text
        // commodity.
        text = if(contractObj.cultivarIds.isNotEmpty()) {
            val names = arrayListOf<String>()
            contractObj.cultivarIds.forEach { cultivarId ->
                val cultivar = GeneralHelper.getCultivar(
                    cultivarId, GeneralHelper.cultivars
                )
                if (cultivar != null && cultivar.name.isNotEmpty()) {
                    names.add(cultivar.name)
                } else {
                    names.add("Unknown")
                }
            }

            "Commodity: " + names.joinToString(", ")
        }
        else if(contractObj.cultivarId.isNotEmpty()) {
            val cultivar = GeneralHelper.getCultivar(contractObj.cultivarId, GeneralHelper.cultivars)
            if (cultivar != null && cultivar.name.isNotEmpty()) {
                "Commodity: " + cultivar.name
            } else {
                "Commodity: " + "Unknown"
            }
        } else {
            if(contractObj.commodity.isNotEmpty()) "Commodity: " + contractObj.commodity else "Commodity: Not specified"
        }
        itemHolder.mCommodityView.text = text

        // Quantity is shown with the tonnes label and is not converted here.
        text = "Quantity: " + GeneralHelper.doubleToString(contractObj.quantity) + " " + SiloUnits.Tonnes.string()
        itemHolder.mQuantityView.text = text

        // Other statuses hide the remaining line with GONE, so it takes no space.
        if(contractObj.status == ContractStatus.InProgress) {
            text = "Remaining: " + GeneralHelper.doubleToString(contractObj.getTotalRemaining()) + " " + SiloUnits.Tonnes.string()
            text += ", " + GeneralHelper.doubleToString(contractObj.getTotalRemainingAsPercentage()) + "%"

            itemHolder.mRemainingView.text = text
            itemHolder.mRemainingView.visibility = View.VISIBLE
        } else {
            itemHolder.mRemainingView.visibility = View.GONE
        }

        // The listener is set again on every bind so that a recycled row reports its current
        // contract.
        itemHolder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(contractObj)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    /**
     * The holder is cast to HeaderViewHolder and must not be null, or the !! throws.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.text = title
    }
}
