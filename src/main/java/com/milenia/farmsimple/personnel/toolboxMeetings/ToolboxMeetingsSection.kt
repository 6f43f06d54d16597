/*
 * Renders one titled group of toolbox meetings inside a sectioned RecyclerView adapter, with a
 * three-line icon row per meeting. setSection sets the header title and sort type and empties
 * itemList, so meetings must be added to itemList after that call and before the adapter binds.
 * The item count and every bound row read itemList directly. Row text depends on sortType, and
 * tapping a row reports its meeting to the optional listener.
 */
package com.milenia.farmsimple.personnel.toolboxMeetings

import android.content.res.ColorStateList
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.personnel.ToolboxMeeting

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.Date

class ToolboxMeetingsSection(private val mListener: ToolboxMeetingsFragment.OnListFragmentInteractionListener?) :
        StatelessSection(SectionParameters.Builder(R.layout.item_icon_threeline)
                                 .headerResourceId(R.layout.section_layout)
                                 .build()) {

    var date: Date = Date()
    var title: String = ""

    var sortType: ToolboxMeetingsSortType = ToolboxMeetingsSortType.Date
    var itemList: ArrayList<ToolboxMeeting> = arrayListOf()

    fun setSection(date: Date, title: String, sortType: ToolboxMeetingsSortType) {
        this.date = date
        this.title = title
        this.sortType = sortType

        // Clearing here drops any meetings left from an earlier use of this section.
        itemList.clear()
    }

    override fun getContentItemsTotal(): Int = itemList.size

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ToolboxMeetingsViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as ToolboxMeetingsViewHolder
        // The position counts from this section's first content row, so it indexes itemList
        // directly.
        val item = itemList[position]

        itemHolder.mItem = item

        // Tints the icon with the colour resource the meeting supplies, resolved through the row's
        // context.
        ImageViewCompat.setImageTintList(itemHolder.mIconImageView, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mIconImageView.context, item.iconColour())))
        itemHolder.mIconImageView.setImageResource(item.icon())

        // Change the displayed text based on the sort type
        when (sortType) {
            // Farm, Creator and Description each put the meeting date in the title and the other
            // two fields in the subtitles.
            ToolboxMeetingsSortType.Farm -> {
                itemHolder.mTitleTextView.text = item.meetingDateString()
                itemHolder.mSubtitle1TextView.text = "Creator: ${item.creatorName.ifEmpty { "Not Set" }}"
                itemHolder.mSubtitle2TextView.text = "Description: ${item.description.ifEmpty { "Not Set" }}"
            }
            ToolboxMeetingsSortType.Creator -> {
                itemHolder.mTitleTextView.text = item.meetingDateString()
                itemHolder.mSubtitle1TextView.text = "Farm: ${item.farmName.ifEmpty { "Not Set" }}"
                itemHolder.mSubtitle2TextView.text = "Description: ${item.description.ifEmpty { "Not Set" }}"
            }
            ToolboxMeetingsSortType.Description -> {
                itemHolder.mTitleTextView.text = item.meetingDateString()
                itemHolder.mSubtitle1TextView.text = "Farm: ${item.farmName.ifEmpty { "Not Set" }}"
                itemHolder.mSubtitle2TextView.text = "Creator: ${item.creatorName.ifEmpty { "Not Set" }}"
            }
            else -> {
                // Only Date reaches this branch, because the enum has four values; the farm name
                // takes the title and shows None when empty.
                itemHolder.mTitleTextView.text = item.farmName.ifEmpty { "None" }
                itemHolder.mSubtitle1TextView.text = "Creator: ${item.creatorName.ifEmpty { "Not Set" }}"
                itemHolder.mSubtitle2TextView.text = "Description: ${item.description.ifEmpty { "Not Set" }}"
            }
        }

        // Reset on every bind so a recycled row reports its current meeting; with a null listener
        // a tap does nothing.
        itemHolder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        val headerHolder = holder as HeaderViewHolder

        // Shows the title given to setSection.
        headerHolder.headerTitle.text = title
    }
}
