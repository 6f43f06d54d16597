/*
 * Supplies one titled group of water storages to a sectioned RecyclerView adapter, using the
 * three-line icon row layout for items and the section layout for the header. A caller sets the
 * title and farm list with setSection, which empties itemList, so the storages must be added
 * afterwards; the item count is simply itemList's size. Binding turns each storage into a tinted
 * icon, a name line, a capacity line and a contents line with percent full. Tapping a row looks up
 * the owning farm among farms and passes the storage with that farm's id and name to the listener.
 */
package com.milenia.farmsimple.inventory.water

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.WaterStorage
import com.milenia.farmsimple.utils.GeneralHelper
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.util.ArrayList

class WaterStorageSection(private val mListener: WaterFragment.OnListFragmentInteractionListener?) :
    StatelessSection(
        SectionParameters.Builder(R.layout.item_icon_threeline)
            .headerResourceId(R.layout.section_layout)
            .build()
    ) {
    var title = ""
    var farms = ArrayList<Farm>()
    var itemList = ArrayList<WaterStorage>()

    fun setSection(title: String, farms: ArrayList<Farm>)
    {
        this.title = title
        this.farms = farms
        // Clearing here means a reused section never keeps storages from its previous title, so
        // items must be added after this call.
        itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return WaterStorageInventoryHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as WaterStorageInventoryHolder
        val item = itemList[position]
        // The used amount and the percentage both come from the storage itself, and this row only
        // formats them.
        val used = item.currentUsed()
        val percent = item.calcUsedCapacityNoChecks()
        itemHolder.mItem = item
        ImageViewCompat.setImageTintList(itemHolder.mIconImageView, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mIconImageView.context, item.colour())))
        itemHolder.mIconImageView.setImageResource(item.icon())
        // An empty name shows a placeholder, so the row's first line is never blank.
        val name = if (item.name.isEmpty()) "No description" else item.name

        itemHolder.mNameView.text = name
        itemHolder.mNameView.setTextColor(item.textColour())

        itemHolder.mCapacityView.text = "Capacity: " + GeneralHelper.doubleToString(item.capacity())  + " " + item.currentUnits().string()
        var strContent = "Contents: " + GeneralHelper.doubleToString(used) + " " + item.currentUnits().shortString()
        strContent += ", " + GeneralHelper.doubleToString(percent, 1) + "% full"
        itemHolder.mContentsView.text = strContent

        with(itemHolder.itemView) {
            setOnClickListener {
                // Find the farm this water storage belongs to
                val farm = GeneralHelper.getWaterStorageFarm(item, farms)
                if (farm != null) {
                    mListener?.onListFragmentInteraction(item, farm.id, farm.name)
                } else {
                    mListener?.onListFragmentInteraction(item, "", "")
                }
            }
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.text = title
    }

}
