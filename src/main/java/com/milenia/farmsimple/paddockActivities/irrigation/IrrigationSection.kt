/*
 * Builds one dated section of a sectioned list of irrigation activities, with item_spraylog rows
 * under a section_layout header. The caller first calls setSection to set the date, the title and
 * the farm lookup list, then fills itemList. The sectioned adapter library then asks for the
 * count, the view holders and the binds. Binding turns each activity's farm and paddock ids into
 * paddock names through the section's farms list, and passes row taps to the optional listener.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.utils.GeneralHelper

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.Date

class IrrigationSection(private val mListener: IrrigationFragment.OnListFragmentInteractionListener?) :
    StatelessSection(
        SectionParameters.Builder(R.layout.item_spraylog)
            .headerResourceId(R.layout.section_layout)
            .build()
    ) {

    var date: Date = Date()
    var title: String = ""
    var itemList: ArrayList<Irrigation> = ArrayList<Irrigation>()
    var farms: ArrayList<Farm> = ArrayList()

    /**
     * Empties itemList but adds nothing, so items must be added after this call. The farms list is
     * kept by reference, so later changes to it show up in later binds.
     */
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
        return IrrigationViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder: IrrigationViewHolder = holder as IrrigationViewHolder
        // The position counts only within this section's content rows, so it indexes itemList
        // directly.
        val item: Irrigation = itemList[position]
        itemHolder.mItem = item

        ImageViewCompat.setImageTintList(
            itemHolder.mStatusImageView, ColorStateList.valueOf(
                ContextCompat.getColor(
                    itemHolder.mStatusImageView.context,
                    item.statusColour()
                )
            )
        )
        itemHolder.mStatusImageView.setImageResource(item.statusIcon())
        // Charged-out items are greyed; other items get the holder's saved default colours back,
        // since a recycled row may still be grey.
        if (item.chargedOut) {
            itemHolder.mDescriptionView.setTextColor(Color.GRAY)
        } else {
            itemHolder.mDescriptionView.setTextColor(itemHolder.defaultDescriptionColours)
        }
        // An empty description shows a placeholder instead of a blank row.
        if (item.description.length == 0) {
            itemHolder.mDescriptionView.text = "No description"
        } else {
            itemHolder.mDescriptionView.text = item.description
        }

        // A farm that is missing from the section's farms list is skipped along with all its
        // paddocks, and so is any unknown paddock id. For example, an activity naming farm A with
        // paddocks p1 and p2, where only p1 resolves, lists just p1's name.
        var paddocks = ArrayList<String>()
        if (item.farms.size > 0) {
            for (activityFarm in item.farms) {
                var farm = item.getFarm(activityFarm.id, farms)
                if (farm != null) {
                    for (activityPaddock in activityFarm.paddocks) {
                        var paddock = item.getPaddock(farm, activityPaddock.id)
                        if (paddock != null) {
                            paddocks.add(paddock.name)
                        }
                    }
                }
            }
        }
        if (paddocks.isNotEmpty()) {
            // joinToString uses its default ", " separator, and the label comes from the
            // configured paddock nomenclature.
            itemHolder.mPaddocksView.text = GeneralHelper.general.paddockNomenclature().strings() + ": " + paddocks.joinToString()
        } else {
            itemHolder.mPaddocksView.text = "No ${GeneralHelper.general.paddockNomenclature().strings()}"
        }

        // Only a positive scheduledDate counts as scheduled; zero or a negative value falls back
        // to the long due-date text.
        if (item.scheduledDate > 0) {
            itemHolder.mDueDateView.text = "Scheduled: " + item.scheduledDateString()
        } else {
            itemHolder.mDueDateView.text = item.dueDateStringLong()
        }

        // Respond when user interacts with the item cell
        itemHolder.itemView.setOnClickListener {
            // With no listener, the tap does nothing.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        val headerHolder: HeaderViewHolder = holder as HeaderViewHolder
        // Only the title is shown; the section's date is not used when binding.
        headerHolder.headerTitle.text = title
    }

}
