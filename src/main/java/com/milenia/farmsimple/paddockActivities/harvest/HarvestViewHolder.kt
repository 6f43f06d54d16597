package com.milenia.farmsimple.paddockActivities.harvest

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.Harvest

/**
 * Custom [RecyclerView.ViewHolder] for RecyclerView items.
 */
class HarvestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The item layout must contain these ids. Otherwise the null lookup fails on assignment to
     * these non-null properties.
     */
    val mStatusImageView: ImageView = itemView.findViewById(R.id.statusImageView)
    val mDescriptionView: TextView = itemView.findViewById(R.id.description)
    // Taken from the freshly inflated row, so a recycled row can be set back from grey.
    val defaultDescriptionColours: ColorStateList = mDescriptionView.textColors
    val mPaddocksView: TextView = itemView.findViewById(R.id.paddocks)
    val mDueDateView: TextView = itemView.findViewById(R.id.dueDate)

    /**
     * Set on each bind by HarvestSection and null before the first.
     */
    var mItem: Harvest? = null


}
