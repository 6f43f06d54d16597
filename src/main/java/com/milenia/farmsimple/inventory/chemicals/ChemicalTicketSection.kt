/*
 * Binds one dated group of chemical tickets as a section of a sectioned RecyclerView adapter,
 * using section_layout for the header and item_icon_threeline for each row. A caller sets the
 * header title, date and chemical list with setSection, which also empties itemList, and then
 * fills itemList. The section reports its row count from that list. Each row is filled according
 * to the ticket's type, lists the names of the ticket's chemicals found in the section's chemical
 * list, and forwards taps to the fragment listener.
 */
package com.milenia.farmsimple.inventory.chemicals

import android.content.res.ColorStateList
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.ChemicalTicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.Date

class ChemicalTicketSection(private val mListener: ChemicalsFragment.OnListFragmentInteractionListener?) : StatelessSection(SectionParameters.Builder(R.layout.item_icon_threeline).headerResourceId(R.layout.section_layout).build()) {

    var date: Date = Date()
    var title: String = ""
    /**
     * Lookup list passed to GeneralHelper when naming a ticket's chemicals; setSection replaces it
     * whole.
     */
    var chemicals: ArrayList<Chemical> = ArrayList()
    var itemList: ArrayList<ChemicalTicket> = ArrayList()

    /**
     * Replaces the header data and clears itemList, so rows must be added to itemList after this
     * call, not before.
     */
    fun setSection(date: Date, title: String, chemicals: ArrayList<Chemical>) {
        this.date = date
        this.title = title
        this.chemicals = chemicals
        itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ChemicalTicketHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as ChemicalTicketHolder
        val item = itemList[position]
        itemHolder.mItem = item
        // The tint colour and the icon both come from the ticket type, so every row of one type
        // looks alike.
        ImageViewCompat.setImageTintList(itemHolder.mIconImageView, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mIconImageView.context, item.type.colour())))
        itemHolder.mIconImageView.setImageResource(item.type.chemicalIcon())

        // Each branch writes only the extra view its type uses: the docket number for Ingoing, the
        // operator for Outgoing and Stocktake, and the depots for the remaining type, Transfer.
        when (item.type) {
            TicketType.Ingoing -> {
                var descriptionText =  item.timeString() + " - "
                descriptionText += if (item.supplier.isNotEmpty()) item.supplier else "Supplier not specified"
                itemHolder.mDescriptionView.text = descriptionText
                val docketNoText = if (item.docketNo.isNotEmpty()) "Docket No: ${item.docketNo}" else "Docket No: Not specified"
                itemHolder.mDocketNoView.text = docketNoText
            }
            TicketType.Outgoing -> {
                if (item.subType == ChemicalTicketSubType.Returned) {
                    itemHolder.mDescriptionView.text = "${item.timeString()} -  Returned to Supplier"
                } else {
                    itemHolder.mDescriptionView.text = "${item.timeString()} -  ${item.sprayLogDescription}"
                }
                itemHolder.mOperatorView.text = "Operator: ${item.operatorName}"
            }
            TicketType.Stocktake -> {
                itemHolder.mDescriptionView.text = item.timeString()
                itemHolder.mOperatorView.text = "Operator: ${item.operatorName}"
            }
            else -> {
                itemHolder.mDescriptionView.text = item.timeString()
                var depotsText = "Depots: "
                // Empty depot names read as None; for example, an empty from-depot and a depot
                // named Shed give Depots: None to Shed.
                depotsText += if (item.fromDepotName.isNotEmpty()) "${item.fromDepotName} to " else "None to "
                depotsText += if (item.depotName.isNotEmpty()) item.depotName else "None"
                itemHolder.mDepotsView.text = depotsText
            }
        }

        val chemicalNames = GeneralHelper.getTicketChemicalNames(item, chemicals)
        // joinToString separates names with a comma and a space, so names A and B give Chemicals:
        // A, B.
        val chemicalsText = if (chemicalNames.isEmpty()) "Chemicals: None" else "Chemicals: ${chemicalNames.joinToString()}"
        itemHolder.mChemicalsView.text = chemicalsText

        itemHolder.itemView.setOnClickListener {
            // A null listener makes the tap do nothing.
            mListener?.onListFragmentInteraction(item, item.readOnly)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.text = title
    }
}
