/*
 * Caches the views of one farm row, found once when the holder is built, so binding needs no
 * further lookups.
 */
package com.milenia.farmsimple.assets.farms

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Farm

class FarmViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val farmIcon = itemView.findViewById<ImageView>(R.id.farm_icon)
    val numPaddocks = itemView.findViewById<TextView>(R.id.farm_num_paddocks_text_view)
    val numFuelTanks = itemView.findViewById<TextView>(R.id.farm_num_fuel_tanks_text_view)
    val numSilos = itemView.findViewById<TextView>(R.id.farm_num_silos_text_view)
    val numWaterStorageSites = itemView.findViewById<TextView>(R.id.farm_num_water_storage_sites_text_view)
    /**
     * The farm this row shows; it stays null until whatever binds the holder assigns it.
     */
    var item: Farm? = null
}
