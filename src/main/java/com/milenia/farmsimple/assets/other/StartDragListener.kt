package com.milenia.farmsimple.assets.other

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.models.assets.ChecklistItem

/**
 * Listener to request drop and drag for a RecyclerView Item
 */
interface StartDragListener {
    /**
     * Call this to start a dragging event on a RecyclerView item
     *
     * @param viewHolder - the view holder for the RecyclerView item
     */
    fun requestDrag(viewHolder: RecyclerView.ViewHolder?)

    /**
     * Calls this function once a dragging action is done
     *
     * @param items - the checklist items to save after the function finishes
     */
    fun dragComplete(items: ArrayList<ChecklistItem>)
}
