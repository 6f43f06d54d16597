/*
 * Holds the views of one row in the fertiliser ticket list, looked up once per holder so binding
 * doesn't repeat findViewById. mItem records the ticket last bound to the row.
 */
package com.milenia.farmsimple.inventory.fertilisers

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.inventory.FertiliserTicket

class FertiliserTicketHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val mIconImageView = itemView.findViewById(R.id.item_icon) as ImageView
    val mDescriptionView = itemView.findViewById(R.id.item_name_text_view) as TextView
    val mDocketNoView = itemView.findViewById(R.id.item_details_text_view) as TextView
    /**
     * Looks up the same view id as mDocketNoView, so whichever of the two is written last sets
     * that line.
     */
    val mOperatorView = itemView.findViewById(R.id.item_details_text_view) as TextView
    val mFertilisersView = itemView.findViewById(R.id.item_details_second_text_view) as TextView
    var mItem: FertiliserTicket? = null
}
