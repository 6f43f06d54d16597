/*
 * Lists cultivar traits as rows with a title and a text field, and lets the user edit each value
 * in place. setAvailableTraits stores copies of the given traits. Each bound row writes typed text
 * back into its copy, and getAvailableTraits returns that same edited list. canEdit is read at
 * bind time, so setCanEdit only affects rows bound after the call.
 */
package com.milenia.farmsimple.inventory.grain

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.CultivarTrait
import com.milenia.farmsimple.utils.GeneralHelper

internal class EditTraitsRecyclerViewAdapter : RecyclerView.Adapter<EditTraitsRecyclerViewAdapter.ViewHolder>() {

    private var availableTraits = ArrayList<CultivarTrait>()
    private var canEdit: Boolean = false

    fun clearAvailableTraits() {
        availableTraits.clear()
    }

    fun setAvailableTraits(traits: ArrayList<CultivarTrait>) {
        availableTraits.clear()
        // Copies each trait so that edits typed into rows change these copies, not the objects in
        // traits.
        availableTraits = ArrayList(traits.map {
            it.copy()
        })
    }

    /**
     * Returns the live list, not a copy, so it holds every value typed so far.
     */
    fun getAvailableTraits(): ArrayList<CultivarTrait> {
        return availableTraits
    }

    fun setCanEdit(enabled: Boolean) {
        canEdit = enabled
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_title_edit_text, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        val trait = availableTraits[position]
        // A recycled holder may still carry the watcher of its previous row. Detaching it first
        // stops the text set below from being written into that other trait.
        holder.textWatcher?.let { holder.traitEdit.removeTextChangedListener(it) }
        holder.textWatcher = null
        holder.title.text = trait.type.description()
        holder.traitEdit.inputType = trait.type.inputTypeInt()
        if (trait.type.valueIsString()) {
            if ((trait.value as String).isEmpty()) {
                holder.traitEdit.text = ""
            } else {
                holder.traitEdit.text = trait.value as String
            }
        } else {
            // Numeric traits store 0.0 for blank input, so 0.0 is shown as an empty field rather
            // than as a number.
            if (trait.value == 0.0) {
                holder.traitEdit.text = ""
            } else {
                holder.traitEdit.text =
                    GeneralHelper.doubleToString(trait.value as Double)
            }
        }
        if (canEdit) {
            holder.traitEdit.setTextColor(Color.BLACK)
            holder.traitEdit.isEnabled = true
            val watcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int, count: Int, after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int, before: Int, count: Int
                ) {
                    if (trait.type.valueIsString()) {
                        trait.value = s.toString()
                    } else {
                        if (s.toString().isEmpty()) {
                            trait.value = 0.0
                        } else {
                            trait.value = try {
                                s.toString().toDouble()
                            } catch (e: Throwable) {
                                0.0
                            }
                        }
                    }
                }
            }
            // Kept on the holder so that the next bind of this holder can remove the watcher.
            holder.textWatcher = watcher
            holder.traitEdit.addTextChangedListener(watcher)
        } else {
            // Read-only rows are greyed out, disabled and given no watcher, so their values cannot
            // change.
            holder.traitEdit.setTextColor(Color.DKGRAY)
            holder.traitEdit.isEnabled = false
        }
    }

    override fun getItemCount(): Int {
        return availableTraits.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val title: TextView = mView.findViewById(R.id.item_title)
        val traitEdit: TextView = mView.findViewById<View>(R.id.item_trait_edit_text) as EditText
        var textWatcher: TextWatcher? = null
    }
}
