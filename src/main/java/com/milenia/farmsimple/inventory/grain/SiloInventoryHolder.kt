/*
 * Holds one silo inventory row: the icon, name, cultivar and contents views are found once at
 * construction, and mItem keeps the Silo bound to the row, which stays null until assigned.
 */
package com.milenia.farmsimple.inventory.grain

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Silo

class SiloInventoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mIconImageView: ImageView = itemView.findViewById(R.id.item_icon)
    val mSiloNameView: TextView = itemView.findViewById(R.id.item_name_text_view)
    val mCultivarView: TextView = itemView.findViewById(R.id.item_details_text_view)
    val mContentsView: TextView = itemView.findViewById(R.id.item_details_second_text_view)

    var mItem: Silo? = null
}
