/*
 * Holds the views of one rain record row, so binding code does not search the layout each time.
 * The icon, gauge name and amount views are found once, at construction, and mItem keeps the bound
 * record.
 */
package com.milenia.farmsimple.assets.rain

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.RainRecord

class RainRecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var mItem: RainRecord? = null
    val mIcon: ImageView = itemView.findViewById(R.id.item_icon)
    val mGaugeName: TextView = itemView.findViewById(R.id.item_name_text_view)
    val mAmount: TextView = itemView.findViewById(R.id.item_details_text_view)


}
