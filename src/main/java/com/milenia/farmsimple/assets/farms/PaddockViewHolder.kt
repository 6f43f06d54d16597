/*
 * Holds the icon, title, subtitle and checkbox views of one checkable paddock row, looked up once
 * per inflated view so PaddockSection can bind them without repeated findViewById calls.
 */
package com.milenia.farmsimple.assets.farms

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R

class PaddockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(R.id.item_icon)
    val name: TextView = itemView.findViewById(R.id.item_title)
    val details: TextView = itemView.findViewById(R.id.item_subtitle)
    val checkBox: CheckBox = itemView.findViewById(R.id.item_check_box)
}
