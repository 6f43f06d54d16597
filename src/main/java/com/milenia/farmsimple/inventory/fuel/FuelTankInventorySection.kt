/*
 * Provides one titled section of fuel tanks for a sectioned RecyclerView: a header showing title,
 * then one row per entry in itemList. setSection replaces the title and farm list and empties
 * itemList, so tanks must be added to itemList after it is called. Each row shows the tank's
 * amount in the configured fuel units and its percentage full. A row click looks up the tank's
 * farm in farms and passes the tank with that farm's id and name to the listener.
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
import com.milenia.farmsimple.models.assets.FuelTank
import com.milenia.farmsimple.utils.GeneralHelper

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class FuelTankInventorySection(private val mListener: FuelFragment.OnListFragmentInteractionListener?) :
    StatelessSection(SectionParameters.Builder(R.layout.item_icon_threeline)
        .headerResourceId(R.layout.section_layout).build()) {

    var title = ""
    var farms: ArrayList<Farm> = arrayListOf()
    var itemList: ArrayList<FuelTank> = arrayListOf()

    fun setSection(
        title: String,
        farms: ArrayList<Farm>
    ) {
        this.title = title
        this.farms = farms
        // Only empties the existing list, so the section reports zero items until the caller
        // refills itemList.
        this.itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return this.itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return FuelTankInventoryHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as FuelTankInventoryHolder

        val fuelTank = this.itemList[position]

        // Amount is asked for in the user's chosen fuel units; the same units' label is appended
        // to the text below.
        val amountKL = fuelTank.getCurrentUsed(GeneralHelper.getGeneral().fuelUnits())
        val percent = fuelTank.calcUsedCapacityNoChecks()

        itemHolder.mItem = fuelTank

        ImageViewCompat.setImageTintList(itemHolder.mIconImageView, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mIconImageView.context, fuelTank.colour())))
        itemHolder.mIconImageView.setImageResource(fuelTank.icon())

        itemHolder.mFuelTankNameView.text = fuelTank.displayName()
        itemHolder.mFuelTankNameView.setTextColor(fuelTank.textColour())
        itemHolder.mFuelTypeView.text = fuelTank.type().string()

        // Builds text like "Contents: <amount> <units>, <percent>% full"; the percent goes through
        // doubleToString with 1 as its second argument.
        var contents = "Contents: " + GeneralHelper.doubleToString(amountKL) + " " + GeneralHelper.getGeneral().fuelUnits().string()
        contents += ", " + GeneralHelper.doubleToString(percent, 1) + "% full"

        itemHolder.mContentsView.text = contents

        // Event
        itemHolder.itemView.setOnClickListener {

            // If no farm holds this tank, the listener still gets the tank, with empty strings for
            // farm id and name; if a farm is found, the elvis branch is skipped even when
            // mListener is null.
            GeneralHelper.getFuelTankFarm(fuelTank, this.farms)?.also { farm ->
                mListener?.onListFragmentInteraction(fuelTank, farm.id, farm.name)
            } ?: mListener?.onListFragmentInteraction(fuelTank, "", "")

        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // The cast allows null, but the !! on the next line throws if the library passes no
        // holder.
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.text = title
    }
}
