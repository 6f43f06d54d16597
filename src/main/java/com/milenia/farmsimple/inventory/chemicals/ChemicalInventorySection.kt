/*
 * Supplies one titled group of chemicals to a sectioned RecyclerView adapter, using a three-line
 * icon row for items and a section header layout. Callers set the title with setSection, which
 * also empties itemList, and then fill itemList. The adapter reads the list size for the item
 * count and binds each row by position. A tap on a row is forwarded to the optional listener.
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
import com.milenia.farmsimple.utils.GeneralHelper
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

/**
 * Section for chemicals in the inventory list
 */

class ChemicalInventorySection(
    /** Interface **/
    private val mListener: ChemicalsFragment.OnListFragmentInteractionListener?

    ):
        StatelessSection(SectionParameters.Builder(R.layout.item_icon_threeline).headerResourceId(R.layout.section_layout).build()) {

    /**
     * Public and mutable, so callers fill it directly. getContentItemsTotal and
     * onBindItemViewHolder both read it, and a row's position indexes straight into it.
     */
    var itemList = ArrayList<Chemical>()
    var title = ""

    fun setSection(title: String) {
        this.title = title

        itemList.clear() // start the section with no items
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ChemicalInventoryHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because every item holder in this section comes from getItemViewHolder.
        val itemHolder = holder as ChemicalInventoryHolder

        val item = itemList[position]
        itemHolder.mItem = item

        val tintList = ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mIconImageView.context, item.colour()))
        ImageViewCompat.setImageTintList(itemHolder.mIconImageView, tintList)
        itemHolder.mIconImageView.setImageResource(item.icon())

        // chemical description line (with NRG)
        val nrg = item.resistanceGroup
        // For example, name "Alpha" with resistance group "3" on an archived chemical gives "Alpha
        // (3) (Archived)". An empty name shows as "No description", and an empty resistance group
        // adds no brackets.
        var line = item.name.ifEmpty { "No description" }
        if (nrg.isNotEmpty()) line += " (" + nrg + ")"
        if (item.archived) line += " (Archived)"
        itemHolder.mChemicalNameView.text = line
        itemHolder.mChemicalNameView.setTextColor(item.textColour())

        // Add actives
        line = if (item.actives.isNotEmpty()) {
            "Actives: " + item.actives
        } else "Actives: None specified"

        itemHolder.mActivesView.text = line

        // now set the second line as the inventory
        var unit = item.inventoryUnits() // units set to inventory units initially
        var qty = item.inventory
        // The stored inventory is held in inventoryUnits. When that differs from
        // currentInventoryUnits, the quantity is converted, so the amount shown and its unit
        // suffix refer to the same unit.
        if (unit != item.currentInventoryUnits()) { // if units aren't what we expect, make sure they are
            qty = unit.convertAmount(qty, item.currentInventoryUnits())
            unit = item.currentInventoryUnits()
        }

        line = "Amount: " + GeneralHelper.Factory.doubleToString(qty) + " " + unit.short()
        itemHolder.mAmountView.text = line

        // With a null listener the tap does nothing.
        itemHolder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder
        headerHolder.headerTitle.text = title
    }
}
