/*
 * Holds the five views of a fuel ticket row, one icon and four text lines, looked up once when the
 * holder is created. It also holds the FuelTicket bound to the row, which stays null until it is
 * set.
 */
package com.milenia.farmsimple.inventory.fuel

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.inventory.FuelTicket

class TicketFuelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mIconImageView: ImageView = itemView.findViewById(R.id.item_icon)
    val mDescriptionView: TextView = itemView.findViewById(R.id.item_name_text_view)
    val mSubtitle1: TextView = itemView.findViewById(R.id.item_details_text_view)
    val mSubtitle2: TextView = itemView.findViewById(R.id.item_details_second_text_view)
    val mAmountView: TextView = itemView.findViewById(R.id.item_details_third_text_view)

    var mItem: FuelTicket? = null

}
