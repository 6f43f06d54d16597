/*
 * Renders one dated group of maintenance records in a sectioned RecyclerView, with a header row
 * showing the title and one row per record. setSection replaces the group's date, title and farms
 * and empties itemList, so callers must add records after calling it. Each row shows a status
 * icon, a description, paddock names and a date. Paddock names are found by matching the record's
 * farm and paddock ids against the farms passed to setSection. Row clicks are passed to the
 * optional listener.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.utils.GeneralHelper.Factory

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.ArrayList
import java.util.Date

class MaintenanceSection(private val mListener: MaintenanceFragment.OnListFragmentInteractionListener?)
    : StatelessSection(SectionParameters.Builder(R.layout.item_spraylog)
        .headerResourceId(R.layout.section_layout)
        .build()) {

    var date = Date()
    var title = ""
    /**
     * Lookup source for paddock names; a record whose farm is missing from this list contributes
     * no names.
     */
    var farms = ArrayList<Farm>()
    var itemList = ArrayList<Maintenance>()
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
        return MaintenanceViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as MaintenanceViewHolder

        val item = itemList.get(position)
        itemHolder.mItem = item
        // The tint and the icon both come from the record's status, so each bound row reflects the
        // current status.
        ImageViewCompat.setImageTintList(itemHolder.mStatusImageView, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mStatusImageView.context, item.statusColour())))
        itemHolder.mStatusImageView.setImageResource(item.statusIcon())

        // Rows are recycled, so both branches must set a colour. Without the else, a row that had
        // been grey would stay grey for a record that is not charged out.
        if (item.chargedOut) {
            itemHolder.mDescriptionView.setTextColor(Color.GRAY)
        } else {
            itemHolder.mDescriptionView.setTextColor(itemHolder.defaultDescriptionColours)
        }

        if (item.description.isEmpty()) {
            itemHolder.mDescriptionView.text = "No description"
        } else {
            itemHolder.mDescriptionView.text = item.description
        }

        // FIND PADDOCK AND FARM REFERENCES FROM IDS
        if (item.farms.size > 0) {
            // Example: a record that references farm A, whose paddocks North and South both exist
            // in A, gives "North, South". Ids with no match are skipped silently.
            var paddocksString = ""
            for (ap in item.farms) {
                val farm = farms.firstOrNull { f -> f.id == ap.id }
                if (farm != null) {
                    for (ref in ap.paddocks) {
                        val pad = farm.paddocks.firstOrNull { p -> p.id == ref.id }
                        if (pad != null) {
                            paddocksString = if (paddocksString.isEmpty()) pad.name else paddocksString + ", " + pad.name
                        }
                    }
                }
            }

            // When no referenced id resolved to a paddock, the row shows the same "No" text as a
            // record with no farms.
            if (paddocksString.isNotEmpty()) {
                itemHolder.mPaddocksView.text = "${Factory.general.paddockNomenclature().strings()}: $paddocksString"
            } else {
                itemHolder.mPaddocksView.text = "No ${Factory.general.paddockNomenclature().strings()}"
            }
        } else {
            itemHolder.mPaddocksView.text = "No ${Factory.general.paddockNomenclature().strings()}"
        }

        // Show the scheduled date if set, otherwise the due date
        if (item.scheduledDate > 0) {
            // Only a scheduledDate above 0 counts as set; 0 falls back to the long due-date text.
            val dateString = "Scheduled: ${item.scheduledDateString()}"
            itemHolder.mDueDateView.text = dateString
        } else {
            val dateString = item.dueDateStringLong()
            itemHolder.mDueDateView.text = dateString
        }

        // when view is clicked
        itemHolder.itemView.setOnClickListener {
            // When no listener was supplied, clicks do nothing.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    /**
     * The header shows only the title; the section's date is not used in this binding.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {

        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.text = title
    }
}
