/*
 * Keeps an in-memory list of checklist templates and shows each one as a row with a tinted
 * checklist icon, the template's name and its default-for-type text. Callers change the list
 * through the add, update, remove and clear methods. None of these notify the RecyclerView, so the
 * caller has to refresh it after changing the list. Tapping a row passes that template to the
 * listener given at construction.
 */
package com.milenia.farmsimple.assets.other

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.ChecklistTemplate

class ChecklistTemplatesRecyclerViewAdapter(
    private val mListener: OtherAssetsActivity.OnChecklistTemplatesListInteractionListener?
) : RecyclerView.Adapter<ChecklistTemplatesRecyclerViewAdapter.ViewHolder>() {

    private var checklistTemplates: ArrayList<ChecklistTemplate> = ArrayList()

    fun templateCount(): Int {
        return checklistTemplates.size
    }

    fun addTemplate(checklistTemplate: ChecklistTemplate) {
        checklistTemplates.add(checklistTemplate)
    }

    /**
     * Templates are matched by id, and only the first match is replaced in place. An id not in the
     * list leaves the list unchanged.
     */
    fun updateTemplate(checklistTemplate: ChecklistTemplate) {
        var foundIndex = -1

        for (m in checklistTemplates.indices) {
            if (checklistTemplates[m].id == checklistTemplate.id) {
                foundIndex = m
                break
            }
        }

        if (foundIndex > -1) {
            checklistTemplates[foundIndex] = checklistTemplate
        }
    }

    /**
     * Uses the same id lookup as updateTemplate and removes only the first match. It does nothing
     * when no template has that id.
     */
    fun removeTemplate(checklistTemplate: ChecklistTemplate) {
        var foundIndex = -1

        for (m in checklistTemplates.indices) {
            if (checklistTemplates[m].id == checklistTemplate.id) {
                foundIndex = m
                break
            }
        }

        if (foundIndex > -1) {
            checklistTemplates.removeAt(foundIndex)
        }
    }

    /**
     * Only the upper bound is checked: with 3 templates, position 3 or more returns null.
     */
    fun getTemplate(position: Int): ChecklistTemplate? {
        return if (position < checklistTemplates.size) {
            checklistTemplates[position]
        } else {
            null
        }
    }

    fun clearTemplates() {
        checklistTemplates.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passes attachToRoot as false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline_checkbox, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The tint is set on every bind because row views are reused for other positions.
        ImageViewCompat.setImageTintList(
            holder.icon, ColorStateList.valueOf(
                ContextCompat.getColor(
                    holder.icon.context, R.color.equipment_inspection_colour
                )
            )
        )
        holder.icon.setImageResource(R.drawable.ic_checklist_template)

        val checklistTemplate = checklistTemplates[position]

        holder.name.text = checklistTemplate.name
        holder.details.text = checklistTemplate.defaultForTypeList()

        // The row layout has a checkbox that this list does not use, so it is hidden on every
        // bind.
        holder.checkBox.visibility = View.GONE

        // The click captures the template bound at this moment, so a tap reports the item shown in
        // the row.
        holder.mView.setOnClickListener {
            mListener!!.onChecklistTemplateListInteractionListener(checklistTemplate)
        }
    }

    override fun getItemCount(): Int {
        return checklistTemplates.size
    }

    /**
     * Looks up the row's child views once per holder, so binding does not repeat findViewById
     * calls.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_title)
        val details: TextView = mView.findViewById(R.id.item_subtitle)
        val checkBox: CheckBox = mView.findViewById(R.id.item_check_box)
    }

}
