/*
 * One titled section of a sectioned RecyclerView that lists plantings, using spray-log rows and a
 * section header layout. setSection replaces the date, title and farm list and empties itemList,
 * so items must be added after it is called. Binding a row sets a tinted status icon, greys the
 * description for charged-out plantings, builds a comma-separated list of paddock names and picks
 * the scheduled or due-date text. Paddock names are found by matching each planting's farm ids
 * against this section's farms. A row click is passed to the listener.
 */
package com.milenia.farmsimple.paddockActivities.planting

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.utils.GeneralHelper

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.ArrayList
import java.util.Date

class PlantingSection(private val mListener: PlantingFragment.OnListFragmentInteractionListener?) : StatelessSection(
    SectionParameters.Builder(R.layout.item_spraylog)
        .headerResourceId(R.layout.section_layout)
        .build()
) {
    var date = Date()
    var title = ""
    /**
     * Used only to look up paddock names for the plantings in itemList.
     */
    var farms = arrayListOf<Farm>()
    var itemList = arrayListOf<Planting>()

    /**
     * Empties the items, so any plantings added before this call are lost.
     */
    fun setSection(date: Date, title : String, farms : ArrayList<Farm>){
        this.date = date
        this.title = title
        this.farms = farms
        itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return PlantingViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val newHolder : PlantingViewHolder = holder as PlantingViewHolder
        val item = itemList[position]
        newHolder.mItem = item
        // The tint is the colour resource returned by statusColour, resolved through the icon's
        // own context.
        newHolder.mStatusImageView.let {
            ImageViewCompat.setImageTintList(
                it,
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        it.context,
                        item.statusColour()
                    )
                )
            )
        }
        newHolder.mStatusImageView!!.setImageResource(item.statusIcon())
        // Both branches set a colour, because a recycled holder may still carry grey from a
        // charged-out row.
        if (item.chargedOut){
            newHolder.mDescriptionView?.setTextColor(Color.GRAY)
        } else {
            newHolder.mDescriptionView?.setTextColor(newHolder.defaultDescriptionColours)
        }

        item.let {
            if (it.description.isEmpty()){
                newHolder.mDescriptionView?.text = "No description"
            }
            else {
                newHolder.mDescriptionView?.text = it.description
            }

            // Farms not in this section's farms and paddock ids with no match are skipped;
            // paddocks named A and B give "A, B".
            var paddockNames = ""
            if (it.farms.count() > 0){
                for (activityFarm in it.farms){
                    val farm = it.getFarm(activityFarm.id, farms)
                    if (farm != null){
                        for (activityPaddock in activityFarm.paddocks){
                            val paddock = it.getPaddock(farm, activityPaddock.id)
                            if (paddock != null){
                                if (paddockNames.isEmpty()){
                                    paddockNames = paddock.name
                                }
                                else {
                                    paddockNames += ", ${paddock.name}"
                                }
                            }
                        }
                    }
                }
            }
            // If every lookup failed, the row reads "No" plus the paddock term, even when the
            // planting lists farms.
            if (paddockNames.isNotEmpty()){
                newHolder.mPaddocksView?.text = "${GeneralHelper.general.paddockNomenclature().strings()}: $paddockNames"
            }
            else {
                newHolder.mPaddocksView?.text = "No ${GeneralHelper.general.paddockNomenclature().strings()}"
            }

            // A scheduledDate above zero takes priority; otherwise the long due-date text is
            // shown.
            if (it.scheduledDate > 0){
                newHolder.mDueDateView?.text = "Scheduled: ${it.scheduledDateString()}"
            }
            else {
                newHolder.mDueDateView?.text = it.dueDateStringLong()
            }
        }

        // With a null listener the click does nothing.
        holder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(item)

        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        val newHolder : HeaderViewHolder = holder as HeaderViewHolder
        // The header shows only the title.
        newHolder.headerTitle.text = title
    }
}
