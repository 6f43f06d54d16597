/*
 * A section for a sectioned RecyclerView adapter that lists farms under one header title, using
 * FarmViewHolder for rows and HeaderViewHolder for the header. Callers call setSection, which sets
 * the title and empties itemList, then add farms to itemList; the adapter takes the row count from
 * its size. Binding a row tints the farm icon with its colour, writes pluralised count labels and
 * sends row taps to the listener.
 */
package com.milenia.farmsimple.assets.farms

import android.content.res.ColorStateList
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.utils.GeneralHelper

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class FarmSection(private val mListener: FarmsActivity.OnListInteractionListener?) :
    StatelessSection(SectionParameters.Builder(R.layout.item_farm)
        .headerResourceId(R.layout.section_layout)
        .build()) {
    var title: String = ""
    var itemList: ArrayList<Farm> = ArrayList()

    /**
     * Clears the items, so farms must be added after this call, not before.
     */
    fun setSection(title: String) {
        this.title = title
        itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return FarmViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mHolder: FarmViewHolder = holder as FarmViewHolder
        val item = itemList[position]
        mHolder.item = item

        ImageViewCompat.setImageTintList(mHolder.farmIcon,
            ColorStateList.valueOf(ContextCompat.getColor(mHolder.farmIcon.context, item.iconColour())))

        // Unlike the detail screen, a count of 0 shows as "0" with the plural, e.g. "0 Fuel
        // Tanks", because only 1 is singular.
        if (item.numPaddocks == 1) {
            mHolder.numPaddocks.text = "1 " + GeneralHelper.getGeneral().paddockNomenclature().string()
        } else {
            mHolder.numPaddocks.text = item.numPaddocks.toString() + " " + GeneralHelper.getGeneral().paddockNomenclature().strings()
        }

        if (item.numFuelTanks == 1) {
            mHolder.numFuelTanks.text = "1 Fuel Tank"
        } else {
            mHolder.numFuelTanks.text = item.numFuelTanks.toString() + " Fuel Tanks"
        }

        if (item.numSilos == 1) {
            mHolder.numSilos.text = "1 Silo"
        } else {
            mHolder.numSilos.text = item.numSilos.toString() + " Silos"
        }

        // Visibility is set on every bind, so a recycled row does not keep its water storage label
        // from another farm when enterprise features are unavailable.
        if (GeneralHelper.enterpriseAvailable()) {
            if (item.waterStorageSites.size == 1) {
                mHolder.numWaterStorageSites.text = "1 Water Storage"
            } else {
                mHolder.numWaterStorageSites.text = item.waterStorageSites.size.toString() + " Water Storages"
            }
            mHolder.numWaterStorageSites.visibility = View.VISIBLE
        } else {
            mHolder.numWaterStorageSites.visibility = View.GONE
        }

        // A new listener is set on each bind, so the tap always reports the farm currently bound
        // to this row.
        mHolder.itemView.setOnClickListener {
            mListener!!.onListInteractionListener(item)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    /**
     * Shows whatever title was last set through setSection; the title is an empty string until
     * setSection is called.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder: HeaderViewHolder? = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.text = title
    }
}
