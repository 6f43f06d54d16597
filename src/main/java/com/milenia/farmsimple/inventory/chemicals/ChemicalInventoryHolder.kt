/*
 * Caches the icon and three text views of a chemical inventory row, each found once by id from the
 * row view, along with the Chemical currently bound to it. ChemicalInventorySection fills these in
 * when it binds a row.
 */
package com.milenia.farmsimple.inventory.chemicals

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Chemical

class ChemicalInventoryHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    /** UI elements **/
    val mIconImageView: ImageView = itemView.findViewById(R.id.item_icon)               // icon
    val mChemicalNameView: TextView = itemView.findViewById(R.id.item_name_text_view)   // Chemical name
    val mActivesView: TextView = itemView.findViewById(R.id.item_details_text_view)   // Chemical actives
    val mAmountView: TextView = itemView.findViewById(R.id.item_details_second_text_view)   // Chemical amount
    /** Other **/
    var mItem: Chemical? = null
}
