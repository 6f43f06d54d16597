/*
 * Backs a RecyclerView that shows an induction's checklist, one row per InductionItem. Each row
 * uses a single layout holding five sub-layouts, and each bind shows only the one that matches the
 * item's type. The caller fills the list with addItem, setItem, setItems or removeItem, orders it
 * with sortItems and switches editing with setCanEdit; none of these notify the RecyclerView, so
 * refreshing is left to the caller. When editing is on, text edits, date taps and checkbox taps
 * reach the listener as row positions, and surrenderFocus clears the tracked EditText so its
 * focus-loss callback reports any pending text.
 */
package com.milenia.farmsimple.personnel.inductions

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
import com.milenia.farmsimple.models.assets.InductionItem
import com.milenia.farmsimple.models.assets.InductionItemType

/**
 * mListener is typed Any?, and callbacks fire only when it implements
 * InductionDetailFragment.OnItemListInteractionListener, so null or any other object shows rows
 * without reporting changes.
 */
class InductionItemRecyclerViewAdapter(
    private val mListener: Any?
) : RecyclerView.Adapter<InductionItemRecyclerViewAdapter.ViewHolder>() {

    /**
     * setItems replaces this with the caller's list itself rather than a copy, so sorting here
     * reorders that list too.
     */
    private var items = ArrayList<InductionItem>()
    /**
     * Read at bind time, so setCanEdit only affects rows bound after the call.
     */
    private var canEdit = false
    /**
     * Set and cleared by the focus listener in onBindViewHolder so that surrenderFocus can find
     * the active field.
     */
    private var focusedEditText: EditText? = null

    /**
     * Appends without sorting or checking for a duplicate id; call sortItems to place it by index.
     */
    fun addItem(checklistItem:InductionItem) {
        items.add(checklistItem)
    }

    /**
     * Replaces the first item with the same id in place; an unknown id is ignored rather than
     * added.
     */
    fun setItem(checklistItem: InductionItem) {
        val position = items.indexOfFirst { it.id == checklistItem.id }
        if (position > -1) {
            items[position] = checklistItem
        }
    }

    fun setItems(checklistItems: ArrayList<InductionItem> ) {
        items = checklistItems
        sortItems()
    }

    /**
     * An item whose id is empty is matched by index instead, e.g. removing such an item with index
     * 3 drops the first entry whose index is 3; only the first match is removed, and nothing
     * happens when none is found.
     */
    fun removeItem(checklistItem: InductionItem) {
        if (checklistItem.id.isNotEmpty()) {
            val position = items.indexOfFirst { it.id == checklistItem.id }
            if (position > -1) {
                items.removeAt(position)
            }
        }
        else {
            val position = items.indexOfFirst { it.index == checklistItem.index }
            if (position > -1) {
                items.removeAt(position)
            }
        }
    }

    fun clearItems() {
        items.clear()
    }

    /**
     * Orders by ascending index; Kotlin's sortBy is stable, so items with equal index keep their
     * relative order.
     */
    fun sortItems() {
        if (items.size > 1) items.sortBy { it.index }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_induction_entry, parent, false)

        return ViewHolder(view)
    }

    /**
     * Each branch hides the other four sub-layouts before showing its own, because a recycled
     * holder may still show the layout of a different item type.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val listItem = items[position]
        holder.mItem = listItem

        when (listItem.type()) {

            InductionItemType.TextHeading -> {

                holder.checkboxLayout.visibility = View.GONE
                holder.editTextLayout.visibility = View.GONE
                holder.textViewLayout.visibility = View.GONE
                holder.dateLayout.visibility = View.GONE

                holder.headerLayout.visibility = View.VISIBLE
                holder.headerItem.text = listItem.description

            }

            InductionItemType.NumberEntry,
            InductionItemType.TextEntry -> {

                holder.checkboxLayout.visibility = View.GONE
                holder.textViewLayout.visibility = View.GONE
                holder.headerLayout.visibility = View.GONE
                holder.dateLayout.visibility = View.GONE

                holder.editTextLayout.visibility = View.VISIBLE
                holder.editTextTitle.text = listItem.description
                holder.editTextItem.setText(listItem.getValueString())

                if (canEdit) {

                    holder.editTextItem.setTextColor(Color.BLACK)
                    holder.editTextItem.isEnabled = true

                    // Text view input type
                    if (listItem.type() == InductionItemType.NumberEntry) {
                        // Allows digits and a decimal point; without the signed flag there is no
                        // minus sign to type.
                        holder.editTextItem.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    }
                    else {
                        holder.editTextItem.inputType = InputType.TYPE_CLASS_TEXT
                    }

                    // Gaining focus records this field for surrenderFocus; losing it forgets the
                    // field and reports the row position with the current text, which is how typed
                    // values reach the listener.
                    holder.editTextItem.onFocusChangeListener =
                        View.OnFocusChangeListener { v, hasFocus ->
                            val editText = v as EditText
                            if (!hasFocus) {
                                focusedEditText = null
                                if (mListener is InductionDetailFragment.OnItemListInteractionListener) {
                                    mListener.onEditTextLostFocus(position, editText.text.toString())
                                }
                            }
                            else {
                                focusedEditText = editText
                            }
                        }
                }
                else {
                    // Read-only rows are greyed and disabled so they take no input.
                    holder.editTextItem.setTextColor(Color.DKGRAY)
                    holder.editTextItem.isEnabled = false
                }
            }

            InductionItemType.DateEntry -> {

                holder.checkboxLayout.visibility = View.GONE
                holder.editTextLayout.visibility = View.GONE
                holder.textViewLayout.visibility = View.GONE
                holder.headerLayout.visibility = View.GONE

                holder.dateLayout.visibility = View.VISIBLE
                holder.dateTitle.text = listItem.description
                holder.dateItem.text= listItem.getValueDateString()

                if (canEdit) {

                    holder.dateItem.isEnabled = true
                    holder.dateItem.setTextColor(Color.BLUE)

                    // The row only reports the tap by position; picking and storing the date is
                    // left to the listener.
                    if (mListener is InductionDetailFragment.OnItemListInteractionListener) {
                        holder.dateItem.setOnClickListener {
                            mListener.onDateEntryInteractionListener(position)
                        }
                    }
                }
                else {

                    holder.dateItem.isEnabled = false
                    holder.dateItem.setTextColor(Color.DKGRAY)
                }
            }

            InductionItemType.TextView -> {

                // Hide all the others
                holder.checkboxLayout.visibility = View.GONE
                holder.editTextLayout.visibility = View.GONE
                holder.headerLayout.visibility = View.GONE
                holder.dateLayout.visibility = View.GONE

                holder.textViewLayout.visibility = View.VISIBLE
                holder.textViewItem.text = listItem.description
            }

            InductionItemType.Checkbox -> {

                // Hide all the others
                holder.editTextLayout.visibility = View.GONE
                holder.textViewLayout.visibility = View.GONE
                holder.headerLayout.visibility = View.GONE
                holder.dateLayout.visibility = View.GONE

                holder.checkboxLayout.visibility = View.VISIBLE
                holder.checkboxTitle.text = listItem.description
                // A tap toggles the box on screen and reports the position, but the item's stored
                // value is not changed here.
                holder.checkboxItem.isChecked = listItem.getValueBoolean()

                if (canEdit) {

                    holder.checkboxItem.isEnabled = true

                    if (mListener is InductionDetailFragment.OnItemListInteractionListener) {
                        holder.checkboxItem.setOnClickListener {
                            mListener.onCheckBoxInteractionListener(position)
                        }
                    }
                }
                else {

                    holder.checkboxItem.isEnabled = false
                }
            }
        }

    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    /**
     * Clearing focus runs the focus listener's loss branch, which nulls focusedEditText and
     * reports the text; nothing happens when no field is tracked or it has already lost focus.
     */
    fun surrenderFocus() {
        val editText = focusedEditText
        if (editText != null) {
            if (editText.hasFocus()) {
                editText.clearFocus()
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Looks up every sub-layout's views once per inflated row; onBindViewHolder picks which group
     * is visible and stores the bound item in mItem.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        var mItem: InductionItem? = null

        // Checkbox layout
        val checkboxLayout: LinearLayout = mView.findViewById(R.id.layout_checkbox)
        val checkboxTitle: TextView = mView.findViewById(R.id.item_checkbox_title)
        val checkboxItem: CheckBox = mView.findViewById(R.id.item_checkbox)

        // Edit text layout
        val editTextLayout: LinearLayout = mView.findViewById(R.id.layout_edit_text)
        val editTextTitle: TextView = mView.findViewById(R.id.item_title)
        val editTextItem: EditText = mView.findViewById(R.id.item_edit_text)

        // Text view layout
        val textViewLayout: LinearLayout = mView.findViewById(R.id.layout_text_view)
        val textViewItem: TextView = mView.findViewById(R.id.item_text_view)

        // Header layout
        val headerLayout: LinearLayout = mView.findViewById(R.id.layout_header_view)
        val headerItem: TextView = mView.findViewById(R.id.item_header_view)

        // Date layout
        val dateLayout: LinearLayout = mView.findViewById(R.id.layout_date_entry)
        val dateTitle: TextView = mView.findViewById(R.id.item_date_title)
        val dateItem: TextView = mView.findViewById(R.id.item_date_text_view)
    }
}
