/*
 * Holds the views of one planting row, looked up once when the row is created, so PlantingSection
 * can fill them on each bind without searching the layout again.
 */
package com.milenia.farmsimple.paddockActivities.planting

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.Planting

class PlantingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mStatusImageView: ImageView = itemView.findViewById(R.id.statusImageView)
    val mDescriptionView: TextView = itemView.findViewById(R.id.description)
    // Taken from the freshly inflated row, so a recycled row can be set back from grey.
    val defaultDescriptionColours: ColorStateList = mDescriptionView.textColors
    val mPaddocksView: TextView = itemView.findViewById(R.id.paddocks)
    val mDueDateView: TextView = itemView.findViewById(R.id.dueDate)

    /**
     * Set on each bind to the planting the row currently shows.
     */
    var mItem: Planting? = null
}
