/*
 * Caches the icon and three text views of one list row so each is looked up once per view, while
 * the section's bind step fills them and records the shown storage in mItem.
 */
package com.milenia.farmsimple.inventory.water

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.WaterStorage

/**
 * [RecyclerView.ViewHolder] that displays a [WaterStorage]
 */
class WaterStorageInventoryHolder(view: View) : RecyclerView.ViewHolder(view) {
    
    val mIconImageView: ImageView = view.findViewById(R.id.item_icon)
    val mNameView: TextView = view.findViewById(R.id.item_name_text_view)
    val mCapacityView: TextView = view.findViewById(R.id.item_details_text_view)
    val mContentsView: TextView = view.findViewById(R.id.item_details_second_text_view)
    var mItem: WaterStorage? = null
}
