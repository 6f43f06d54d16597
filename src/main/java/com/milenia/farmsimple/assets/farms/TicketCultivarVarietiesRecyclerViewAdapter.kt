/*
 * Shows a ticket's cultivar varieties as rows with an icon, the variety name and its amount with
 * units. The adapter keeps its own list: setArray copies items in, removeItem and sortArray change
 * it in place, and onBindViewHolder reads it by position. None of these methods notify the
 * RecyclerView, so the caller must call a notify method after each change, or rows and counts go
 * stale. canEdit is read only while binding, so a change shows only on rows bound after it.
 */
package com.milenia.farmsimple.assets.farms

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.inventory.TicketCultivarVariety
import com.milenia.farmsimple.utils.GeneralHelper

class TicketCultivarVarietiesRecyclerViewAdapter(
        private val mListener: Any?) :
        RecyclerView.Adapter<TicketCultivarVarietiesRecyclerViewAdapter.ViewHolder>() {

    /**
     * Owned by the adapter and filled only through setArray, so later changes to the caller's list
     * do not reach it.
     */
    private val ticketCultivarVarieties: ArrayList<TicketCultivarVariety> = ArrayList()
    private var canEdit = true

    /**
     * Replaces the contents with the given items in their order, duplicates included; an empty
     * input leaves the adapter empty.
     */
    fun setArray(inVarieties:ArrayList<TicketCultivarVariety>) {
        clearArray()
        inVarieties.forEach {
            ticketCultivarVarieties.add(it)
        }
    }

    fun clearArray() {
        ticketCultivarVarieties.clear()
    }

    fun removeItem(rmVariety: TicketCultivarVariety) {
        // Matches by id rather than by object identity, so a copy of an item removes it; only the
        // first match goes, and an unknown id changes nothing.
        val index = ticketCultivarVarieties.indexOfFirst { it.id == rmVariety.id }
        if (index > -1) {
            ticketCultivarVarieties.removeAt(index)
        }
    }

    fun sortArray() {
        if (ticketCultivarVarieties.size > 1) {
            // The sort is stable, so varieties with the same name keep their relative order.
            ticketCultivarVarieties.sortBy { it.name }
        }
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_icon_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position must be below getItemCount, which matches the list only if the caller
        // notified after its last change.
        val varietyItem = ticketCultivarVarieties[position]
        holder.mItem = varietyItem

        // Note: Setting visibility = 0 is equivalent to View.VISIBLE
        holder.icon.visibility = 0
        holder.icon.setImageResource(R.drawable.ic_cultivars)
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(
                ContextCompat.getColor(holder.icon.context,R.color.cultivar_colour)
        ))

        holder.title.setTextColor(Color.DKGRAY)
        holder.title.text = varietyItem.name

        holder.subtitle.setTextColor(Color.DKGRAY)
        // The unit text comes from the variety's amount type, formatted with the app-wide paddock
        // unit setting.
        holder.subtitle.text = GeneralHelper.doubleToString(varietyItem.amount) + " " +
                varietyItem.amountType.paddockUnits(
                        GeneralHelper.general.paddockUnits())

        // When editing is off, the disclosure is hidden and any earlier click listener is removed.
        if (canEdit) {
            // The listener is typed Any?, so clicks are wired only when it implements the
            // fragment's interaction interface; the lambda captures the item bound at this moment.
            if (mListener is TicketCultivarVarietiesFragment.OnListInteractionListener) {
                holder.mView.setOnClickListener {
                    mListener.onListInteractionListener(varietyItem)
                }
            }
            holder.selectItemDisclosure.visibility = View.VISIBLE
        } else {
            holder.mView.setOnClickListener(null)
            holder.mView.isClickable = false
            holder.selectItemDisclosure.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return ticketCultivarVarieties.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val title: TextView = mView.findViewById(R.id.item_title_text_view)
        val subtitle: TextView = mView.findViewById(R.id.item_subtitle_text_view)
        /**
         * The disclosure view is shown or hidden on every bind because recycled holders keep the
         * state from their previous row.
         */
        var selectItemDisclosure: TextView = mView.findViewById(R.id.item_select_item)
        var mItem: TicketCultivarVariety? = null
    }
}
