/*
 * Displays a list of asset history entries, one row each with a formatted date, a description or a
 * type-specific placeholder, and a tinted type icon. Callers fill the private list through
 * addItem, sortItems and clearItems. None of these notify RecyclerView, so the caller has to
 * trigger a refresh after changing the list. Each bind also attaches a click handler that passes
 * that row's entry to the listener.
 */
package com.milenia.farmsimple.assets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.equipment.EquipmentDetailActivity
import com.milenia.farmsimple.models.assets.AssetHistoryObj
import com.milenia.farmsimple.models.assets.AssetHistoryType

import java.text.DateFormat
import java.util.Date

/**
 * The listener may be passed as null, but it must be non-null whenever rows can be tapped, because
 * the click handler dereferences it with !!.
 */
class AssetHistoryRecyclerViewAdapter(private val mListener: EquipmentDetailActivity.OnListInteractionListener?)
    : RecyclerView.Adapter<AssetHistoryRecyclerViewAdapter.ViewHolder>()
{
    /**
     * Holds the display order, and onBindViewHolder indexes it directly by adapter position.
     */
    private var items = ArrayList<AssetHistoryObj>()

    fun addItem(item: AssetHistoryObj) {
        items.add(item)
    }

    fun clearItems() {
        items.clear()
    }

    /**
     * Orders entries newest first by their seconds value, so dates 100, 0 and 300 become 300, 100
     * and 0. Undated entries (0.0) therefore fall after any positive date.
     */
    fun sortItems() {
        if (items.count() > 1) {
            items.sortByDescending { it.date }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_asset_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // A date of exactly 0.0 means none was recorded. Otherwise the seconds are truncated to a
        // whole number and multiplied by 1000 to give the milliseconds that Date expects.
        if (item.date == 0.0) {
            holder.date.text = "No Date"
        } else {
            // date is held in seconds
            holder.date.text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(item.date.toLong() * 1000))
        }
        holder.date.setTextColor(ContextCompat.getColor(holder.date.context, item.statusColour))

        if (item.description.length > 0) {
            holder.description.text = item.description
        } else {
            // The Spray Log text is the starting value, so any type not matched below also shows
            // it.
            var strBuilder = "Spray Log description not specified"
            if (item.type == AssetHistoryType.Job){
                strBuilder = "Job description not specified"
            } else if (item.type == AssetHistoryType.SprayLog){
                strBuilder = "Spray Log description not specified"
            } else if (item.type == AssetHistoryType.Planting){
                strBuilder = "Planting description not specified"
            } else if (item.type == AssetHistoryType.Spreading){
                strBuilder = "Spreading description not specified"
            } else if (item.type == AssetHistoryType.Harvest){
                strBuilder = "Harvest description not specified"
            } else if (item.type == AssetHistoryType.Maintenance){
                strBuilder = "Paddock Maintenance description not specified"
            } else if (item.type == AssetHistoryType.Irrigation){
                strBuilder = "Irrigation description not specified"
            } else if (item.type == AssetHistoryType.Grazing){
                strBuilder = "Grazing description not specified"
            } else if (item.type == AssetHistoryType.VetTreatment){
                strBuilder = "Vet Treatment description not specified"
            }
            holder.description.text = strBuilder
        }

        // Job entries have no icon, while other types show their image tinted with the same status
        // colour as the date.
        if (item.type == AssetHistoryType.Job){
            holder.imageView.visibility = View.GONE
        } else {
            // Visibility is set in both branches because a recycled holder may still be hidden
            // from an earlier Job row.
            holder.imageView.visibility = View.VISIBLE
            holder.imageView.setColorFilter(ContextCompat.getColor(holder.imageView.context, item.statusColour))
            holder.imageView.setImageResource(item.type.image())
        }

        // Setting the listener on every bind replaces the one left from the holder's previous
        // item, so a tap reports the entry currently shown.
        with(holder.mView) {
            setOnClickListener {
                mListener!!.onListInteractionListener(item)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val date: TextView = mView.findViewById(R.id.asset_history_date_text_view)
        val description: TextView = mView.findViewById(R.id.asset_history_description_text_view)
        val imageView: ImageView = mView.findViewById(R.id.asset_history_image_view)
    }
}
