/*
 * Caches the views of a chemical ticket row, each looked up once by id from the row view, and
 * keeps the ChemicalTicket last bound to the row.
 */
package com.milenia.farmsimple.inventory.chemicals

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.inventory.ChemicalTicket

class ChemicalTicketHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    /** UI elements **/
    val mIconImageView: ImageView = itemView.findViewById(R.id.item_icon)               // icon
    val mDescriptionView: TextView = itemView.findViewById(R.id.item_name_text_view)   // ticket description
    val mDocketNoView: TextView = itemView.findViewById(R.id.item_details_text_view)    // docket number
    val mOperatorView: TextView = itemView.findViewById(R.id.item_details_text_view)    // operator
    /**
     * Uses the second details line of the row layout, the same id that the inventory holder uses
     * for its amount view.
     */
    val mChemicalsView: TextView = itemView.findViewById(R.id.item_details_second_text_view) // chemicals
    val mDepotsView: TextView = itemView.findViewById(R.id.item_details_text_view) // depots
    /** Other **/
    var mItem: ChemicalTicket? = null
}
