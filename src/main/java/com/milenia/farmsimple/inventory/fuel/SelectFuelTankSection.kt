/*
 * Supplies one titled group of fuel tanks to a sectioned RecyclerView adapter, with each row
 * showing a tinted icon, a name, a total and a checkbox. setSection sets the title, the selected
 * tank id and the farm, and empties itemList. The rows are built only from itemList. When a row is
 * bound, its box is checked if the tank's id equals selectedId. Tapping a box reports the farm and
 * tank ids to the listener, or two empty strings when the box is cleared.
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

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class SelectFuelTankSection(
    private var listener: OnFuelTankSelectedListener? = null)
    : StatelessSection(SectionParameters.Builder(R.layout.item_icon_twoline_checkbox)
        .headerResourceId(R.layout.section_layout).build()) {

    var title = ""
    var itemList = ArrayList<FuelTank>()
    var selectedId = ""
    var farm: Farm? = null

    /**
     * Empties itemList without filling it, so tanks must be added to itemList after this call for
     * any rows to appear. It must run before any checkbox tap, because the click handler
     * dereferences farm with !!.
     */
    fun setSection(title: String, selectedId: String, farm: Farm) {
        this.title = title
        itemList.clear()
        this.selectedId = selectedId
        this.farm = farm
    }

    override fun getContentItemsTotal() = itemList.size

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder = FuelTankViewHolder(view)

    /**
     * Uses the tank's colour resource both to tint the icon and to colour the name, so each row's
     * icon and name share one colour.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as FuelTankViewHolder
        val fuelTank = itemList[position]

        itemHolder.icon.apply{
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(
                    ContextCompat.getColor(itemHolder.icon.context, fuelTank.colour())
            ))
            setImageResource(fuelTank.icon())
        }

        itemHolder.name.apply {
            text = fuelTank.displayName()
            setTextColor(
                    ContextCompat.getColor(itemHolder.name.context, fuelTank.colour())
            )
        }

        itemHolder.details.text = fuelTank.totalDisplay()

        itemHolder.checkBox.apply {
            // A row is checked only when its id equals selectedId. An empty selectedId checks no
            // row unless a tank's id is also empty.
            isChecked = isItemSelected(fuelTank)
            visibility = View.VISIBLE
        }
        // Reads isChecked after the click has toggled it, so checking sends the farm and tank ids
        // and unchecking sends two empty strings to mean no selection. With no listener set, the
        // tap changes only the box.
        itemHolder.checkBox.setOnClickListener {
            if (itemHolder.checkBox.isChecked) {
                listener?.onFuelTankSelected(farm!!.id, fuelTank.id)
            } else {
                listener?.onFuelTankSelected("", "")
            }
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = HeaderViewHolder(view)

    /**
     * Assumes the adapter passes a HeaderViewHolder. A null holder throws at the !! dereference.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.text = title
    }

    private fun isItemSelected(fuelTank: FuelTank): Boolean {
        return fuelTank.id == selectedId
    }

    interface OnFuelTankSelectedListener {
        fun onFuelTankSelected(farmId: String, fuelTankId: String)
    }
}
