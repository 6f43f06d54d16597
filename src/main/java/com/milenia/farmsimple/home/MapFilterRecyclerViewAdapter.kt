/*
 * Lists three map filters, each with a tinted icon and its name. A tick marks the row equal to
 * currentFilter. Tapping a row makes it the current filter, reports it to the listener, and
 * rebinds all rows so exactly one tick shows.
 */
package com.milenia.farmsimple.home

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

class MapFilterRecyclerViewAdapter(
    private val mListener: MapOptionsFragment.OnMapOptionInteractionListener?
): RecyclerView.Adapter<MapFilterRecyclerViewAdapter.ViewHolder>() {

    //Setting currentFilter here to be sure it is always not null
    private var currentFilter: MapFilterSelection = MapFilterSelection.Paddocks
    /**
     * This fixed order maps positions to filters: 0 to Paddocks, 1 to Livestock, 2 to Silos.
     */
    private val filterSelections: ArrayList<MapFilterSelection> = arrayListOf(MapFilterSelection.Paddocks, MapFilterSelection.Livestock, MapFilterSelection.Silos)
    /**
     * This does not call notifyDataSetChanged. Call it before the list is bound, or refresh the
     * adapter afterwards.
     */
    fun setCurrentFilter(filter: MapFilterSelection) {
        currentFilter = filter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_oneline_tick, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val selection: MapFilterSelection = filterSelections[position]
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, selection.colour())))
        holder.icon.setImageResource(selection.icon())
        // The label is the enum constant's name, not a localised string.
        holder.name.text = selection.name
        // Rows are recycled, so GONE must be set explicitly. Otherwise a reused row could keep an
        // old tick.
        holder.tickBox.visibility = if(currentFilter == selection) View.VISIBLE else View.GONE
        holder.mView.setOnClickListener {
            currentFilter = selection
            // This throws if the adapter was built with a null listener.
            mListener!!.onMapOptionInteractionListener(selection)
            // Rebinding every row hides the previous tick and shows the new one.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = filterSelections.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_name_text_view)
        val tickBox: ImageView = mView.findViewById(R.id.item_ticked_image_view)
    }

}
