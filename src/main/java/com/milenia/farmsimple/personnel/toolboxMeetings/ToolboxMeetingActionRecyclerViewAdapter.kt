/*
 * Backs a RecyclerView list of meeting actions, each shown as a numbered row with the assignee,
 * due date, issue and action text. Callers change the list through setItems, addItem, setItem,
 * removeItem and clearItems. None of these methods notify the RecyclerView, so the caller must
 * signal each change. The canEdit flag is checked at bind time to decide whether tapping a row
 * passes its action to the listener.
 */
package com.milenia.farmsimple.personnel.toolboxMeetings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.personnel.MeetingAction
import com.milenia.farmsimple.utils.GeneralHelper

class ToolboxMeetingActionRecyclerViewAdapter(private val mListener: ToolboxMeetingsDetailFragment.OnMeetingActionsListInteractionListener?) : RecyclerView.Adapter<ToolboxMeetingActionRecyclerViewAdapter.ViewHolder>() {

    /**
     * Rows appear in list order. setItems sorts the list by index, but addItem and setItem do not,
     * so call sortItems after them when order matters.
     */
    private var items: ArrayList<MeetingAction> = ArrayList()
    /**
     * Read only in onBindViewHolder, so a change reaches visible rows only after they are rebound.
     */
    private var canEdit = false

    /**
     * Set edit mode
     */
    fun setCanEdit(canSelect: Boolean) {
        canEdit = canSelect
    }

    /**
     * Add new item
     */
    fun addItem(meetingAction: MeetingAction) {
        items.add(meetingAction)
    }

    /**
     * Set updated item
     */
    fun setItem(meetingAction: MeetingAction) {
        // Replaces the first item with the same id. If nothing matches, the list is left
        // unchanged.
        val index = items.indexOfFirst{it.id == meetingAction.id}
        if (index > -1) {
            items[index] = meetingAction
        }
    }

    /**
     * Set new items
     */
    fun setItems(meetingActions: ArrayList<MeetingAction>) {
        // Keeps the caller's list object itself, so later changes the caller makes to that list
        // also change what this adapter shows.
        items = meetingActions
        sortItems()
    }

    /**
     * Removes the given item
     */
    fun removeItem(meetingAction: MeetingAction) {
        var index: Int

        // Items only added locally have no id, so those are matched by index
        if (meetingAction.id.isNotEmpty()) {
            index = items.indexOfFirst{it.id == meetingAction.id}
        } else {
            index = items.indexOfFirst{it.index == meetingAction.index}
        }

        if (index > -1) {
            items.removeAt(index)
        }
    }

    /**
     * Removes all items
     */
    fun clearItems() {
        items.clear()
    }

    /**
     * Sorts according to index
     */
    fun sortItems() {
        if (items.count() > 1) {
            // Ascending by the zero-based index. sortBy is stable, so actions that share an index
            // keep their current relative order.
            items.sortBy {it.index}
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_toolbox_action, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The stored index is zero-based, so an action with index 0 is shown as 1.
        holder.indexText.text = (item.index+1).toString()

        // Title
        if (item.assignedName.isNotEmpty()) {
            holder.itemTitleText.text = item.assignedName
        } else {
            holder.itemTitleText.text = "None"
        }

        // Date
        holder.itemDateText.text = GeneralHelper.getShortDateString(item.dueDate)

        // Details
        if (item.issue.isNotEmpty()) {
            holder.detailsText.text = "Issue: " + item.issue
        } else {
            holder.detailsText.text = "Issue: None"
        }

        // Second Details
        if (item.action.isNotEmpty()) {
            holder.detailsSecondText.text = "Actions: " + item.action
        } else {
            holder.detailsSecondText.text = "Actions: None"
        }

        holder.mItem = item
        // The listener is set or cleared on every bind because rows are recycled. Without the else
        // branch, a row bound in edit mode would stay clickable after edit mode is turned off.
        // mListener must be non-null whenever canEdit is true.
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

        var mItem: MeetingAction? = null
    }

    override fun getItemCount(): Int = items.size
}
