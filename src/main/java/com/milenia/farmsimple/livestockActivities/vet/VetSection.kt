/*
 * Renders one dated group of vet treatments as a section of a sectioned RecyclerView adapter, with
 * a header row and one row per treatment. The caller sets the group with setSection, which empties
 * itemList, and then fills itemList. The adapter library uses getContentItemsTotal and the holder
 * factories and bind methods to build rows. Tapping a row hands its treatment to the listener.
 */
package com.milenia.farmsimple.livestockActivities.vet

import android.content.res.ColorStateList
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.activities.VetTreatment

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.Date

class VetSection(private val mListener: VetFragment.OnListFragmentInteractionListener?) : StatelessSection(SectionParameters.Builder(R.layout.item_spraylog)
        .headerResourceId(R.layout.section_layout)
        .build()) {


    var date: Date = Date()
    var title: String = ""
    var itemList: ArrayList<VetTreatment> = ArrayList()

    /**
     * Clears itemList, so items must be added after this call, not before.
     */
    fun setSection(date: Date, title: String) {
        this.date = date
        this.title = title
        itemList.clear()
    }


    /**
     * The adapter binds this many rows, with positions 0 to size-1 inside this section.
     */
    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return VetViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = holder as VetViewHolder

        val treatment = itemList[position]
        item.mItem = treatment

        val viewHolder = holder

        // The colour resource is resolved through the image view's own context before tinting.
        ImageViewCompat.setImageTintList(viewHolder.mStatusImageView, ColorStateList.valueOf(ContextCompat.getColor(viewHolder.mStatusImageView.context, treatment.statusColour())))
        viewHolder.mStatusImageView.setImageResource(treatment.statusIcon())

        if (treatment.description.isEmpty()) {
            viewHolder.mDescriptionView.text = "No description"
        } else {
            viewHolder.mDescriptionView.text = treatment.description
        }

        val list = ArrayList<String>()
        // For animals named Bess and Daisy, the text becomes "Livestock: Bess, Daisy".
        if (treatment.livestock.count() > 0) {
            for (name in treatment.livestock) { list.add(name.name) }
        }

        if (list.isNotEmpty()) {
            viewHolder.mLivestockView.text = "Livestock: " + list.joinToString(separator = ", ")
        } else {
            viewHolder.mLivestockView.text = "No Livestock"
        }

        // A positive scheduled date takes precedence over the due date; zero or negative falls
        // back to the long due-date text.
        if (treatment.scheduledDate > 0) {
            viewHolder.mDueDateView.text = "Scheduled: " + treatment.scheduledDateString()
        } else {
            viewHolder.mDueDateView.text = treatment.dueDateStringLong()
        }

        // The listener is set again on every bind, so a recycled row reports its current
        // treatment. A null listener makes taps do nothing.
        viewHolder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(treatment)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // A holder that is not a HeaderViewHolder throws ClassCastException here.
        val headerHolder = holder as HeaderViewHolder

        headerHolder.headerTitle.text = title

    }
}
