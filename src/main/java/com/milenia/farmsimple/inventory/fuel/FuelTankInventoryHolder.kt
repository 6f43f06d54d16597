/*
 * Caches one RecyclerView row's icon and three text views, looked up once by id from the row
 * layout, together with the FuelTank the row currently shows.
 */
package com.milenia.farmsimple.inventory.fuel

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.FuelTank

class FuelTankInventoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each as-cast throws if the view with that id is missing or of another type, so the row
     * layout must supply all four ids with these view types.
     */
    val mIconImageView: ImageView = itemView.findViewById<View>(R.id.item_icon) as ImageView
    val mFuelTankNameView: TextView = itemView.findViewById<View>(R.id.item_name_text_view) as TextView
    val mFuelTypeView: TextView = itemView.findViewById<View>(R.id.item_details_text_view) as TextView
    val mContentsView: TextView = itemView.findViewById<View>(R.id.item_details_second_text_view) as TextView

    /**
     * Starts null; nothing in this holder assigns it.
     */
    var mItem: FuelTank? = null
}
