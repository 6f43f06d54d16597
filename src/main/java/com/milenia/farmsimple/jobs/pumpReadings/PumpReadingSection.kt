/*
 * Shows pump readings in a sectioned RecyclerView, one titled section per group. The header row
 * uses section_layout and is bound through HeaderViewHolder, while each reading row uses
 * item_icon_threeline and is bound through PumpReadingViewHolder. A caller first resets the
 * section with setSection and then fills itemList. The adapter then reads getContentItemsTotal and
 * binds each row by its position. Tapping a row passes its reading to the optional listener.
 */
package com.milenia.farmsimple.jobs.pumpReadings

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.jobs.PumpReading
import com.milenia.farmsimple.utils.GeneralHelper
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.util.ArrayList
import java.util.Date

class PumpReadingSection(private val mListener: PumpReadingFragment.OnListFragmentInteractionListener?)
    : StatelessSection(
        SectionParameters.Builder(R.layout.item_icon_threeline)
            .headerResourceId(R.layout.section_layout)
            .build()) {

    var date: Date = Date()
    var title: String = ""
    var itemList = ArrayList<PumpReading>()

    /**
     * Empties itemList so that a reused section starts fresh. Readings must be added after this
     * call, or it will discard them.
     */
    fun setSection(date: Date, title: String) {
        this.date = date
        this.title = title
        this.itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size // number of items of this section
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        // return a custom instance of ViewHolder for the items of this section
        return PumpReadingViewHolder(view)
    }

    /**
     * position is an index into this section's itemList, not an adapter-wide position.
     */
    override fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as PumpReadingViewHolder

        val pumpReading = itemList[position]
        holder.mItem = pumpReading

        // colour() is treated as a colour resource id and resolved against the icon view's context
        // before it tints the image.
        ImageViewCompat.setImageTintList(holder.mIconImageView,
                ColorStateList.valueOf(ContextCompat.getColor(holder.mIconImageView.context, pumpReading.colour())))

        holder.mIconImageView.setImageResource(pumpReading.icon())

        holder.mTitleTextView.text = pumpReading.equipmentName

        // Any value above -1 counts as a reading. A value of -1 hides the line, while 0 or -0.5
        // still shows it.
        if (pumpReading.hoursReading > -1) {
            // Visibility is set in both branches because a recycled holder keeps whatever state
            // the previous row gave it.
            holder.mHoursTextView.visibility = View.VISIBLE
            holder.mHoursTextView.text = GeneralHelper.Factory.doubleToString(pumpReading.hoursReading)
                    .plus(" hrs")
        }
        else {
            holder.mHoursTextView.visibility = View.GONE
        }

        if (pumpReading.meterReading > -1) {
            holder.mMeterTextView.visibility = View.VISIBLE
            // The meter text is the formatted value, a space, and the short form of the reading's
            // units.
            holder.mMeterTextView.text = GeneralHelper.Factory.doubleToString(pumpReading.meterReading)
                    .plus(" ")
                    .plus(pumpReading.units().shortString())
        }
        else {
            holder.mMeterTextView.visibility = View.GONE
        }

        // A new listener is attached on every bind, so the tap reports the reading bound last.
        // With a null mListener the tap does nothing.
        holder.itemView.setOnClickListener {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener?.onListFragmentInteraction(pumpReading)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        // return a custom instance of ViewHolder for the header of this section
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(viewHolder: RecyclerView.ViewHolder) {
        val holder = viewHolder as HeaderViewHolder
        // The header shows the title given to setSection.
        holder.headerTitle.text = title
    }
}
