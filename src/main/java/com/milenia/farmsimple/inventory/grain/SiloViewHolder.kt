/*
 * Holds the icon, title, subtitle and check box views of one list row, each looked up by id once
 * when the holder is created so binding can reuse them.
 */
package com.milenia.farmsimple.inventory.grain

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R

class SiloViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    val icon: ImageView = itemView.findViewById(R.id.item_icon)
    val name: TextView = itemView.findViewById(R.id.item_title)
    val details: TextView = itemView.findViewById(R.id.item_subtitle)
    val checkBox: CheckBox = itemView.findViewById(R.id.item_check_box)
}
