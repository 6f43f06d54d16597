/*
 * Fills one titled group of a sectioned soil test list, with a header showing title and one
 * item_spraylog row per SoilTest in itemList. setSection resets the date and title and empties
 * itemList, and the caller then adds that group's tests. Each row shows the status icon, the
 * sample ID, the point name and the sample date, with a text fallback wherever a field is empty.
 * Tapping a row passes its SoilTest to the fragment listener.
 */
package com.milenia.farmsimple.paddockActivities.soilTesting

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.activities.SoilTest
import com.milenia.farmsimple.models.jobs.BasicStatus

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.Date

class SoilTestSection(private val mListener: SoilTestFragment.OnListFragmentInteractionListener?) :
        StatelessSection(SectionParameters.Builder(R.layout.item_spraylog)
                .headerResourceId(R.layout.section_layout)
                .build()) {

    var date = Date()
    var title = ""
    var itemList = ArrayList<SoilTest>()

    fun setSection(date: Date, title: String) {
        this.date = date
        this.title = title
        this.itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return SoilTestViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Item rows come from getItemViewHolder, so they are SoilTestViewHolder instances.
        holder as SoilTestViewHolder
        val item = itemList[position]
        holder.mItem = item

        // The status icon is tinted with the colour resource that the status supplies, resolved
        // against the view's context.
        ImageViewCompat.setImageTintList(holder.mStatusImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.mStatusImageView.context, item.status.colour())))
        holder.mStatusImageView.setImageResource(item.status.image())

        if (item.sampleId.isEmpty()) {
            holder.mDescriptionView.text = "No Sample ID"
        } else {
            holder.mDescriptionView.text = item.sampleId
        }
        // Charged-out tests are greyed out. Every other status gets the row's original colours
        // back, so a recycled row does not stay grey.
        if (item.status == BasicStatus.ChargedOut) {
            holder.mDescriptionView.setTextColor(Color.GRAY)
        } else {
            holder.mDescriptionView.setTextColor(holder.defaultDescriptionColours)
        }


        if (item.pointName.isEmpty()) {
            holder.mPaddocksView.text = "No Point Name"
        } else {
            holder.mPaddocksView.text = "Point Name: " + item.pointName
        }

        // A sample date of zero or below is treated as unset.
        if (item.sampleDate > 0.0) {
            holder.mDueDateView.text = "Sample Date: " + item.sampleDateString()
        } else {
            holder.mDueDateView.text = "No Sample Date"
        }

        // When no listener was given, tapping a row does nothing.
        holder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // The header holder comes from getHeaderViewHolder, and its only field set here is the
        // section title.
        holder as HeaderViewHolder?

        holder!!.headerTitle.text = title
    }
}
