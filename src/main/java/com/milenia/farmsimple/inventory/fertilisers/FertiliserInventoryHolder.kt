/*
 * Holds the views of one fertiliser inventory row, looked up once from the item layout, for
 * FertiliserInventorySection to fill when binding.
 */
package com.milenia.farmsimple.inventory.fertilisers

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Fertiliser

class FertiliserInventoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mIconImageView: ImageView = itemView.findViewById<View>(R.id.item_icon) as ImageView
    val mNameTextView: TextView = itemView.findViewById<View>(R.id.item_name_text_view) as TextView
    val mNutrientsTextView: TextView = itemView.findViewById<View>(R.id.item_details_text_view) as TextView
    val mAmountTextView: TextView = itemView.findViewById<View>(R.id.item_details_second_text_view) as TextView

    /**
     * The fertiliser currently bound to this row, replaced on each bind.
     */
    var mItem: Fertiliser? = null
}
