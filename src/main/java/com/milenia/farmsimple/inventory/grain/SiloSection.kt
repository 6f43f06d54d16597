/*
 * Supplies one section of a sectioned RecyclerView of silos: either a titled group of silo rows,
 * or a single row for unassigned tickets. setSection sets the title and farms and empties the
 * public itemList, which holds the rows. setUnassignedTicketsSection instead appends a null entry
 * and stores the ticket count and total. onBindItemViewHolder branches on whether an entry is
 * null. Silos show their cultivar, a colour-coded fill percentage and their weight, while the null
 * row shows the ticket count and total. Tapping a row hands its entry and farm to the listener.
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
import com.milenia.farmsimple.models.assets.Cultivars
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.utils.GeneralHelper

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class SiloSection(private val mListener: GrainFragment.OnListFragmentInteractionListener?) : StatelessSection(SectionParameters.Builder(R.layout.item_icon_threeline).headerResourceId(R.layout.section_layout).build()) {

    var title: String = ""
    var farms: ArrayList<Farm> = ArrayList()
    /**
     * Each entry is one row, and a null entry is the unassigned tickets row; getContentItemsTotal
     * returns this list's size.
     */
    var itemList: ArrayList<Silo?> = ArrayList()
    var numTickets: Int = 0
    /**
     * Searched by each silo's cultivarId when binding, to label the row and to supply grainWeight
     * for the capacity conversion.
     */
    private val cultivarList: Cultivars = Cultivars(true, false)
    var totalAmount: Double = 0.0

    /**
     * Only the rows are reset; numTickets and totalAmount keep their earlier values.
     */
    fun setSection(title: String, farms: ArrayList<Farm>) {
        this.title = title
        this.farms = farms
        itemList.clear()
    }

    /**
     * itemList is not cleared, so any silo rows already present stay and every call adds one more
     * null row.
     */
    fun setUnassignedTicketsSection(numTickets: Int, totalAmount: Double) {
        this.title = "Unassigned"
        // A null item stands for the unassigned tickets row
        this.itemList.add(null)
        this.numTickets = numTickets
        this.totalAmount = totalAmount
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return SiloInventoryHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as SiloInventoryHolder

        val item = itemList[position]
        var farm: Farm? = null
        if (item != null) {
            // Found from the silo's id among farms; for the null row it stays null and reaches the
            // click listener as null.
            farm = GeneralHelper.getSiloIdFarm(item.id, farms)

            val totalWeight = item.getCurrentUsed(SiloUnits.Tonnes)
            val capacityUsed = item.calcUsedCapacity()

            val cultivar = GeneralHelper.getCultivar(item.cultivarId, cultivarList.items)
            var cultivarName = "Cultivar: Not specified"
            // A found cultivar with an empty name keeps "Not specified". The silo's contents
            // string is tried only when no cultivar is found, and only if that string is not
            // empty.
            if (cultivar != null) { if (cultivar.name.isNotEmpty()) { cultivarName = "Cultivar: ${cultivar.name}" } }
            else {
                val contentsString = item.getContentsStr()
                if (contentsString.isNotEmpty()) { cultivarName = contentsString }
            }
            itemHolder.mCultivarView.text = cultivarName

            // In cubic metres mode with a cultivar whose grainWeight is positive, the used
            // capacity is rescaled; e.g. capacityUsed 60 and grainWeight 75 give (60 * 0.80) / 75
            // * 100 = 64. Otherwise the raw value is used. It drives both colours and the "% full"
            // text.
            val capacityToConvert = if (GeneralHelper.getGeneral().siloUnits() == SiloUnits.CubicMetres && cultivar != null && cultivar.grainWeight > 0) {
                ((capacityUsed * 0.80) / cultivar.grainWeight) * 100
            } else { capacityUsed }

            itemHolder.mItem = item
            ImageViewCompat.setImageTintList(itemHolder.mIconImageView, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mIconImageView.context, item.capacityIconColour(capacityToConvert))))
            itemHolder.mIconImageView.setImageResource(item.icon())
            itemHolder.mSiloNameView.text = item.displayName()
            itemHolder.mSiloNameView.setTextColor(ContextCompat.getColor(itemHolder.mIconImageView.context, item.capacityTextColour(capacityToConvert)))
            // Weight is always shown in tonnes whatever the silo unit setting, and exactly 0.0
            // reads as "Empty".
            var contentsText = "Contents: ${if (totalWeight == 0.0) "Empty" else {
                GeneralHelper.doubleToString(totalWeight) + " ${SiloUnits.Tonnes.string()}"
            }}"
            contentsText += ", ${GeneralHelper.doubleToString(capacityToConvert, 1)}% full"
            itemHolder.mContentsView.text = contentsText
        } else {
            itemHolder.mItem = null
            ImageViewCompat.setImageTintList(itemHolder.mIconImageView, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mIconImageView.context, R.color.silo_colour)))
            itemHolder.mIconImageView.setImageResource(R.drawable.ic_silos)
            itemHolder.mSiloNameView.text = "Unassigned Tickets"
            itemHolder.mCultivarView.text = "Number of Tickets: $numTickets"
            itemHolder.mContentsView.text = "Total Amount: " + GeneralHelper.doubleToString(totalAmount) + " tonnes"
        }

        // With no listener a tap does nothing; for the unassigned row both item and farm are null.
        holder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(item, farm)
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
