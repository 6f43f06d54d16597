/*
 * Holds the icon, name and details views of one equipment row, each looked up once by id when the
 * holder is built, plus the Equipment item currently bound to it.
 */
package com.milenia.farmsimple.assets.equipment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Equipment

class EquipmentViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(R.id.item_icon)
    val description: TextView = itemView.findViewById(R.id.item_name_text_view)
    val type: TextView = itemView.findViewById(R.id.item_details_text_view)
    var item: Equipment? = null
}
