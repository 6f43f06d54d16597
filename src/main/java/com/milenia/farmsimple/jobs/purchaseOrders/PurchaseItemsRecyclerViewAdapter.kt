/*
 * Adapter showing purchase items as three-line check-box rows. The owner hands in a list with
 * setPurchaseItems and sets canEdit. Each bind fills the row's name, quantity and category line.
 * When editing is allowed and the listener implements
 * PurchaseDetailFragment.OnPurchaseItemsListInteractionListener, row taps and check-box taps
 * report the row position to it.
 */
package com.milenia.farmsimple.jobs.purchaseOrders

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.jobs.PurchaseCategory
import com.milenia.farmsimple.models.jobs.PurchaseItem

import java.util.ArrayList

/**
 * [RecyclerView.Adapter] that can display a [PurchaseItem] and makes a call to the
 * specified [Any].
 */
class PurchaseItemsRecyclerViewAdapter(
    private val mListener: Any?
) : RecyclerView.Adapter<PurchaseItemsRecyclerViewAdapter.ViewHolder>() {

    private var purchaseItems: ArrayList<PurchaseItem> = ArrayList()
    private var canEdit: Boolean = true
    /**
     * Keeps the list passed in rather than a copy. No change notification is sent here, so rows
     * show the new data only when they are next bound.
     */
    fun setPurchaseItems(purchaseItems: ArrayList<PurchaseItem>) {
        this.purchaseItems = purchaseItems
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    /**
     * Empties the list object last given to setPurchaseItems, so the caller's own list is emptied
     * as well.
     */
    fun clearPurchaseItems() {
        purchaseItems.clear()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val checkBox: CheckBox = mView.findViewById(R.id.item_check_box)
        val description: TextView = mView.findViewById(R.id.item_title)
        val detail: TextView = mView.findViewById(R.id.item_subtitle)
        val detailTwo: TextView = mView.findViewById(R.id.item_subtitle_2)
        /**
         * Points to the item this row was last bound to.
         */
        var mItem: PurchaseItem? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_checkbox_threeline, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = purchaseItems[position]
        holder.mItem = item
        holder.description.text = item.name
        holder.description.setTextColor(Color.DKGRAY)

        // The check box shows whether the item's status counts as ticked.
        holder.checkBox.isChecked = item.status.isTicked()
        holder.detail.text = "Quantity: ${item.amount}"
        holder.detail.setTextColor(Color.DKGRAY)
        // If the category is None, the line reads "Category: None". If the category is set but
        // equipmentName is empty, it reads "<category>: None". Otherwise it reads "<category>:
        // <equipmentName>".
        val detailTwo = if (item.category == PurchaseCategory.None) "Category: None" else if (item.equipmentName.isEmpty()) "${item.category.string()}: None" else "${item.category.string()}: ${item.equipmentName}"
        holder.detailTwo.text = detailTwo
        holder.detailTwo.setTextColor(Color.DKGRAY)
        if (canEdit) {
            holder.checkBox.isEnabled = true
            // Listeners are attached only when mListener implements the interface. Any other
            // listener, or null, leaves rows without click handlers.
            if (mListener is PurchaseDetailFragment.OnPurchaseItemsListInteractionListener) {
                holder.mView.setOnClickListener {
                    // Reports the position captured when the row was bound.
                    mListener.onListInteractionListener(position)
                }
                holder.checkBox.setOnClickListener {
                    mListener.onCheckBoxInteractionListener(position)
                }
            }
        } else {
            // In read-only mode the check box is disabled and row taps are cleared.
            holder.checkBox.isEnabled = false
            holder.mView.setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int = purchaseItems.size
}
