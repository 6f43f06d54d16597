package com.milenia.farmsimple.utils

/**
 * This interface can be implemented by a [androidx.recyclerview.widget.RecyclerView.Adapter] in order to respond to events dispatched by an
 * [androidx.recyclerview.widget.ItemTouchHelper.Callback].
 */
interface ItemTouchHelperAdapter {
    /**
     * Called when an item has been dragged far enough to trigger a move. This is called every time
     * an item is shifted, and **not** at the end of a "drop" event.
     *
     * @param fromPosition the start position of the moved item
     * @param toPosition the resulting position of the moved item
     * @return `true` if the item was moved to the new adapter position.
     * @see androidx.recyclerview.widget.RecyclerView.ViewHolder.getAdapterPosition
     */
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    /**
     * Called when an item has been dismissed by a swipe.
     *
     * @param position the position of the item dismissed.
     * @see androidx.recyclerview.widget.RecyclerView.ViewHolder.getAdapterPosition
     */
    fun onItemDismiss(position: Int)
}
