/*
 * Shows a chemical's batch numbers as list rows. Each row shows the name (or "Not Set"), an
 * optional DOM line, and a tick when its id matches the selected id; row taps go to the listener.
 * The adapter keeps its own copy of the items. setItems, removeItem, sortItems and setSelectedId
 * change only this state and never notify the RecyclerView, so callers must refresh the view
 * afterwards.
 */
package com.milenia.farmsimple.assets.chemicals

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
import com.milenia.farmsimple.models.assets.BatchNumber

class BatchNumbersRecyclerViewAdapter(private val mListener: OnListInteractionListener?)
    : RecyclerView.Adapter<BatchNumbersRecyclerViewAdapter.ViewHolder>() {

    private var items: ArrayList<BatchNumber> = arrayListOf()
    private var selectedId = ""

    /**
     * Copies into the adapter's own list, so later changes to inItems do not change what is shown.
     */
    fun setItems(inItems: ArrayList<BatchNumber>) {
        clearItems()
        for (item in inItems)
            items.add(item)
    }

    fun setSelectedId(id: String) {
        this.selectedId = id
    }

    fun clearItems() {
        this.items.clear()
    }

    /**
     * Matches by id rather than by reference and removes only the first match; an unknown id
     * leaves the list unchanged.
     */
    fun removeItem(batchNumber: BatchNumber) {
        var index = -1
        for ((i, b) in items.withIndex()) {
            if (b.id == batchNumber.id) {
                index = i
                break
            }
        }
        if (index > -1)
            items.removeAt(index)
    }

    /**
     * Uses String's natural ordering, which is case-sensitive, so "b" sorts after "Z".
     */
    fun sortItems() {
        if (this.items.size > 1)
            this.items.sortBy { it.name }
    }

    /**
     * Positions at or past the end give null, e.g. position 3 in a three-item list.
     */
    fun getItem(position: Int): BatchNumber? {
        if (position < items.size)
            return items[position]
        return null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_icon_twoline_tick, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val batchNumber = items[position]
        holder.mItem = batchNumber

        holder.icon.visibility = View.VISIBLE
        holder.icon.setImageResource(R.drawable.ic_batch_expiry)
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.batch_expiry_colour)))
        if (batchNumber.name.isNotEmpty())
            holder.name.text = batchNumber.name
        else
            holder.name.text = "Not Set"
        // Both branches set visibility because holders are recycled and would otherwise keep the
        // previous row's state; the tick below follows the same rule.
        if (batchNumber.dom.isNotEmpty()) {
            holder.details.text = "DOM: ${batchNumber.dom}"
            holder.details.visibility = View.VISIBLE
        } else {
            holder.details.visibility = View.GONE
        }

        if (batchNumber.id == selectedId)
            holder.tick.visibility = View.VISIBLE
        else
            holder.tick.visibility = View.GONE

        with(holder.mView)  {
            // The listener receives holder.mItem, the batch most recently bound to this holder,
            // rather than a position captured at bind time.
            setOnClickListener {
                mListener!!.onListInteraction(holder.mItem)
            }
        }
    }

    override fun getItemCount(): Int = items.size


    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val icon: ImageView = mView.findViewById<View>(R.id.item_icon) as ImageView
        val name: TextView = mView.findViewById<View>(R.id.item_name_text_view) as TextView
        val details: TextView = mView.findViewById<View>(R.id.item_details_text_view) as TextView
        val tick: ImageView = mView.findViewById<View>(R.id.item_ticked_image_view) as ImageView
        var mItem: BatchNumber? = null
    }


    interface OnListInteractionListener {
        fun onListInteraction(batchNumber: BatchNumber?)
    }
}
