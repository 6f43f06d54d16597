/*
 * Supplies one dated, titled group of fertiliser tickets to a sectioned RecyclerView adapter, with
 * a header showing the title and a three-line row for each ticket. setSection resets the group's
 * date, title and fertiliser list and empties itemList, so tickets must be added to itemList after
 * it is called. Each row is tinted and labelled by ticket type. It lists the ticket's fertiliser
 * names, resolved against the section's fertilisers, and passes taps to the list listener with the
 * ticket's read-only flag.
 */
package com.milenia.farmsimple.inventory.fertilisers

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.inventory.ChemicalTicketSubType
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.util.Date

class FertiliserTicketSection(
    private val mListener: FertilisersFragment.OnListFragmentInteractionListener?
) : StatelessSection(
    SectionParameters.Builder(R.layout.item_icon_threeline)
        .headerResourceId(R.layout.section_layout)
        .build()
) {
    var date = Date()
    var title = ""
    var fertilisers = ArrayList<Fertiliser>()
    var itemList = ArrayList<FertiliserTicket>()

    fun setSection(date: Date, title: String, fertilisers: ArrayList<Fertiliser>) {
        this.date = date
        this.title = title
        // Stores the caller's list reference, not a copy, so later changes to that list show up at
        // the next bind.
        this.fertilisers = fertilisers
        this.itemList.clear()
    }

    /**
     * The adapter sizes the section from this count, so rows appear only for entries in itemList.
     */
    override fun getContentItemsTotal(): Int = itemList.size

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder = FertiliserTicketHolder(view)

    @SuppressLint("SetTextI18n")
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because getItemViewHolder builds every item holder as a
        // FertiliserTicketHolder.
        holder as FertiliserTicketHolder
        val item = itemList[position]
        holder.mItem = item

        ImageViewCompat.setImageTintList(
            holder.mIconImageView,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    holder.mIconImageView.context,
                    item.type.colour()
                )
            )
        )
        // Both the tint and the icon come from the ticket type, so a row's colour always matches
        // its icon.
        holder.mIconImageView.setImageResource(item.type.fertiliserIcon())

        when (item.type) {
            TicketType.Ingoing -> {
                // For example, an ingoing ticket with a blank supplier reads as its time string
                // followed by " - Supplier not specified".
                holder.mDescriptionView.text = item.timeString() + " - " + if (item.supplier.isNotEmpty()) {
                    item.supplier
                } else {
                    "Supplier not specified"
                }
                holder.mDocketNoView.text = if (item.docketNo.isNotEmpty()) {
                    "Docket No: ${item.docketNo}"
                } else {
                    "Docket No: Not specified"
                }
            }
            // mOperatorView is the same TextView as mDocketNoView, so outgoing and other tickets
            // show the operator on the line where ingoing tickets show the docket number.
            TicketType.Outgoing -> {
                holder.mDescriptionView.text = if (item.subType == ChemicalTicketSubType.Returned) {
                    "${item.timeString()} -  Returned to Supplier"
                } else {
                    "${item.timeString()} -  ${item.jobDescription}"
                }
                holder.mOperatorView.text = "Operator: ${item.operatorName}"
            }
            else -> {
                holder.mDescriptionView.text = item.timeString()
                holder.mOperatorView.text = "Operator: ${item.operatorName}"
            }
        }

        // Names come from matching the ticket against this section's fertilisers list. With names
        // Urea and Potash the line reads "Fertilisers: Urea, Potash", because joinToString
        // separates items with a comma and a space.
        val fertiliserNames = GeneralHelper.getTicketFertiliserNames(item, fertilisers)
        holder.mFertilisersView.text = if (fertiliserNames.isEmpty()) {
            "Fertilisers: None"
        } else {
            "Fertilisers: ${fertiliserNames.joinToString()}"
        }

        // A null listener makes the tap do nothing. The captured item is this bind's ticket, so a
        // recycled row reports the ticket bound to it most recently.
        holder.itemView.setOnClickListener {
            mListener?.also { listener ->
                listener.onListFragmentInteraction(item, item.readOnly)
            }
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = HeaderViewHolder(view)

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // The header shows only the title, and the section's date is not displayed here.
        holder as HeaderViewHolder
        holder.headerTitle.text = title
    }
}
