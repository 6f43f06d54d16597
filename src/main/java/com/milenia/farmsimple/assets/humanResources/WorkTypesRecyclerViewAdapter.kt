/*
 * Keeps a local list of work types and shows each as a row with a tinted work-type icon, its name
 * and its code, with the row's checkbox hidden. The add, update, remove and clear methods change
 * the list, and update and remove match entries by id. A tap on a row passes that row's work type
 * to the listener.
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
import com.milenia.farmsimple.models.assets.WorkType

/**
 * [RecyclerView.Adapter] that can display a [WorkType].
 */
class WorkTypesRecyclerViewAdapter(
    private val mListener: HumanResourcesAssetsActivity.OnWorkTypesListInteractionListener?
) : RecyclerView.Adapter<WorkTypesRecyclerViewAdapter.ViewHolder>() {

    /**
     * Backing list for the rows. Nothing here notifies the RecyclerView, so changes appear only
     * after the caller notifies the adapter.
     */
    private var workTypes = ArrayList<WorkType>()

    fun workTypeCount(): Int {
        return workTypes.size
    }

    fun addWorkType(workType: WorkType) {
        workTypes.add(workType)
    }

    /**
     * Swaps in the given work type at the first entry with the same id. An id not in the list
     * leaves the list as it is.
     */
    fun updateWorkType(licence: WorkType) {

        // Find the index of the item with the same id
        val index = workTypes.indexOfFirst { it.id == licence.id }

        if (index > -1) {
            workTypes[index] = licence
        }
    }

    /**
     * Removes the first entry whose id matches, and ignores ids that are not in the list.
     */
    fun removeWorkType(licence: WorkType) {

        // Find the index of the item with the same id
        val index = workTypes.indexOfFirst { it.id == licence.id }

        if (index > -1) {
            workTypes.removeAt(index)
        }
    }

    /**
     * Returns null when the position is at or beyond the list size, e.g. position 5 in a five-item
     * list.
     */
    fun getWorkType(position: Int): WorkType? {
        return if (position < workTypes.size) {
            workTypes[position]
        } else {
            null
        }
    }

    fun clearWorkTypes() {
        workTypes.clear()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): WorkTypesRecyclerViewAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline_checkbox, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: WorkTypesRecyclerViewAdapter.ViewHolder,
        position: Int
    ) {
        // The tint and icon are applied on every bind, so recycled rows keep the work-type look.
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.work_type_colour)))
        holder.icon.setImageResource(R.drawable.ic_work_type)
        val workType = workTypes[position]
        holder.name.text = workType.name
        // The subtitle shows the work type's code instead of an item count.
        holder.details.text = workType.code
        holder.checkBox.visibility = View.GONE

        with(holder.mView) {
            // Set again on every bind, so a recycled row reports the work type now at its position
            // rather than an earlier one.
            setOnClickListener {
                mListener!!.onWorkTypesListInteractionListener(workType)
            }
        }
    }

    override fun getItemCount(): Int = workTypes.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_title)
        val details: TextView = mView.findViewById(R.id.item_subtitle)
        val checkBox: CheckBox = mView.findViewById(R.id.item_check_box)

    }

}
