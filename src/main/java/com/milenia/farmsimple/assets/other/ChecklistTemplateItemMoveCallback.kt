/*
 * Connects ItemTouchHelper drag events to an adapter through ItemTouchHelperContract. Each drag
 * step passes the from and to positions, and the start and end of a drag pass the dragged row, but
 * only when it is a ChecklistTemplateItemRecyclerViewAdapter.ViewHolder.
 */
package com.milenia.farmsimple.assets.other

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder for the ChecklistTemplateItemRecyclerViewAdapter rows. Drags start only from the row's handle (through
 * ItemTouchHelper.startDrag), so long-press dragging and swiping are off.
 */
class ChecklistTemplateItemMoveCallback(private val mAdapter: ItemTouchHelperContract) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = false

    /**
     * The drag mask allows only UP and DOWN. A swipe mask of 0 means no swipe directions.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
    }

    /**
     * ItemTouchHelper calls this for each row the dragged item crosses. Returning true means it
     * treats the move as done, so the adapter has to reorder its data and notify the move.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        mAdapter.onRowMoved(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    /**
     * The idle state at the end of a drag comes with a null holder and is filtered out here.
     * onRowClear handles the end instead.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is ChecklistTemplateItemRecyclerViewAdapter.ViewHolder) {
            mAdapter.onRowSelected(viewHolder)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    /**
     * This runs after the drag and its settle animation. super restores the view before the
     * adapter is told the row is released.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (viewHolder is ChecklistTemplateItemRecyclerViewAdapter.ViewHolder) {
            mAdapter.onRowClear(viewHolder)
        }
    }

    interface ItemTouchHelperContract {
        fun onRowMoved(fromPosition: Int, toPosition: Int)
        fun onRowSelected(myViewHolder: ChecklistTemplateItemRecyclerViewAdapter.ViewHolder?)
        fun onRowClear(myViewHolder: ChecklistTemplateItemRecyclerViewAdapter.ViewHolder?)
    }
}
