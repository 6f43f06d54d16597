/*
 * Drives one titled group of harvest rows in a sectioned RecyclerView: a header showing the title
 * and one row for each harvest in itemList. setSection replaces the date, title and farms and
 * empties itemList, so callers must refill itemList afterwards. Each bound row shows the status
 * icon and tint, the description, paddock names resolved against farms, and a scheduled or due
 * date, and it passes clicks to the listener.
 */
package com.milenia.farmsimple.paddockActivities.harvest

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.utils.GeneralHelper

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.ArrayList
import java.util.Date

/**
 *  Section adapter for Harvests RecyclerView
 */

class HarvestSection(private val mListener: HarvestFragment.OnListFragmentInteractionListener?) : StatelessSection(
    SectionParameters.Builder(R.layout.item_spraylog)
        .headerResourceId(R.layout.section_layout)
        .build()
) {
    // Title for header view
    var title = ""

    var date = Date()
    /**
     * Used to turn each harvest's farm and paddock links into names while binding; setSection
     * stores the caller's list reference itself.
     */
    var farms: ArrayList<Farm> = arrayListOf()
    var itemList: ArrayList<Harvest> = arrayListOf()

    fun setSection(date: Date, title: String, farms: ArrayList<Farm>) {
        this.date = date
        this.title = title
        this.farms = farms

        // Clear items before updating
        itemList.clear()

    }
    override fun getContentItemsTotal(): Int = itemList.size

    override fun getItemViewHolder(view: View): ViewHolder {
        return HarvestViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: ViewHolder, position: Int) {
        val itemHolder = holder as HarvestViewHolder
        val item = itemList[position]

        itemHolder.mItem = item

        // Status image view
        ImageViewCompat.setImageTintList(itemHolder.mStatusImageView, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mStatusImageView.context, item.statusColour())))
        itemHolder.mStatusImageView.setImageResource(item.statusIcon())

        // Fade text color if charged out
        if (item.chargedOut) {
            // Rows are recycled, so the else branch must restore the default colours, or a reused
            // grey row would stay grey.
            itemHolder.mDescriptionView.setTextColor(Color.GRAY)
        } else {
            itemHolder.mDescriptionView.setTextColor(itemHolder.defaultDescriptionColours)
        }

        // Description view
        if (item.description.isEmpty()) {
            itemHolder.mDescriptionView.text = "No description"
        } else {
            itemHolder.mDescriptionView.text = item.description
        }

        // Paddock names
        val paddockList = arrayListOf<String?>()


        if (item.farms.size > 0) {
            // A farm link is used only if it matches an entry in farms, and a paddock adds its
            // name only when getPaddock finds it; e.g. two linked paddocks with one missing list
            // one name.
            for (f in item.farms) {
                val farm = item.getFarm(f.id, farms)

                if (farm != null) {
                    for (paddockLink in f.paddocks) {
                        val paddock = item.getPaddock(farm, paddockLink.id)
                        if (paddock != null) {
                            paddockList.add(paddock.name)
                        }
                    }
                }
            }
        }

        if (!paddockList.isEmpty()) {
            // Names are joined with ", " after the nomenclature word, e.g. "Paddocks: North,
            // South" if that word is "Paddocks".
            itemHolder.mPaddocksView.text = GeneralHelper.general.paddockNomenclature().strings() + ": " + paddockList.joinToString()
        } else {
            itemHolder.mPaddocksView.text = "No " + GeneralHelper.general.paddockNomenclature().strings()
        }
        // Due date
        if (item.scheduledDate > 0) {
            // A positive scheduledDate takes priority; zero or less falls back to the long due
            // date text.
            itemHolder.mDueDateView.text = "Scheduled: " + item.scheduledDateString()
        } else {
            itemHolder.mDueDateView.text = item.dueDateStringLong()
        }


        // Interactions
        holder.itemView.setOnClickListener {
            // The listener may be null, in which case a tap does nothing.
            mListener?.onListFragmentInteraction(item)
        }


    }

    override fun getHeaderViewHolder(view: View): ViewHolder = HeaderViewHolder(view)

    override fun onBindHeaderViewHolder(holder: ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder?

        headerHolder!!.headerTitle.text = title

    }
}
