/*
 * Shows the checklist entries of an equipment inspection, either as a checkbox or as a text or
 * number field chosen by each item's type. Callers change the list with the add, set, remove,
 * clear and sort methods, none of which notify the RecyclerView, so the caller must trigger a
 * redraw. Edits are reported only when the editing flag is on and the listener implements
 * EquipmentInspectionDetailFragment.OnItemListInteractionListener: checkbox taps and field text on
 * focus loss both come back by adapter position. The adapter tracks the focused field so
 * surrenderFocus can force the last pending edit to be reported.
 */
package com.milenia.farmsimple.jobs.equipmentInspections

import android.graphics.Color
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.ChecklistItem
import com.milenia.farmsimple.models.assets.ChecklistItemType

class ChecklistItemRecyclerViewAdapter(private val mListener: Any?): RecyclerView.Adapter<ChecklistItemRecyclerViewAdapter.ViewHolder>() {

    /**
     * Set when a field gains focus and cleared when it loses it, so it holds the one field that is
     * being edited, if any.
     */
    private var focusedEditText: EditText? = null

    /**
     * Read only while binding, so a change takes effect on rows only after they are bound again.
     */
    private var canEdit = false

    private var items = ArrayList<ChecklistItem>()

    fun addItem(checklistItem: ChecklistItem) {
        this.items.add(checklistItem)
    }

    /**
     * Replaces the first item with the same id in place; an unknown id is ignored and the order is
     * not re-sorted.
     */
    fun setItem(checklistItem: ChecklistItem) {
        val index = this.items.indexOfFirst { it.id == checklistItem.id }
        if (index > -1) {
            this.items[index] = checklistItem
        }
    }

    /**
     * Keeps the passed list itself and sorts it in place, so the caller's list is reordered and
     * later changes to it show up here.
     */
    fun setItems(checklistItems: ArrayList<ChecklistItem>) {
        this.items = checklistItems
        sortItems()
    }

    /**
     * Items with an empty id have no id to match on, so they are found by their index field
     * instead; only the first match is removed.
     */
    fun removeItem(checklistItem: ChecklistItem) {
        if (checklistItem.id.isNotEmpty()) {
            val index = this.items.indexOfFirst { it.id == checklistItem.id }
            if (index > -1) {
                this.items.removeAt(index)
            }
        }
        else {
            // Items without an id are matched by their position index
            val index = this.items.indexOfFirst { it.index == checklistItem.index }
            if (index > -1) {
                this.items.removeAt(index)
            }
        }
    }

    fun clearItems() {
        this.items.clear()
    }

    fun sortItems() {
        // Lists of zero or one item are already in order, so sorting is skipped.
        if (this.items.size > 1) {
            this.items.sortBy { it.index }
        }
    }

    fun setCanEdit(enabled: Boolean) {
        canEdit = enabled
    }

    /**
     * Clearing focus fires the field's focus listener, which sends the typed text to
     * onEditTextLostFocus, so call this before reading or saving the items.
     */
    fun surrenderFocus() {
        focusedEditText?.let {
            if (it.hasFocus()) {
                it.clearFocus()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_checklist_entry, parent, false)
        return ViewHolder(view)
    }

    /**
     * Both layouts are set visible or gone on each bind because recycled holders may still show
     * the other item type.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = this.items[position]
        holder.mItem = item
        if (item.type() == ChecklistItemType.Checkbox) {
            holder.checkboxLayout.visibility = View.VISIBLE
            holder.editTextLayout.visibility = View.GONE
            holder.checkboxTitle.text = item.description
            holder.checkboxItem.isChecked = item.getValueBoolean()

            if (canEdit) {
                holder.checkboxItem.isEnabled = true
                // mListener is typed Any?, so callbacks are only attached when it implements the
                // inspection listener interface.
                if (mListener is EquipmentInspectionDetailFragment.OnItemListInteractionListener) {
                    holder.checkboxItem.setOnClickListener {
                        mListener.onCheckBoxInteractionListener(position)
                    }
                }
            }
            else {
                holder.checkboxItem.isEnabled = false
            }
        }
        else {
            holder.checkboxLayout.visibility = View.GONE
            holder.editTextLayout.visibility = View.VISIBLE
            holder.editTextTitle.text = item.description
            holder.editTextItem.setText(item.getValueString())
            if (canEdit) {
                holder.editTextItem.setTextColor(Color.BLACK)
                holder.editTextItem.isEnabled = true
                if (item.type() == ChecklistItemType.NumberEntry) {
                    // A NumberEntry item opens a numeric keyboard that allows a decimal point, for
                    // example 12.5; other editable items get plain text input.
                    holder.editTextItem.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                }
                else {
                    holder.editTextItem.inputType = InputType.TYPE_CLASS_TEXT
                }
                // The lambda captures the position at bind time and reports it with the text when
                // the field loses focus.
                holder.editTextItem.setOnFocusChangeListener { view, hasFocus ->
                    val editText = view as EditText
                    if (!hasFocus) {
                        focusedEditText = null
                        if (mListener is EquipmentInspectionDetailFragment.OnItemListInteractionListener) {
                            mListener.onEditTextLostFocus(position, editText.text.toString())
                        }
                    }
                    else {
                        focusedEditText = editText
                    }
                }
            }
            else {
                holder.editTextItem.setTextColor(Color.DKGRAY)
                holder.editTextItem.isEnabled = false
            }
        }
    }

    override fun getItemCount(): Int = this.items.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var mItem: ChecklistItem? = null

        val checkboxLayout = mView.findViewById<View>(R.id.layout_checkbox) as LinearLayout
        val checkboxTitle = mView.findViewById<View>(R.id.item_checkbox_title) as TextView
        val checkboxItem = mView.findViewById<View>(R.id.item_checkbox) as CheckBox

        val editTextLayout = mView.findViewById<View>(R.id.layout_edit_text) as LinearLayout
        val editTextTitle = mView.findViewById<View>(R.id.item_title) as TextView
        val editTextItem = mView.findViewById<View>(R.id.item_edit_text) as EditText
    }
}
