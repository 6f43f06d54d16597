/*
 * A RecyclerView adapter shows a ticket's chemical batch numbers as rows with an icon, the batch
 * number, an optional DOM line and a disclosure indicator. Callers fill, remove and sort items
 * through methods that never call notify*, so the caller must refresh the view afterwards. When
 * the list is empty, one placeholder row reading "Not Set" is shown with no click handling.
 * Clicking a real row passes the item at that position to the listener, and canEdit only decides
 * whether the disclosure indicator is visible.
 */
package com.milenia.farmsimple.inventory.chemicals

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
import com.milenia.farmsimple.models.inventory.TicketChemicalBatchNo

class TicketBatchNumbersRecyclerViewAdapter(private val mListener: OnListInteractionListener?) : RecyclerView.Adapter<TicketBatchNumbersRecyclerViewAdapter.ViewHolder>() {
    private var items: ArrayList<TicketChemicalBatchNo> = ArrayList()
    private var canEdit = false

    /**
     * Copies the references into the adapter's own list, so later changes to inItems do not alter
     * what the adapter holds.
     */
    fun setItems(inItems: ArrayList<TicketChemicalBatchNo>) {
        clearItems()
        for (b in inItems) {
            items.add(b)
        }
    }

    fun clearItems() {
        items.clear()
    }

    fun removeItem(batchNumber: TicketChemicalBatchNo) {
        // Items are matched by id rather than by identity, and only the first match is removed.
        val index = items.indexOfFirst{ c -> c.id == batchNumber.id }
        if (index > -1) {
            items.removeAt(index)
        }
    }

    fun sortItems() {
        if (items.size > 1) {
            // Compares batchNo strings lexicographically, so "10" sorts before "9".
            items.sortWith { o1: TicketChemicalBatchNo, o2: TicketChemicalBatchNo ->
                compareValues(o1.batchNo, o2.batchNo)
            }
        }
    }

    /**
     * Returns null past the end, for example at position 0 when the list is empty and the
     * placeholder row is shown.
     */
    fun getItem(position: Int): TicketChemicalBatchNo? {
        return if (position < items.size) {
            items[position]
        } else {
            null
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
        if (position < items.size) {
            val item = items[position]
            holder.mItem = item
            holder.icon.visibility = View.VISIBLE
            holder.icon.setImageResource(R.drawable.ic_batch_expiry)
            ImageViewCompat.setImageTintList(
                holder.icon, ColorStateList.valueOf(
                    ContextCompat.getColor(holder.icon.context, R.color.batch_expiry_colour)
                )
            )
            if (item.batchNo.isNotEmpty()) {
                holder.name.text = item.batchNo
            } else {
                holder.name.text = "Not Set"
            }
            if (item.dom.isNotEmpty()) {
                holder.details.text = "DOM: " + item.dom
                holder.details.visibility = View.VISIBLE
            } else {
                holder.details.visibility = View.GONE
            }
            if (canEdit) {
                holder.disclosure.visibility = View.VISIBLE
            } else {
                holder.disclosure.visibility = View.GONE
            }
            // The position is captured at bind time, so the click reads whatever sits at that
            // index when it happens, and gets null if the list has since shrunk below it.
            holder.mView.setOnClickListener { mListener!!.onListInteraction(getItem(position)) }
        } else {
            // The placeholder row has no item and no disclosure indicator, and this branch clears
            // any click handler.
            holder.mItem = null
            holder.mView.setOnClickListener(null)
            holder.icon.visibility = View.VISIBLE
            holder.icon.setImageResource(R.drawable.ic_batch_expiry)
            ImageViewCompat.setImageTintList(
                holder.icon, ColorStateList.valueOf(
                    ContextCompat.getColor(holder.icon.context, R.color.batch_expiry_colour)
                )
            )
            holder.name.text = "Not Set"
            holder.details.visibility = View.GONE
            holder.disclosure.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        // An empty list still reports one row for the placeholder: 0 items give 1 row, while 3
        // items give 3 rows.
        return if (items.isEmpty()) 1 else items.size
    }

    interface OnListInteractionListener {
        fun onListInteraction(batchNumber: TicketChemicalBatchNo?)
    }

    /**
     * Caches the row's views. mItem holds the bound item, or null for the placeholder row.
     */
    inner class ViewHolder internal constructor(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView
        val name: TextView
        val details: TextView
        val disclosure: TextView
        var mItem: TicketChemicalBatchNo? = null

        init {
            icon = mView.findViewById(R.id.item_icon)
            name = mView.findViewById(R.id.item_title_text_view)
            details = mView.findViewById(R.id.item_subtitle_text_view)
            disclosure = mView.findViewById(R.id.item_select_item)
        }
    }
}
