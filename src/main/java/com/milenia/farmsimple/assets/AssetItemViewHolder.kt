/*
 * Holds the icon and two number text views of one asset row. They are looked up once when the view
 * is created, so AssetSection can bind them on every pass.
 */
package com.milenia.farmsimple.assets

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R

class AssetItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val image: ImageView = itemView.findViewById(R.id.asset_image)
    val asset1Number: TextView = itemView.findViewById(R.id.asset1_number)
    val asset2Number: TextView = itemView.findViewById(R.id.asset2_number)
}
