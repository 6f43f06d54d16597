/*
 * Groups water tickets under one dated heading as a section of a sectioned RecyclerView adapter,
 * showing one row per entry in itemList and the section title in the header. Callers set the
 * section's date, title and farms through setSection, which also empties itemList, and then fill
 * itemList. Each bound row forwards taps on the ticket, with its readOnly flag, to the optional
 * list listener.
 */
package com.milenia.farmsimple.inventory.water

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.inventory.WaterTicket
import com.milenia.farmsimple.utils.GeneralHelper
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.util.Date

/**
 * Rows inflate item_icon_threeline and the header inflates section_layout; a null listener leaves
 * the rows on screen but makes taps do nothing.
 */
class WaterTicketSection(private val mListener: WaterFragment.OnListFragmentInteractionListener?): StatelessSection(
        SectionParameters.Builder(R.layout.item_icon_threeline)
                .headerResourceId(R.layout.section_layout)
                .build()) {
    var date = Date()
    var title = ""

    var farms = ArrayList<Farm>()

    var itemList = ArrayList<WaterTicket>()

    /**
     * Because itemList is cleared here, call this before adding tickets; tickets added before it
     * are lost.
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
        return TicketWaterHolder(view)
    }

    /**
     * The holder is cast to TicketWaterHolder, which getItemViewHolder always creates, and the
     * icon tint and image both come from the ticket's type.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as TicketWaterHolder
        val ticket = itemList[position]
        viewHolder.mItem = ticket

        ImageViewCompat.setImageTintList(viewHolder.mIconImageView,
                ColorStateList.valueOf(ContextCompat.getColor(viewHolder.mIconImageView.context, ticket.type.colour())))
        viewHolder.mIconImageView.setImageResource(ticket.type.waterIcon())

        viewHolder.mDescriptionView.text = ticket.timeString() + " - " + ticket.storageName
        viewHolder.mAmountView.text = "Amount: " + GeneralHelper.Factory.doubleToString(ticket.amount) + " " + ticket.units.string()
        // An empty operator name shows as "Operator: Not specified" instead of leaving nothing
        // after the label.
        val operatorString = if (ticket.operatorName.isNotEmpty()) ticket.operatorName else "Not specified"
        viewHolder.mOperatorView.text = "Operator: $operatorString"

        // The click listener is set again on each bind, so a recycled row reports the ticket it
        // now shows.
        viewHolder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(ticket, ticket.readOnly)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    /**
     * Only the title is shown in the header; date and farms are stored but not read here.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val viewHolder: HeaderViewHolder = holder as HeaderViewHolder
        viewHolder.headerTitle.text = title
    }
}
