/*
 * Holds the icon, name and location views of one rain gauge row, found once when the holder is
 * built, and mItem, which RainGaugeSection sets to the gauge bound to the row.
 */
package com.milenia.farmsimple.assets.rain

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.RainGauge

class RainGaugeViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mIcon: ImageView = itemView.findViewById(R.id.item_icon)
    val mName: TextView = itemView.findViewById(R.id.item_name_text_view)
    val mLocation: TextView = itemView.findViewById(R.id.item_details_text_view)
    var mItem: RainGauge? = null
}
