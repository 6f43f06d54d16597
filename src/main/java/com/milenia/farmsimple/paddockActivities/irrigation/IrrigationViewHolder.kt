/*
 * Holds the views of one irrigation list row, each found by id once when the holder is created,
 * along with the Irrigation that was last bound to the row.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.Irrigation

class IrrigationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Null until the first bind, then replaced on every rebind of this recycled row.
     */
    var mItem: Irrigation? = null
    val mStatusImageView: ImageView = itemView.findViewById(R.id.statusImageView)
    val mDescriptionView: TextView = itemView.findViewById(R.id.description)
    // Taken from the freshly inflated row, so a recycled row can be set back from grey.
    val defaultDescriptionColours: ColorStateList = mDescriptionView.textColors
    val mPaddocksView: TextView = itemView.findViewById(R.id.paddocks)
    val mDueDateView: TextView = itemView.findViewById(R.id.dueDate)

}
