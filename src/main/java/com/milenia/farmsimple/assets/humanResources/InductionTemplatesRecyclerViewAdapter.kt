/*
 * Holds a local list of induction templates and shows each as a row with a tinted template icon,
 * the template name and an item count, with the row's checkbox hidden. Callers change the list
 * through the add, update, remove and clear methods, and update and remove find their target by
 * id. Tapping a row hands that row's template to the listener.
 */
package com.milenia.farmsimple.assets.humanResources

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
import com.milenia.farmsimple.models.assets.InductionTemplate

/**
 * [RecyclerView.Adapter] that can display an [InductionTemplate].
 */
class InductionTemplatesRecyclerViewAdapter(
    private val mListener: HumanResourcesAssetsActivity.OnInductionTemplatesListInteractionListener?
) : RecyclerView.Adapter<InductionTemplatesRecyclerViewAdapter.ViewHolder>() {

    /**
     * Backing list for every row. No method here calls a notify method, so the RecyclerView shows
     * changes only after the caller notifies the adapter.
     */
    private var inductionTemplates = ArrayList<InductionTemplate>()

    fun templateCount(): Int {
        return inductionTemplates.size
    }

    fun addTemplate(checklistTemplate: InductionTemplate) {
        inductionTemplates.add(checklistTemplate)
    }

    /**
     * Replaces the first template whose id matches the given one. If none matches, the list is
     * left unchanged.
     */
    fun updateTemplate(inductionTemplate: InductionTemplate) {

        // Find the index of the item with the same id
        val index = inductionTemplates.indexOfFirst { it.id == inductionTemplate.id }

        if (index > -1) {
            inductionTemplates[index] = inductionTemplate
        }
    }

    /**
     * Removes only the first template with a matching id, and does nothing when there is none.
     */
    fun removeTemplate(inductionTemplate: InductionTemplate) {

        // Find the index of the item with the same id
        val index = inductionTemplates.indexOfFirst { it.id == inductionTemplate.id }

        if (index > -1) {
            inductionTemplates.removeAt(index)
        }
    }

    /**
     * Returns null for any position at or past the end, e.g. position 3 when there are three
     * templates.
     */
    fun getTemplate(position: Int): InductionTemplate? {
        return if (position < inductionTemplates.size) {
            inductionTemplates[position]
        } else {
            null
        }
    }

    fun clearTemplates() {
        inductionTemplates.clear()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): InductionTemplatesRecyclerViewAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline_checkbox, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: InductionTemplatesRecyclerViewAdapter.ViewHolder,
        position: Int
    ) {
        // The tint and icon are set on every bind, so a recycled row always shows the template
        // look.
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.induction_colour)))
        holder.icon.setImageResource(R.drawable.ic_induction_template)
        val inductionTemplate = inductionTemplates[position]
        holder.name.text = inductionTemplate.name
        // Shows how many items the template has, e.g. "Items: 4" for a template with four items.
        holder.details.text = "Items: ${inductionTemplate.items.size}"
        holder.checkBox.visibility = View.GONE

        with(holder.mView) {
            // The listener is set again on each bind, so a recycled row reports the template now
            // bound to it rather than an earlier one.
            setOnClickListener {
                mListener!!.onInductionTemplateListInteractionListener(inductionTemplate)
            }
        }
    }

    override fun getItemCount(): Int = inductionTemplates.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_title)
        val details: TextView = mView.findViewById(R.id.item_subtitle)
        val checkBox: CheckBox = mView.findViewById(R.id.item_check_box)
    }

}
