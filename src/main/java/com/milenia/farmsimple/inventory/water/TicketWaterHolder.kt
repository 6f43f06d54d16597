/*
 * Holds the row views of a water ticket list item. They are looked up once when the holder is
 * created, so binding code can set them without searching the layout again.
 */
package com.milenia.farmsimple.inventory.water

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.inventory.WaterTicket

class TicketWaterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val mOperatorView: TextView
    val mAmountView: TextView
    val mIconImageView: ImageView
    val mDescriptionView: TextView

    /**
     * The ticket this row currently shows; it is null until a binder assigns one.
     */
    var mItem: WaterTicket? = null

    init {
        // Each lookup is cast directly, so a layout that lacks one of these ids fails when the
        // holder is constructed.
        mIconImageView = itemView.findViewById<View>(R.id.item_icon) as ImageView
        mOperatorView = itemView.findViewById<View>(R.id.item_details_second_text_view) as TextView
        mAmountView = itemView.findViewById<View>(R.id.item_details_text_view) as TextView
        mDescriptionView = itemView.findViewById<View>(R.id.item_name_text_view) as TextView
    }

}
