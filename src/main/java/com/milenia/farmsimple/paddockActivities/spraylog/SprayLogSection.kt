/*
 * One titled section of a sectioned spray log list, built on a StatelessSection that supplies the
 * item and header layouts. A caller sets the date, title and farms through setSection, which also
 * empties itemList, and then fills itemList. Each row binds one spray log, showing its status,
 * crop, paddock names and due date, and reports taps to the optional listener.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.utils.GeneralHelper
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.util.Date

class SprayLogSection(

        private val mListener: SprayLogFragment.OnListFragmentInteractionListener?

) : StatelessSection(

        SectionParameters.Builder(R.layout.item_spraylog)
                .headerResourceId(R.layout.section_layout)
                .build()

) {

    var date: Date = Date()

    var title: String = ""

    /**
     * Used to look up each log's farm and paddock names when rows are bound.
     */
    var farms = ArrayList<Farm>()

    var itemList = ArrayList<SprayLog>()

    /**
     * Clears itemList, so items must be added after this call, not before.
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
        return SprayLogViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as SprayLogViewHolder

        val sprayLog = itemList[position]

        viewHolder.mItem = sprayLog

        //Set the status
        ImageViewCompat.setImageTintList(viewHolder.mStatusImageView,
                ColorStateList.valueOf(ContextCompat.getColor(viewHolder.mStatusImageView.context, sprayLog.statusColour())))
        viewHolder.mStatusImageView.setImageResource(sprayLog.statusIcon())
        // Charged-out logs get grey text; other logs restore the holder's default colours, because
        // a recycled holder keeps the previous row's colour.
        if (sprayLog.chargedOut) {
            viewHolder.mDescriptionView.setTextColor(Color.GRAY)
        } else {
            viewHolder.mDescriptionView.setTextColor(viewHolder.defaultDescriptionColours)
        }
        //Set the job description
        if (sprayLog.crop.isEmpty()) {
            viewHolder.mDescriptionView.text = "No description" }
        else {
            viewHolder.mDescriptionView.text = sprayLog.crop }
        //Set the paddocks
        var paddocks = ""
        // Names are joined with commas in log order. Farms or paddocks not found are skipped, so
        // paddock A plus a missing paddock B gives just "A".
        if (sprayLog.sprayFarms.count() > 0) {
            for (sprayFarm in sprayLog.sprayFarms) {
                val farm : Farm? = sprayLog.getFarm(sprayFarm.id, farms)
                if (farm != null) {
                    for (paddockID in sprayFarm.paddocks) {
                        val paddock : Paddock? = sprayLog.getPaddock(farm, paddockID.id)
                        if (paddock != null) {
                            if (paddocks.isEmpty()) { paddocks = paddock.name }
                            else { paddocks += ", ${paddock.name}" }
                        }
                    }
                } } }
        // The label uses the general paddock naming term, so an empty join reads "No" plus that
        // term.
        if (paddocks.isNotEmpty()) {
            viewHolder.mPaddocksView.text = "${GeneralHelper.general.paddockNomenclature().strings()}: $paddocks"}
        else {
            viewHolder.mPaddocksView.text = "No ${GeneralHelper.general.paddockNomenclature().strings()}" }
        // Only a positive due date gets the "Due:" prefix. Otherwise the text is whatever
        // dueDateStringLong returns on its own.
        if (sprayLog.dueDate > 0) {
            viewHolder.mDueDateView.text = "Due: ${sprayLog.dueDateStringLong()}" }
        else {
            viewHolder.mDueDateView.text = "${sprayLog.dueDateStringLong()}" }

        // Set again on each bind so a recycled row reports its current log; a null listener
        // ignores taps.
        viewHolder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(sprayLog)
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
