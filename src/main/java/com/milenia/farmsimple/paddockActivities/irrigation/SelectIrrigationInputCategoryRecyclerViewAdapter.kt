/*
 * Shows PlantingType entries as single-choice radio rows for picking an irrigation input, and
 * category decides what a pick reports. The caller fills the list with clearItems, addItem and
 * sortItems. None of these notifies the RecyclerView, so the caller must do that. selectedId marks
 * the checked row. A tap reports the choice to the listener, stores the new id and redraws every
 * row.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.IrrigationInputCategory
import com.milenia.farmsimple.models.activities.PlantingType

/**
 * [RecyclerView.Adapter] that can display a [PlantingType].
 */
class SelectIrrigationInputCategoryRecyclerViewAdapter(
    listener: SelectIrrigationInputFragment.OnFragmentInteractionListener
) : RecyclerView.Adapter<SelectIrrigationInputCategoryRecyclerViewAdapter.ViewHolder>() {

    private var items: ArrayList<PlantingType> = ArrayList()
    private var listener: SelectIrrigationInputFragment.OnFragmentInteractionListener = listener
    /**
     * The empty default means no row is checked, as long as no item has an empty id.
     */
    var selectedId: String = ""
    var category: IrrigationInputCategory = IrrigationInputCategory.Chemical

    fun addItem(item: PlantingType) {
        items.add(item)
    }

    fun clearItems() {
        items.clear()
    }

    /**
     * Orders the items by name; a list of zero or one item is left as it is.
     */
    fun sortItems() {
        if (items.size > 1) {
            items.sortBy { it.name }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_job_category, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: PlantingType = items[position]

        // Category Image
        ImageViewCompat.setImageTintList(holder.image, ColorStateList.valueOf(ContextCompat.getColor(holder.image.context, item.type.colour())))
        holder.image.setImageResource(item.type.image())

        // Subject Name
        holder.name.text = item.name

        // Subject Details
        if (item.details.isEmpty()) {
            // GONE rather than blank text, so an empty details line takes up no space in the row.
            holder.details.visibility = View.GONE
        } else {
            holder.details.visibility = View.VISIBLE
            holder.details.text = item.details
        }

        // Category radio button
        holder.radioButton.isChecked = (item.id == selectedId)
        holder.radioButton.setOnClickListener {
            // Only Chemical and Fertiliser pass on the item's id and name; any other category
            // reports None with empty strings.
            when (category) {
                IrrigationInputCategory.Chemical -> listener.onFragmentInteraction(IrrigationInputCategory.Chemical, item.id, item.name)
                IrrigationInputCategory.Fertiliser -> listener.onFragmentInteraction(IrrigationInputCategory.Fertiliser, item.id, item.name)
                else -> listener.onFragmentInteraction(IrrigationInputCategory.None, "", "")
            }
            // This is set after the listener runs. Radio buttons in separate rows are not grouped,
            // so every row is rebound to uncheck the previous one.
            selectedId = item.id
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var image: ImageView = mView.findViewById(R.id.job_category_image)
        val name: TextView = mView.findViewById(R.id.job_category_name)
        val details: TextView = mView.findViewById(R.id.job_category_details)
        /**
         * itemView is the same view as mView here.
         */
        val radioButton: RadioButton = itemView.findViewById(R.id.job_category_radio_button)
    }
}
