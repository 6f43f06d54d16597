/*
 * Backs a RecyclerView of checklist template items, with each row showing the item's type icon and
 * description. When editing is enabled, each row also shows a drag handle and reports clicks to
 * the listener. Callers change the list through addItem, setItem, removeItem, clearItems and
 * sortItems, none of which notifies the RecyclerView, so the caller must refresh it. Touching a
 * handle calls StartDragListener.requestDrag. Through the ItemTouchHelperContract methods,
 * onRowMoved reorders and renumbers the list, and onRowClear hands the result to dragComplete.
 */
package com.milenia.farmsimple.assets.other

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.ChecklistItem

import java.util.Collections

class ChecklistTemplateItemRecyclerViewAdapter(private val mListener: ChecklistTemplateDetailActivity.OnItemsListInteractionListener?) :
    RecyclerView.Adapter<ChecklistTemplateItemRecyclerViewAdapter.ViewHolder>(), ChecklistTemplateItemMoveCallback.ItemTouchHelperContract {

    private var items: ArrayList<ChecklistItem>
    private var canEdit: Boolean = false
    private var startDragListener: StartDragListener? = null

    init {
        items = ArrayList()
    }

    /**
     * Read only at bind time, so rows already on screen keep their old mode until they are
     * rebound.
     */
    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    fun addItem(checklistItem: ChecklistItem) {
        items.add(checklistItem)
    }

    /**
     * Items are matched by id; if no item matches, nothing happens.
     */
    fun setItem(checklistItem: ChecklistItem) {
        var idx = -1
        for ((i, chklstItem) in items.withIndex()) {
            if (chklstItem.id == checklistItem.id) {
                idx = i
                break
            }
        }
        if (idx > -1) {
            items[idx] = checklistItem
        }
    }

    /**
     * Only the first match is removed, and an unmatched item leaves the list unchanged.
     */
    fun removeItem(checklistItem: ChecklistItem) {
        if (checklistItem.id.isNotEmpty()) {
            var idx = -1
            for ((i, chklstItem) in items.withIndex()) {
                if (chklstItem.id == checklistItem.id) {
                    idx = i
                    break
                }
            }
            if (idx > -1) {
                items.removeAt(idx)
            }
        } else {
            // Items without an id are matched by their position index
            var idx = -1
            for ((i, chklstItem) in items.withIndex()) {
                if (chklstItem.index == checklistItem.index) {
                    idx = i
                    break
                }
            }
            if (idx > -1) {
                items.removeAt(idx)
            }
        }
    }

    fun clearItems() {
        items.clear()
    }

    fun sortItems() {
        // sortBy is stable, so items with equal index keep their insertion order.
        items.sortBy { it.index }
    }

    fun setDragListener(sdListener: StartDragListener) {
        startDragListener = sdListener
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_icon_oneline_dragable, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(@NonNull holder: ViewHolder, position: Int) {
        val holderItem = items[position]

        // The tint is reset on every bind because recycled holders may carry a previous state.
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.colourFsBlack)))

        holder.icon.setImageResource(holderItem.type().icon())
        if (holderItem.description.isNotEmpty())
            holder.description.text = holderItem.description
        else
            holder.description.text = holder.description.context.getString(R.string.no_description)

        holder.mItem = holderItem
        if (canEdit) {
            // Throws if the adapter was built with a null listener while editing is enabled.
            holder.mView.setOnClickListener { mListener!!.onListInteractionListener(holderItem) }
            holder.dragIcon.visibility = View.VISIBLE
            // Returning false leaves the touch unconsumed; a drag starts only on ACTION_DOWN, when
            // a drag listener is set.
            holder.dragIcon.setOnTouchListener { _, event ->
                holder.dragIcon.performClick()
                if (event.action == MotionEvent.ACTION_DOWN) {
                    if (startDragListener != null) {
                        startDragListener!!.requestDrag(holder)
                    }
                }
                false
            }
        } else {
            // Listeners are cleared explicitly because this holder may be recycled from a row
            // bound in edit mode.
            holder.mView.setOnClickListener(null)
            holder.dragIcon.setOnTouchListener(null)
            holder.dragIcon.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        // Adjacent swaps shift the item one step at a time; for example, moving 1 to 3 swaps (1,2)
        // and then (2,3), turning [A,B,C,D] into [A,C,D,B].
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(items, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(items, i, i - 1)
            }
        }
        // Every item's index is rewritten to its position, keeping indexes 0..n-1 in list order
        // after each move.
        for (i in 0 until items.size) {
            items[i].index = i
        }
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onRowSelected(myViewHolder: ViewHolder?) {

        myViewHolder?.mView?.setBackgroundColor(Color.LTGRAY)

    }

    override fun onRowClear(myViewHolder: ViewHolder?) {

        myViewHolder?.mView?.setBackgroundColor(Color.WHITE)
        if (startDragListener != null) {
            // The adapter's own list is passed, not a copy.
            startDragListener!!.dragComplete(items)
        }
    }

    /**
     * Inner class, so each holder keeps a reference to its adapter.
     */
    inner class ViewHolder internal constructor(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView
        val description: TextView
        val dragIcon: ImageView
        var mItem: ChecklistItem? = null

        init {
            icon = mView.findViewById(R.id.item_icon)
            description = mView.findViewById<View>(R.id.item_name_text_view) as TextView
            dragIcon = mView.findViewById(R.id.drag_icon)
        }
    }
}
