/*
 * Holds the four views of one grazing row, found once when the holder is built so they can be
 * reused on each bind.
 */
package com.milenia.farmsimple.livestockActivities.grazing

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.Grazing

class GrazingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mStatusImageView: ImageView = itemView.findViewById(R.id.statusImageView)
    val mDescriptionView: TextView = itemView.findViewById(R.id.description)
    val mPaddocksView: TextView = itemView.findViewById(R.id.paddocks)
    val mDueDateView: TextView = itemView.findViewById(R.id.dueDate)

    /**
     * Set by GrazingSection on each bind to the record shown.
     */
    var mItem: Grazing? = null
}
