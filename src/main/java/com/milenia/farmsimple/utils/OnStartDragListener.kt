package com.milenia.farmsimple.utils

import androidx.recyclerview.widget.RecyclerView

/**
 * Callback through which a list row asks its owner to start dragging it.
 */
interface OnStartDragListener {
    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
}
