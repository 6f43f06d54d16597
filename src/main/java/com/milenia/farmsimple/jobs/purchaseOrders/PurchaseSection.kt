/*
 * Section of a sectioned list that shows purchase orders under a header row holding the section
 * title. setSection resets the date and title and empties itemList, and the caller then fills
 * itemList. Each bind sets the status icon, tinting it from the order's status colour. It greys
 * the text of archived or charged-out orders and routes row taps to the fragment listener.
 */
package com.milenia.farmsimple.jobs.purchaseOrders

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.jobs.BasicStatus
import com.milenia.farmsimple.models.jobs.PurchaseOrder

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.ArrayList
import java.util.Date

class PurchaseSection(private val mListener: PurchaseFragment.OnListFragmentInteractionListener?) :
    StatelessSection(
        SectionParameters.Builder(R.layout.item_spraylog)
            .headerResourceId(R.layout.section_layout)
            .build()
    ) {

    var itemList: ArrayList<PurchaseOrder> = ArrayList()
    var date: Date = Date()
    var title = ""

    /**
     * Clears itemList, so orders must be added after this call.
     */
    fun setSection(date: Date, title: String) {
        this.date = date
        this.title = title
        itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return PurchaseViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast is valid because getItemViewHolder only creates PurchaseViewHolder instances.
        holder as PurchaseViewHolder
        val item = itemList[position]
        holder.mItem = item

        // statusColour() returns a colour resource. It is resolved against the icon's context and
        // applied as a single-colour tint.
        ImageViewCompat.setImageTintList(
            holder.mStatusImageView,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    holder.mStatusImageView.context,
                    item.statusColour()
                )
            )
        )
        holder.mStatusImageView.setImageResource(item.status().image())

        // Archived or charged-out orders are greyed. Others get the layout's original colour.
        if (item.archived || item.status() == BasicStatus.ChargedOut) {
            holder.mDescriptionView.setTextColor(Color.GRAY)
        } else {
            holder.mDescriptionView.setTextColor(holder.defaultDescriptionColours)
        }

        // Only a positive number counts as an identifier. A number of 0 or below shows "No
        // Identifier" instead.
        if (item.number > 0) {
            holder.mDescriptionView.text = item.buildIdentifier()
        } else {
            holder.mDescriptionView.text = "No Identifier"
        }

        // An empty supplier name shows "No supplier specified".
        if (item.supplierName.isNotEmpty()) {
            holder.mDetailsView.text = "Supplier: ${item.supplierName}"
        } else {
            holder.mDetailsView.text = "No supplier specified"
        }

        holder.mDateView.text = item.getDateText()

        // The click passes the bound order. With a null listener, taps do nothing.
        holder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(item)
        }
    }

    // Return instance of a subclass of RecyclerView.ViewHolder
    // in case you need a HeaderViewHolder
    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    // Bind data to the HeaderViewHolder created in the method above
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        holder as HeaderViewHolder

        // The header shows only the title set by setSection.
        holder.headerTitle.text = title

    }
}
