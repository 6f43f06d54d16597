/*
 * Supplies one section of a sectioned RecyclerView, with a row for each RainGauge in itemList.
 * Each row is bound into a RainGaugeViewHolder with a tinted icon, the gauge name or a
 * placeholder, and its coordinates to two decimals. A tap passes the gauge to the listener.
 */
package com.milenia.farmsimple.assets.rain

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.RainGauge
import com.milenia.farmsimple.utils.GeneralHelper
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class RainGaugeSection(private val mListener: RainActivity.OnListInteractionListener?)
    : StatelessSection(SectionParameters.Builder(R.layout.item_icon_twoline).build()) {

    var itemList: ArrayList<RainGauge>
    init {
        itemList = java.util.ArrayList()
    }

    /**
     * This only empties the list and does not notify the adapter, so the caller must refresh the
     * view.
     */
    fun setSection() {
        itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return RainGaugeViewHolder(view)
    }

    override fun onBindItemViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val itemHolder = holder as RainGaugeViewHolder
        val item = itemList[position]

        itemHolder.mItem = item

        ImageViewCompat.setImageTintList(itemHolder.mIcon, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mIcon.context,
            R.color.rain_gauge_colour)))
        itemHolder.mIcon.setImageResource(item.icon())

        // An empty name is shown as "No description" so that the row is never blank.
        itemHolder.mName.text = item.name.ifEmpty { "No description" }

        // lat and lng are force-unwrapped, so this branch needs both to be non-null whenever
        // hasLocation() returns true.
        if (item.hasLocation()) {
            itemHolder.mLocation.text = "Location: ${GeneralHelper.doubleToString(item.lat!!,
                2)}, ${GeneralHelper.doubleToString(item.lng!!, 2)}"
        } else {
            itemHolder.mLocation.text = "Location: Not Set"
        }

        // If there is no listener, tapping a row does nothing.
        itemHolder.itemView.setOnClickListener {
            mListener?.onListInteractionListener(item) }
    }
}
