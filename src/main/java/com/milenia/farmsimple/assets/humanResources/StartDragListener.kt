package com.milenia.farmsimple.assets.humanResources

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.models.assets.InductionItem

/**
 * Receives requests to start dragging an item and the result of a finished drag.
 */
interface StartDragListener {
    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    fun requestDrag(viewHolder: RecyclerView.ViewHolder?)


    /**
     * Called when a drag has finished.
     *
     * @param items The induction items after the drag.
     */
    fun dragComplete(items: ArrayList<InductionItem>)
}
