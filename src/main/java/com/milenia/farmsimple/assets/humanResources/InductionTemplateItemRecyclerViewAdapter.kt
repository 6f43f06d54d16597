/*
 * Holds the ordered list of induction items shown in a RecyclerView and lets rows be reordered by
 * drag when canEdit is true. Callers change the list through addItem, setItem, removeItem,
 * clearItems and sortItems; none of these notify the adapter, so the caller must do so afterwards.
 * The adapter also serves as the contract for InductionTemplateItemMoveCallback. A touch on the
 * drag handle asks the StartDragListener to start a drag, onRowMoved shifts the row and renumbers
 * every item's index to its position, and onRowClear hands the whole list back through
 * dragComplete.
 */
package com.milenia.farmsimple.assets.humanResources

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.InductionItem
import java.util.Collections

class InductionTemplateItemRecyclerViewAdapter(private val mListener: InductionTemplateDetailActivity.OnItemsListInteractionListener?) : RecyclerView.Adapter<InductionTemplateItemRecyclerViewAdapter.ViewHolder>(), InductionTemplateItemMoveCallback.ItemTouchHelperContract {
    /**
     * Read only while binding, so a change shows only on rows bound afterwards.
     */
    var canEdit = false
    private var items: ArrayList<InductionItem> = arrayListOf()
    private var startDragListener: StartDragListener? = null
    fun addItem(inductionItem: InductionItem) {
        items.add(inductionItem)
    }

    /**
     * Replaces the first entry with the same id; an item with no match is ignored.
     */
    fun setItem(inductionItem: InductionItem) {
        var index = -1
        for (i in items.indices) {
            if (items[i].id == inductionItem.id) {
                index = i
                break
            }
        }
        if (index > -1) items[index] = inductionItem
    }

    /**
     * Matches by id when the item has one and by index otherwise; only the first match is removed,
     * and a miss changes nothing.
     */
    fun removeItem(inductionItem: InductionItem) {
        if (inductionItem.id.isNotEmpty()) {
            var index = -1
            for (i in items.indices) {
                if (items[i].id == inductionItem.id) {
                    index = i
                    break
                }
            }
            if (index > -1) items.removeAt(index)
        } else {
            var index = -1
            for (i in items.indices) {
                if (items[i].index == inductionItem.index) {
                    index = i
                    break
                }
            }
            if (index > -1) items.removeAt(index)
        }
    }

    fun clearItems() {
        items.clear()
    }

    fun sortItems() {
        // sortBy is stable, so items with equal index keep their relative order.
        if (items.isNotEmpty() && items.size > 1) items.sortBy { it.index }
    }

    fun setDragListener(sdListener: StartDragListener) {
        startDragListener = sdListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_icon_oneline_dragable, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The tint is set on every bind because holders are reused across rows.
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.colourFsBlack)))
        holder.icon.setImageResource(item.type().icon())
        // An empty description shows the no_description string instead.
        if (item.description.isNotEmpty()) holder.description.text = item.description else holder.description.text = holder.description.context.getString(R.string.no_description)
        holder.mItem = item
        if (canEdit) {
            // When canEdit is true, a row click needs a non-null mListener.
            holder.mView.setOnClickListener { mListener!!.onListInteractionListener(item) }
            holder.dragIcon.visibility = View.VISIBLE
            // The drag starts on ACTION_DOWN; returning false leaves the touch unconsumed.
            holder.dragIcon.setOnTouchListener { view: View, event: MotionEvent ->
                view.performClick()
                if (event.action == MotionEvent.ACTION_DOWN && startDragListener != null) {
                    startDragListener!!.requestDrag(holder)
                }
                false
            }
        } else {
            // Listeners are cleared because a reused holder may still carry them from an editable
            // bind.
            holder.mView.setOnClickListener(null)
            holder.dragIcon.setOnTouchListener(null)
            holder.dragIcon.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    //region Drag to reorder interface
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        // Adjacent swaps move one item while the others slide one step. For example, [A,B,C,D]
        // from 1 to 3 swaps (1,2) then (2,3), giving [A,C,D,B].
        if (fromPosition < toPosition) {
            var i = fromPosition
            while (i < toPosition) {
                Collections.swap(items, i, i + 1)
                i++
            }
        } else {
            var i = fromPosition
            while (i > toPosition) {
                Collections.swap(items, i, i - 1)
                i--
            }
        }
        // Keeps index equal to position, so the example above becomes A=0, C=1, D=2, B=3.
        for (i in items.indices) items[i].index = i
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onRowSelected(myViewHolder: ViewHolder?) {
        // Highlights the row while it is dragged; onRowClear resets it to white.
        myViewHolder?.mView?.setBackgroundColor(Color.LTGRAY)
    }

    override fun onRowClear(myViewHolder: ViewHolder?) {
        myViewHolder?.mView?.setBackgroundColor(Color.WHITE)
        if (startDragListener != null) {
            // Hands over the full renumbered list once the drop finishes, after all of its
            // onRowMoved calls.
            startDragListener!!.dragComplete(items)
        }
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var mItem: InductionItem? = null
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val description: TextView = mView.findViewById<View>(R.id.item_name_text_view) as TextView
        val dragIcon: ImageView = mView.findViewById(R.id.drag_icon)
    }
}
