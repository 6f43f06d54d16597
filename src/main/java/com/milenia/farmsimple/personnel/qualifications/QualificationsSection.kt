/*
 * Represents one titled section of the sectioned qualifications list. The header shows title, and
 * each row binds one Qualification from itemList. setSection replaces the header fields and
 * empties itemList, so the caller refills the list afterwards. sortType decides what goes in the
 * row title and its two subtitle lines, and each row tap is forwarded to the list listener.
 */
package com.milenia.farmsimple.personnel.qualifications

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.personnel.Qualification
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.util.ArrayList
import java.util.Date

// a titled section of Qualifications in the list
class QualificationsSection (private val mListener: QualificationsFragment.OnListFragmentInteractionListener?) : StatelessSection(
    SectionParameters.Builder(R.layout.item_icon_threeline)
        .headerResourceId(R.layout.section_layout).build()) {
    var date = Date()
    var title: String = ""
    var sortType = QualificationsSortType.Operator
    var itemList = ArrayList<Qualification>()

    /**
     * Clears the items as well, so a reused section never keeps rows from its previous grouping.
     */
    fun setSection(date: Date, title: String, sortType: QualificationsSortType) {
        this.date = date
        this.title = title
        this.sortType = sortType
        itemList.clear()
    }

    /**
     * The count comes straight from itemList, so an empty section has no rows and only its header.
     */
    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        // return a custom instance of ViewHolder for the items of this section
        return QualificationsViewHolder(view)
    }

    /**
     * position is relative to this section, starting at 0, so it indexes itemList directly.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as QualificationsViewHolder

        val item = itemList[position]

        itemHolder.mItem = item
        // item.colour() supplies a colour resource id, which is resolved and applied as the icon's
        // tint.
        ImageViewCompat.setImageTintList(itemHolder.mIconImageView,
            ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mIconImageView.context, item.colour())))
        itemHolder.mIconImageView.setImageResource(item.type().icon())

        val ref = item.referenceNo
        val refString = if (ref.isEmpty()) "Not Set" else ref
        // Operator sort titles the row with the qualification name. Name sort titles it with the
        // employee name. Issued and Expiry both show the name, then the employee, then the
        // reference instead of the issue date.
        when (sortType) {
            QualificationsSortType.Operator -> {
                itemHolder.mTitleTextView.text = if (item.name.isEmpty()) "None" else item.name
                itemHolder.mSubtitle1TextView.text = "Reference: $refString"
                itemHolder.mSubtitle2TextView.text = "Issued: ${item.issuedDateString()}"
            }
            QualificationsSortType.Name -> {
                itemHolder.mTitleTextView.text = if (item.operatorName.isEmpty()) "Not Set" else item.operatorName
                itemHolder.mSubtitle1TextView.text = "Reference: $refString"
                itemHolder.mSubtitle2TextView.text = "Issued: ${item.issuedDateString()}"
            }
            QualificationsSortType.Issued, QualificationsSortType.Expiry -> {
                itemHolder.mTitleTextView.text = if (item.name.isEmpty()) "None" else item.name
                itemHolder.mSubtitle1TextView.text = "Employee: ${if (item.operatorName.isEmpty()) "Not Set" else item.operatorName}"
                itemHolder.mSubtitle2TextView.text = "Reference: $refString"
            }
        }

        // If mListener is null, taps do nothing.
        itemHolder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        // return a custom instance of ViewHolder for the header of this section
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // The nullable holder is cast and then force-unwrapped, so a null holder throws here.
        val headerHolder = holder as HeaderViewHolder?

        headerHolder!!.headerTitle.text = title
    }

}
