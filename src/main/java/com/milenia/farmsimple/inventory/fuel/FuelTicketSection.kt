/*
 * Draws one titled section of a sectioned RecyclerView of fuel tickets. A header row shows the
 * title, and each item row summarises one FuelTicket: an icon tinted by type, its time and tank,
 * two subtitle lines that depend on the type, and the amount with units. The caller sets the title
 * and farms through setSection, which also empties itemList, and then fills itemList in display
 * order. Tank names are looked up in that farms list, and tapping a row hands the ticket and its
 * own readOnly flag to the listener.
 */
package com.milenia.farmsimple.inventory.fuel

import android.content.res.ColorStateList
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.Date

/**
 * The listener may be null, in which case row taps are ignored.
 */
class FuelTicketSection(private val mListener: FuelFragment.OnListFragmentInteractionListener?):
    StatelessSection(
    SectionParameters.Builder(R.layout.item_icon_fourline)
        .headerResourceId(R.layout.section_layout)
        .build()
) {

    var date: Date = Date()
    var title = ""
    var farms: ArrayList<Farm> = arrayListOf()

    /**
     * Its size is reported as the section's item count, and positions passed to
     * onBindItemViewHolder index into it.
     */
    var itemList : ArrayList<FuelTicket> = arrayListOf()

    /**
     * Clearing the items lets a section be reused for new content; farms is kept by reference, so
     * later changes to the caller's list affect lookups.
     */
    fun setSection(date: Date, title: String, farms: ArrayList<Farm>) {
        this.date = date
        this.title = title
        this.farms = farms
        itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return TicketFuelHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because getItemViewHolder creates every item holder as a
        // TicketFuelHolder.
        val itemHolder = holder as TicketFuelHolder
        val ticket = itemList[position]
        itemHolder.mItem = ticket

        ImageViewCompat.setImageTintList(itemHolder.mIconImageView, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mIconImageView.context, ticket.type.colour())))

        itemHolder.mIconImageView.setImageResource(ticket.type.fuelIcon())

        // Only Ingoing and Outgoing tickets get a tank suffix, and only when the tank is found in
        // farms; a tank named North gives "<time> - North", and an unknown tank leaves the time
        // alone.
        var descript = ticket.timeString()
        if (ticket.type == TicketType.Ingoing || ticket.type == TicketType.Outgoing) {
            val fuelTank = GeneralHelper.Factory.getTicketFuelTank(ticket, farms)
            if (null != fuelTank) {
                descript += " - ${fuelTank.name}"
            }
        }

        itemHolder.mDescriptionView.text = descript

        // Empty supplier or operator names and failed lookups are shown as "Not Specified"/"Not
        // specified" or "Unknown" rather than as blank text.
        when (ticket.type) {
            TicketType.Ingoing -> {
                val supplier = if (ticket.supplier.isEmpty()) "Not Specified" else ticket.supplier
                itemHolder.mSubtitle1.text = "Supplier: $supplier"
                itemHolder.mSubtitle2.text = "Fuel Type: ${ticket.fuelType.string()}"
            }
            TicketType.Outgoing -> {
                // Equipment is resolved against the shared equipment list on
                // GeneralHelper.Factory, not against this section's farms.
                val equipment = GeneralHelper.Factory.getFuelTicketEquipment(ticket, GeneralHelper.Factory.equipment)
                if (null != equipment) {
                    itemHolder.mSubtitle1.text = "Equipment: ${equipment.description()}"
                } else {
                    itemHolder.mSubtitle1.text = "Equipment: Unknown"
                }
                val operator = if (ticket.operatorName.isEmpty()) "Not specified" else ticket.operatorName
                itemHolder.mSubtitle2.text = "Operator: ${operator}"
            }
            TicketType.Transfer -> {
                // For transfers, fromFuelTankId is the source tank and fuelTankId is the
                // destination; both are looked up in farms.
                val fromTank = GeneralHelper.Factory.getFuelTankFromFarms(ticket.fromFuelTankId, farms)
                if (null != fromTank) {
                    itemHolder.mSubtitle1.text = "From Fuel Tank: ${fromTank.name}"
                } else {
                    itemHolder.mSubtitle1.text = "From Fuel Tank: Unknown"
                }
                val toTank = GeneralHelper.Factory.getFuelTankFromFarms(ticket.fuelTankId, farms)
                if (null != toTank) {
                    itemHolder.mSubtitle2.text = "To Fuel Tank: ${toTank.name}"
                } else {
                    itemHolder.mSubtitle2.text = "To Fuel Tank: Unknown"
                }
            }
            else -> {

            }
        }

        // The amount is formatted by doubleToString and followed by the unit string, e.g. "Amount:
        // <amount> <units>".
        itemHolder.mAmountView.text = "Amount: ${GeneralHelper.Factory.doubleToString(ticket.amount)} ${ticket.units.string()}"

        with(itemHolder) {
            // The listener is set again on every bind, so a recycled row always reports the ticket
            // it currently shows.
            itemView.setOnClickListener {
                // Notify the listener that an item has been selected.
                mListener?.onListFragmentInteraction(ticket, ticket.readOnly)
            }
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // The header shows only the title; a null holder would throw here.
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.text = title
    }

}
