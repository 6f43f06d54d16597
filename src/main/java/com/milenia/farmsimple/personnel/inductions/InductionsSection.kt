/*
 * Renders one titled group of inductions inside a sectioned RecyclerView adapter, with a two-line
 * icon row for items and a section header layout. The owner calls setSection to reset the group's
 * title, date and sort mode and to empty it, then fills itemList directly. The sort mode decides
 * which induction fields appear as title and subtitle. Tapping a row hands its Induction to the
 * list fragment's listener.
 */
package com.milenia.farmsimple.personnel.inductions

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.personnel.Induction
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.util.Date

class InductionsSection(private val mListener: InductionsFragment.OnListFragmentInteractionListener?):

    StatelessSection(SectionParameters.Builder(R.layout.item_icon_twoline)
        .headerResourceId(R.layout.section_layout)
        .build())
{
    var date: Date = Date()
    var title = ""
    var sortType = InductionsSortType.Operator
    var itemList = ArrayList<Induction>()

    fun setSection(date: Date, title: String, sortType: InductionsSortType) {
        this.date = date
        this.title = title
        this.sortType = sortType
        // Because the list is cleared here, a reused section shows no rows until it is refilled
        // after each call.
        itemList.clear()
    }

    override fun getContentItemsTotal(): Int = itemList.size

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder = InductionViewHolder(view)

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val itemHolder = holder as InductionViewHolder
        val listItem = itemList[position]
        itemHolder.mItem = listItem
        // Tints the icon with the colour resource the induction supplies, resolved to a colour
        // through the view's context.
        ImageViewCompat.setImageTintList(
            itemHolder.mIconImageView,
            ColorStateList.valueOf( ContextCompat.getColor(itemHolder.mIconImageView.context, listItem.iconColour())))
        itemHolder.mIconImageView.setImageResource(listItem.icon())

        // Title text
        if (sortType == InductionsSortType.Operator) {
            itemHolder.mTitleTextView.text = listItem.templateName
        }
        else {
            itemHolder.mTitleTextView.text = listItem.operatorName
        }

        // Subtitle text
        itemHolder.mSubtitleTextView.visibility = View.VISIBLE

        // Status precedence: completed beats sent, so an induction that was both sent and
        // completed shows only its completed date; the Completed and Created sorts show the
        // template name instead.
        if (sortType == InductionsSortType.Operator || sortType == InductionsSortType.Induction) {

            if (listItem.isCompleted()) {
                itemHolder.mSubtitleTextView.text =
                    "Completed: " + listItem.completedDateString()
            }
            else if (listItem.hasBeenSent()) {
                itemHolder.mSubtitleTextView.text =
                    "Sent: " + listItem.sentDateString()
            }
            else {
                itemHolder.mSubtitleTextView.text =
                    "Not Sent"
            }
        }
        else {
            itemHolder.mSubtitleTextView.text = listItem.templateName
        }

        // Integrate with interface
        itemHolder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(listItem)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = HeaderViewHolder(view)

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.text = title
    }
}
