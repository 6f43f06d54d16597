/*
 * Backs a RecyclerView list of batch and expiry pairs, showing the batch number as the title and
 * the expiry as the subtitle, and reports a tapped row's item to a listener. The list is changed
 * through addItem, clearItems and sortItems, none of which notify the adapter, so the caller must
 * refresh it afterwards.
 */
package com.milenia.farmsimple.livestockActivities.vet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.BatchAndExpiry

class BatchAndExpiryRecyclerViewAdapter(private val mListener: OnBatchAndExpiryListInteractionListener?) :
        RecyclerView.Adapter<BatchAndExpiryRecyclerViewAdapter.ViewHolder>() {

    private var items: ArrayList<BatchAndExpiry> = ArrayList()

    fun addItem(item: BatchAndExpiry) {
        items.add(item)
    }

    /**
     * Returns null for positions at or past the end instead of throwing.
     */
    fun getItem(position: Int): BatchAndExpiry? {
        if (position < items.size) {
            return items[position]
        } else {
            return null
        }
    }

    fun clearItems() {
        items.clear()
    }

    fun sortItems() {
        if (items.size > 1) {
            // Batch numbers compare as strings, so "10" and "9" sort as "9" then "10".
            items.sortByDescending { it.batchNo }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_batch_and_expiry, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val batchAndExpiry = items[position]

        holder.title.text = batchAndExpiry.batchNo
        holder.subtitle.text = batchAndExpiry.expiry

        // Each bind sets a fresh listener capturing this row's item, so a recycled view reports
        // the item it currently shows.
        holder.mView.setOnClickListener {
            mListener!!.onListInteractionListener(batchAndExpiry)
        }
    }

    override fun getItemCount(): Int = items.size

    interface OnBatchAndExpiryListInteractionListener {
        fun onListInteractionListener(batchAndExpiry: BatchAndExpiry)
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val title: TextView = mView.findViewById<View>(R.id.item_name_text_view) as TextView
        val subtitle: TextView = mView.findViewById<View>(R.id.item_details_text_view) as TextView
    }
}
