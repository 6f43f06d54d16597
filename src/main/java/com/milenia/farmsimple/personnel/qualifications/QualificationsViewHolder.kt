/*
 * Holds the views of one three-line list row, looked up once when the holder is created so binding
 * does not search the layout each time. QualificationsSection fills these views and records the
 * bound qualification.
 */
package com.milenia.farmsimple.personnel.qualifications

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.personnel.Qualification

class QualificationsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mIconImageView: ImageView = itemView.findViewById(R.id.item_icon)
    val mTitleTextView: TextView = itemView.findViewById(R.id.item_name_text_view)
    val mSubtitle1TextView: TextView = itemView.findViewById(R.id.item_details_text_view)
    val mSubtitle2TextView: TextView = itemView.findViewById(R.id.item_details_second_text_view)

    /**
     * Set by QualificationsSection on each bind; nothing in this class reads it.
     */
    var mItem: Qualification? = null
}
