/*
 * Binds one group of spreading jobs to a list section: a header row showing the title and one row
 * per Spreading in itemList. A caller sets the group with setSection, which also empties itemList,
 * and then fills itemList; getContentItemsTotal reports its size to the sectioned adapter.
 * onBindItemViewHolder draws each row into a SpreadingViewHolder and resolves paddock names
 * against the farms given to setSection. Tapping a row hands its spreading to the listener.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.utils.GeneralHelper

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.ArrayList
import java.util.Date

/**
 * Rows use the item_spraylog layout and the header uses section_layout.
 */
class SpreadingSection(private val mListener: SpreadingFragment.OnListFragmentInteractionListener?) :
    StatelessSection(SectionParameters.Builder(R.layout.item_spraylog)
        .headerResourceId(R.layout.section_layout)
        .build()) {

    var date: Date = Date()
    var title: String = ""
    var farms: ArrayList<Farm> = arrayListOf()
    var itemList: ArrayList<Spreading> = arrayListOf()

    /**
     * Clears itemList so the section can be refilled for the new group; items must be added after
     * this call.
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
        return SpreadingViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because getItemViewHolder returns a SpreadingViewHolder for every row.
        val itemHolder = holder as SpreadingViewHolder

        val spreading = itemList[position]
        itemHolder.mItem = spreading

        ImageViewCompat.setImageTintList(itemHolder.mStatusImageView, ColorStateList.valueOf(
            ContextCompat.getColor(itemHolder.mStatusImageView.context, spreading.statusColour()))
        )
        itemHolder.mStatusImageView.setImageResource(spreading.statusIcon())

        // Both branches set the colour, because a recycled row may still be grey from a
        // charged-out job.
        if (spreading.chargedOut) {
            itemHolder.mDescriptionView.setTextColor(Color.GRAY)
        } else {
            itemHolder.mDescriptionView.setTextColor(itemHolder.defaultDescriptionColours)
        }

        if (spreading.description.isEmpty()) {
            itemHolder.mDescriptionView.text = "No description"
        } else {
            itemHolder.mDescriptionView.text = spreading.description
        }

        // Names are collected only for farms found in the section's farms and for paddocks found
        // in that farm; any others are skipped. Example: one farm with paddocks North and Creek
        // gives "North, Creek".
        var paddockString = ""
        if (spreading.farms.isNotEmpty()) {
            for (spreadingFarm in spreading.farms) {
                spreading.getFarm(spreadingFarm.id, farms)?.let { farm ->
                    for (spreadingPaddock in spreadingFarm.paddocks) {
                        spreading.getPaddock(farm, spreadingPaddock.id)?.let {paddock ->
                            paddockString = if (paddockString.isEmpty()) {
                                "${paddock.name}"
                            } else {
                                "${paddockString}, ${paddock.name}"
                            }
                        }
                    }
                }
            }
        }
        // The prefix is the word from the paddock nomenclature helper, giving that word followed
        // by ": North, Creek", or "No" before it when no name was found.
        if (paddockString.isNotEmpty()) {
            itemHolder.mPaddocksView.text = "${GeneralHelper.Factory.general?.paddockNomenclature()?.strings()}: $paddockString"
        } else {
            itemHolder.mPaddocksView.text = "No ${GeneralHelper.Factory.general?.paddockNomenclature()?.strings()}"
        }

        // A scheduled date above 0 takes priority; otherwise the long due date text is shown.
        if (spreading.scheduledDate > 0) {
            itemHolder.mDueDateView.text = "Scheduled: ${spreading.scheduledDateString()}"
        } else {
            itemHolder.mDueDateView.text = spreading.dueDateStringLong()
        }

        // The listener is set again on every bind, so a recycled row reports the spreading it now
        // shows; with no listener a tap does nothing.
        itemHolder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(spreading)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // Header rows come from getHeaderViewHolder, so the cast to HeaderViewHolder holds.
        val headerHolder = holder as HeaderViewHolder

        headerHolder.headerTitle.text = title
    }

}
