/*
 * Holds the views of one maintenance row so that MaintenanceSection can bind records without
 * looking the views up again. All views are found once when the row is created.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.Maintenance

class MaintenanceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each lookup is cast to a non-null view type, so a layout missing one of these ids fails at
     * construction.
     */
    val mStatusImageView: ImageView = itemView.findViewById(R.id.statusImageView) as ImageView
    val mDescriptionView: TextView = itemView.findViewById(R.id.description) as TextView
    // Taken from the freshly inflated row, so a recycled row can be set back from grey.
    val defaultDescriptionColours: ColorStateList = mDescriptionView.textColors
    val mPaddocksView: TextView = itemView.findViewById(R.id.paddocks) as TextView
    val mDueDateView: TextView = itemView.findViewById(R.id.dueDate) as TextView
    /**
     * Set on each bind to the record currently displayed; it stays null until the row is first
     * bound.
     */
    var mItem: Maintenance? = null
}
