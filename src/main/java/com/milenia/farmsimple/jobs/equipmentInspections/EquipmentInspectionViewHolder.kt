/*
 * Caches the icon, title and subtitle views of one inspection row so each bind skips findViewById,
 * and keeps the inspection last bound to it.
 */
package com.milenia.farmsimple.jobs.equipmentInspections

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.jobs.EquipmentInspection

class EquipmentInspectionViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Written by the section on each bind. It stays null until the first bind.
     */
    var mItem: EquipmentInspection? = null
    val mIconImageView: ImageView = itemView.findViewById(R.id.item_icon)
    val mTitleTextView: TextView = itemView.findViewById(R.id.item_name_text_view)
    val mSubtitleTextView: TextView = itemView.findViewById(R.id.item_details_text_view)
}
