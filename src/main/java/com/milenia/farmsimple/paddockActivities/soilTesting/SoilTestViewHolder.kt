/*
 * Looks up the views of one soil test row once, when the row is created, so SoilTestSection can
 * fill them on each bind without searching the layout again.
 */
package com.milenia.farmsimple.paddockActivities.soilTesting

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.SoilTest

class SoilTestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mStatusImageView: ImageView = itemView.findViewById<View>(R.id.statusImageView) as ImageView
    val mDescriptionView: TextView = itemView.findViewById<View>(R.id.description) as TextView
    // Taken from the freshly inflated row, so a recycled row can be set back from grey.
    val defaultDescriptionColours: ColorStateList = mDescriptionView.textColors
    val mPaddocksView: TextView = itemView.findViewById<View>(R.id.paddocks) as TextView
    val mDueDateView: TextView = itemView.findViewById<View>(R.id.dueDate) as TextView

    /**
     * This holds the SoilTest last bound to the row, set by SoilTestSection.onBindItemViewHolder.
     */
    var mItem: SoilTest? = null
}
