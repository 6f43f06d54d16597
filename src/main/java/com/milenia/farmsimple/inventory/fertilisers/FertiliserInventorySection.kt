/*
 * Supplies one titled group of fertilisers to a sectioned RecyclerView adapter, using
 * section_layout for the header and item_icon_threeline for each row. The owner calls setSection
 * to name and empty the group and fills itemList. The library then asks this section for the
 * count, the view holders and the bindings. Each row shows the fertiliser's tinted icon, name,
 * nutrients and inventory amount, and a tap passes the fertiliser to the listener.
 */
package com.milenia.farmsimple.inventory.fertilisers

import android.content.res.ColorStateList
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.utils.GeneralHelper

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.ArrayList

class FertiliserInventorySection(private val mListener: FertilisersFragment.OnListFragmentInteractionListener?) : StatelessSection(SectionParameters.Builder(R.layout.item_icon_threeline).headerResourceId(R.layout.section_layout).build()) {

    var title: String = ""
    var itemList = ArrayList<Fertiliser>()

    /**
     * Clears itemList in place, so any outside reference to that same list is emptied too.
     */
    fun setSection(title: String) {
        this.title = title
        itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder
    {
        return FertiliserInventoryHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        // The cast holds because getItemViewHolder creates a FertiliserInventoryHolder for every
        // item row.
        val itemHolder = holder as FertiliserInventoryHolder
        val item = itemList[position]
        itemHolder.mItem = item
        ImageViewCompat.setImageTintList(itemHolder.mIconImageView, ColorStateList.valueOf(
            ContextCompat.getColor(itemHolder.mIconImageView.context, item.colour())))

        itemHolder.mIconImageView.setImageResource(item.icon())

        val name = item.name.ifEmpty { "No description" }
        // Empty names show as "No description", and archived fertilisers get an " (Archived)"
        // suffix.
        itemHolder.mNameTextView.text = if (item.archived) "${name} (Archived)" else name
        itemHolder.mNameTextView.setTextColor(item.textColour())

        val details = "Nutrients: ${item.nutrientsList().ifEmpty { "None" }}"
        itemHolder.mNutrientsTextView.text = details

        var units = item.inventoryUnits
        var amount = item.inventory
        // The stored amount is converted into the current display unit only when the two differ,
        // and the label then uses the converted unit.
        if (units != item.currentInventoryUnits) {
            amount = units.convertAmount(amount, item.currentInventoryUnits)
            units = item.currentInventoryUnits
        }
        itemHolder.mAmountTextView.text = "Amount: ${GeneralHelper.doubleToString(amount)} ${units.short()}"

        // With a null listener, tapping a row does nothing.
        holder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder
    {
        return HeaderViewHolder(view)
    }

    // Bind data to a ViewHolder if required.
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?)
    {
        val headerHolder = holder as HeaderViewHolder
        headerHolder.headerTitle.text = title
    }
}
