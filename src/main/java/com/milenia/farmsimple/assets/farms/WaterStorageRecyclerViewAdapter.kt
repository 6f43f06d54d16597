/*
 * Keeps an in-memory list of WaterStorage entries and shows each one as an icon row with a name
 * and a capacity line, passing taps on a row to the listener. Callers change the list through the
 * add, update, remove, sort and clear methods, and update and remove match entries by id. None of
 * these methods call a notify method, so the caller has to notify the adapter after each change
 * before the RecyclerView shows it.
 */
package com.milenia.farmsimple.assets.farms

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.WaterStorage
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * WaterStorage recycler view adapter for use in the lists for water storage details
 */
class WaterStorageRecyclerViewAdapter(
    private val mListener: FarmActivity.OnWaterStorageListInteractionListener?
) : RecyclerView.Adapter<WaterStorageRecyclerViewAdapter.ViewHolder>() {
    /**
     * List order is display order, so a RecyclerView position is used directly as an index here.
     */
    private var waterStorageSites = ArrayList<WaterStorage>()

    fun waterStorageCount(): Int = waterStorageSites.size

    fun addWaterStorage(waterStorage: WaterStorage) {
        waterStorageSites.add(waterStorage)
    }

    // Replaces the entry with the same id, if there is one
    fun updateWaterStorage(waterStorage: WaterStorage) {
        // indexOfFirst gives -1 when no entry has this id, so an unknown id changes nothing, and
        // with duplicate ids only the first match is replaced.
        val index = waterStorageSites.indexOfFirst { it.id == waterStorage.id }
        if (index > -1) {
            waterStorageSites[index] = waterStorage
        }
    }

    fun removeWaterStorage(waterStorage: WaterStorage) {
        // Only the first entry with a matching id is removed, and an unknown id leaves the list
        // unchanged.
        val index = waterStorageSites.indexOfFirst { it.id == waterStorage.id }
        if (index > -1) {
            waterStorageSites.removeAt(index)
        }
    }

    fun getWaterStorage(position: Int): WaterStorage? {
        // A position at or past the end gives null, for example position 3 in a list of three
        // entries.
        return if (position < waterStorageSites.size) {
            waterStorageSites[position]
        } else {
            null
        }
    }

    fun sortItems() {
        if (waterStorageSites.size > 1) {
            // Sorts by name in ascending order, and sortBy is stable, so entries with equal names
            // keep their order.
            waterStorageSites.sortBy { it.name }
        }
    }

    fun clearWaterStorage() {
        waterStorageSites.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_icon_twoline, parent, false)
        )
    }

    /**
     * Bind the fields from the dataset into the fields of the item
     * @param holder The view holder to use
     * @param position The position of the dataset item to use
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Holders are recycled, so the tint and icon are set again on every bind.
        val colour = ContextCompat.getColor(holder.icon.context, R.color.water_colour)
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(colour))
        holder.icon.setImageResource(R.drawable.ic_water_storage)

        val waterStorage = waterStorageSites[position]
        // An empty name shows the no_description string.
        if (waterStorage.name.isEmpty()) {
            holder.name.text = holder.name.context.getString(R.string.no_description)
        } else {
            holder.name.text = waterStorage.name
        }
        // Capacity is formatted by GeneralHelper and followed by the short form of the current
        // unit.
        holder.details.text = "${GeneralHelper.doubleToString(waterStorage.capacity())} " +
                waterStorage.currentUnits().shortString()

        with(holder.mView) {
            // The click lambda captures the entry bound at this moment, so a rebound holder
            // reports its new entry.
            setOnClickListener {
                mListener!!.onListInteractionListener(waterStorage)
            }
        }
    }

    override fun getItemCount(): Int = waterStorageSites.size

    /**
     * ViewHolder class
     * @param mView The view to use in the view holder
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * Child views are looked up once per holder and then reused on each bind.
         */
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_name_text_view)
        val details: TextView = mView.findViewById(R.id.item_details_text_view)
    }
}
