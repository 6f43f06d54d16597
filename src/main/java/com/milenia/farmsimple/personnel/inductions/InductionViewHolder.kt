/*
 * Holds one induction row's icon, title and subtitle views, looked up once per inflated view, plus
 * the Induction it shows, which InductionsSection sets on each bind.
 */
package com.milenia.farmsimple.personnel.inductions

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.personnel.Induction

class InductionViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {

    var mItem: Induction? = null
    val mIconImageView: ImageView = itemView.findViewById(R.id.item_icon)
    val mTitleTextView: TextView = itemView.findViewById(R.id.item_name_text_view)
    val mSubtitleTextView: TextView = itemView.findViewById(R.id.item_details_text_view)


}
