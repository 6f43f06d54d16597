/*
 * Shows grazing records as one titled section of a sectioned RecyclerView list, one row per record
 * in itemList. setSection replaces the header title, date and farm list and empties itemList, so
 * rows added before it are lost. Each bound row shows a status icon, description, paddock names
 * and a schedule or due line. Paddock names come from matching the record's farm and paddock ids
 * against the section's farms, and tapping a row passes its record to the optional listener.
 */
package com.milenia.farmsimple.livestockActivities.grazing

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.activities.Grazing
import com.milenia.farmsimple.models.assets.Farm
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.util.ArrayList
import java.util.Date

class GrazingSection(private val mListener: GrazingFragment.OnListFragmentInteractionListener?) : StatelessSection(SectionParameters.Builder(R.layout.item_spraylog).headerResourceId(R.layout.section_layout).build()) {

    var date = Date()
    var title = ""
    /**
     * Lookup source for paddock names: records are matched against these farms by id, and their
     * own names are not used.
     */
    var farms = arrayListOf<Farm>()
    var itemList = arrayListOf<Grazing>()

    fun setSection(date: Date, title: String, farms: ArrayList<Farm>) {
        this.date = date
        this.title = title
        this.farms = farms
        this.itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return GrazingViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as GrazingViewHolder

        itemHolder.mItem = itemList[position]
        val item = itemHolder.mItem

        // The item cannot be null here because mItem was just assigned from itemList; statusColour
        // supplies a colour resource that tints the icon.
        ImageViewCompat.setImageTintList(itemHolder.mStatusImageView, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mStatusImageView.context, item!!.statusColour())))
        itemHolder.mStatusImageView.setImageResource(item.statusIcon())
        if (item.description.isEmpty()) itemHolder.mDescriptionView.text = "No description" else itemHolder.mDescriptionView.text = item.description
        val allPaddockNames = arrayListOf<String>()

        // Example: the record lists farm A with paddocks p1 and p2, and this section's farm A only
        // has p1. The row then shows "Paddocks: " plus p1's name. Farms or paddocks missing from
        // the section's farms are skipped.
        if (item.farms.size > 0) {
            item.farms.forEach { recordFarm ->
                val farm = farms.find { it.id == recordFarm.id }
                if (farm != null) {
                    recordFarm.paddocks.forEach { recordPaddock ->
                        val paddock = farm.paddocks.find { it.id == recordPaddock.id }
                        if (paddock != null) allPaddockNames.add(paddock.name)
                    }
                }
            }
        }

        if (allPaddockNames.isNotEmpty()) {
            // joinToString uses its default ", " separator.
            itemHolder.mPaddocksView.text = "Paddocks: " + allPaddockNames.joinToString()
        } else {
            itemHolder.mPaddocksView.text = "No paddocks"
        }
        // A scheduledDate above zero counts as scheduled; zero or negative falls back to the long
        // due-date text.
        if (item.scheduledDate > 0) itemHolder.mDueDateView.text = "Scheduled: " + item.scheduledDateString() else itemHolder.mDueDateView.text = item.dueDateStringLong()

        with(itemHolder.itemView) {
            setOnClickListener {
                // With a null listener the row still takes clicks, but a tap does nothing.
                mListener?.onListFragmentInteraction(item)
            }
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
