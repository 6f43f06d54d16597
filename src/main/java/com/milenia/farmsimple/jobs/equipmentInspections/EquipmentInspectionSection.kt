/*
 * Shows the equipment inspections that share one header in a sectioned RecyclerView list. Callers
 * reset the section with setSection and then put its rows in itemList. Each row shows the
 * inspection's icon tinted with its colour, plus a title and subtitle that depend on sortType. A
 * tap passes the bound inspection to the listener.
 */
package com.milenia.farmsimple.jobs.equipmentInspections

import android.content.res.ColorStateList
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.jobs.EquipmentInspection

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.Date

class EquipmentInspectionSection(private val mListener: EquipmentInspectionFragment.OnListFragmentInteractionListener?) : StatelessSection(
    SectionParameters.Builder(R.layout.item_icon_twoline)
        .headerResourceId(R.layout.section_layout)
        .build()) {

    var date: Date = Date()
    var title: String = ""
    var sortType: EquipmentInspectionSortType = EquipmentInspectionSortType.Date
    var itemList: ArrayList<EquipmentInspection> = arrayListOf()

    /**
     * Empties itemList as well as replacing the header fields, so items must be added after this
     * call or they are lost.
     */
    fun setSection(date: Date, title: String, sortType: EquipmentInspectionSortType) {
        this.date = date
        this.title = title
        this.sortType = sortType
        itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return EquipmentInspectionViewHolder(
            view
        )
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as EquipmentInspectionViewHolder
        // Indexes itemList directly, so position has to count from the first row of this section
        // rather than from the whole list.
        val item = itemList[position]
        itemHolder.mItem = item
        // Set Icon Image View
        ImageViewCompat.setImageTintList(
            itemHolder.mIconImageView,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    itemHolder.mIconImageView.context,
                    item.iconColour()
                )
            )
        )
        itemHolder.mIconImageView.setImageResource(item.icon())

        // Set Name Text View
        if (sortType == EquipmentInspectionSortType.Date) {
            itemHolder.mTitleTextView.text = item.equipmentName
        } else {
            itemHolder.mTitleTextView.text = item.dateString()
        }

        // Set Details Text View
        itemHolder.mSubtitleTextView.visibility = View.VISIBLE
        if (sortType == EquipmentInspectionSortType.Operator) {
            itemHolder.mSubtitleTextView.text = item.equipmentName
        } else {
            itemHolder.mSubtitleTextView.text = item.operatorName
        }

        // The click handler is replaced on each bind, so a recycled row reports the inspection it
        // now shows. With no listener, a tap does nothing.
        itemHolder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // Shows the title last given to setSection.
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.text = title
    }
}
