/*
 * Backs a RecyclerView list of meeting issues, reusing the action row layout but hiding its date
 * and second detail lines. Its list operations mirror the action adapter. Callers change the list
 * through the add, set, remove and clear methods and must notify the RecyclerView themselves, and
 * only setItems sorts by index. Rows pass taps to the listener only while edit mode is on.
 */
package com.milenia.farmsimple.personnel.toolboxMeetings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.personnel.MeetingItem

class ToolboxMeetingIssueRecyclerViewAdapter(private val mListener: ToolboxMeetingsDetailFragment.OnMeetingIssuesListInteractionListener?) : RecyclerView.Adapter<ToolboxMeetingIssueRecyclerViewAdapter.ViewHolder>() {

    /**
     * Rows appear in list order. addItem appends at the end without sorting.
     */
    private var issues: ArrayList<MeetingItem> = ArrayList()
    private var canEdit = false

    /**
     * Set edit mode
     */
    fun setCanEdit(canSelect: Boolean) {
        canEdit = canSelect
    }

    /**
     * Add new issue
     */
    fun addItem(meetingItem: MeetingItem) {
        issues.add(meetingItem)
    }

    /**
     * Set updated issue
     */
    fun setItem(meetingItem: MeetingItem) {
        // Replaces the first issue with the same id. If nothing matches, the list is left
        // unchanged.
        val index = issues.indexOfFirst{it.id == meetingItem.id}
        if (index > -1) {
            issues[index] = meetingItem
        }
    }

    /**
     * Set new items
     */
    fun setItems(meetingItems: ArrayList<MeetingItem>) {
        // The caller's list object is kept, not copied, so later changes the caller makes to it
        // show up here.
        issues = meetingItems
        sortItems()
    }

    /**
     * Removes the given item
     */
    fun removeItem(meetingItem: MeetingItem) {
        var index: Int

        // Items only added locally have no id, so those are matched by index
        if (meetingItem.id.isNotEmpty()) {
            index = issues.indexOfFirst{it.id == meetingItem.id}
        } else {
            // If several locally added issues share an index, only the first of them is removed.
            index = issues.indexOfFirst{it.index == meetingItem.index}
        }

        if (index > -1) {
            issues.removeAt(index)
        }
    }

    /**
     * Removes all items
     */
    fun clearItems() {
        issues.clear()
    }

    /**
     * Sorts according to index
     */
    fun sortItems() {
        if (issues.count() > 1) {
            // Ascending by zero-based index. sortBy is stable, so issues with equal indexes keep
            // their order.
            issues.sortBy {it.index}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_toolbox_action, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = issues[position]
        // The zero-based index is shown one higher, so index 0 appears as 1.
        holder.indexText.text = (item.index+1).toString()

        // Name
        if (item.name.isNotEmpty()) {
            holder.itemTitleText.text = item.name
        } else {
            holder.itemTitleText.text = "None"
        }

        // Date
        holder.itemDateText.visibility = View.GONE

        // Details
        if (item.description.isNotEmpty()) {
            holder.detailsText.text = item.description
        } else {
            // An empty description falls back to a string resource, read through the view's
            // context.
            holder.detailsText.text = holder.detailsText.context.getString(R.string.no_description)
        }

        // Second Details
        holder.detailsSecondText.visibility = View.GONE

        holder.mItem = item
        // Set or cleared on each bind so a recycled row never keeps a click handler from an
        // earlier bind. mListener must be non-null while canEdit is true.
        if (canEdit) {
            holder.mView.setOnClickListener {
                mListener!!.onListInteractionListener(item)
            }
        } else {
            holder.mView.setOnClickListener(null)
        }
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val indexText: TextView = mView.findViewById(R.id.item_number_text_view)
        val itemTitleText: TextView = mView.findViewById(R.id.item_title_text_view)
        val itemDateText: TextView = mView.findViewById(R.id.item_date_text_view)
        val detailsText: TextView = mView.findViewById(R.id.item_details_text_view)
        val detailsSecondText: TextView = mView.findViewById(R.id.item_details_second_text_view)

        var mItem: MeetingItem? = null
    }

    override fun getItemCount(): Int {
        return issues.size
    }
}
