/*
 * Lists planting types as radio rows and reports the one the user taps to a listener. Items are
 * filled through addItem, clearItems and sortItems; none of these notify the RecyclerView, so
 * changes appear only after a notify call or the next bind. Which row is checked is worked out on
 * each bind from selectedId and, for cultivars, varietyId. A tap reports the choice according to
 * category, stores it in those fields and redraws every row, so the previous choice is unchecked.
 */
package com.milenia.farmsimple.paddockActivities.planting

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
import com.milenia.farmsimple.models.activities.InputCategory
import com.milenia.farmsimple.models.activities.PlantingType

import java.util.ArrayList

class SelectInputCategoryRecyclerViewAdapter(private var listener : SelectPlantingInputFragment.OnFragmentInteractionListener) : RecyclerView
    .Adapter<SelectInputCategoryRecyclerViewAdapter.ViewHolder>() {
    private var items: ArrayList<PlantingType> = ArrayList()
    // Empty at the start, so no row is checked unless an item's id is also empty.
    var selectedId = ""
    var varietyId = ""
    // Decides what a tap reports; row checking instead uses each item's own type.
    var category = InputCategory.Cultivar

    fun addItem(item: PlantingType) {
        items.add(item)
    }

    fun clearItems(){
        items.clear()
    }

    fun sortItems(){
        if (items.size > 1){
            items.sortBy { it.name }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_job_category, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        ImageViewCompat.setImageTintList(holder.image, ColorStateList.valueOf(ContextCompat.getColor(holder.image.context, item.type.colour())))

        holder.image.setImageResource(item.type.image())
        holder.name.text = item.name

        // Visibility is set both ways because holders are recycled.
        if (item.details.isEmpty()) {
            holder.details.visibility = View.GONE
        }
        else {
            holder.details.visibility = View.VISIBLE
            holder.details.text = item.details
        }


        // A cultivar row is checked only when both ids match, so rows that share an id but have
        // different varieties are not checked together.
        if (item.type == InputCategory.Cultivar){
            holder.radioButton.isChecked = item.id == selectedId && item.varietyId == varietyId
        }
        else {
            holder.radioButton.isChecked = item.id == selectedId

        }

        holder.radioButton.setOnClickListener {
            // A cultivar with a variety is reported as "name : details", for example "X : Y"; any
            // category other than these three reports None with empty strings, but the tapped id
            // is still stored below.
            when(category){
                InputCategory.Cultivar -> {
                    if (item.varietyId.isNotEmpty()){
                        listener.onFragmentInteraction(InputCategory.Cultivar, item.id, "${item.name} : ${item.details}", item.varietyId)
                    }
                    else {
                        listener.onFragmentInteraction(InputCategory.Cultivar, item.id, item.name, "")
                    }
                }
                InputCategory.Chemical -> {
                    listener.onFragmentInteraction(InputCategory.Chemical, item.id, item.name, "")
                }
                InputCategory.Fertiliser -> {
                    listener.onFragmentInteraction(InputCategory.Fertiliser, item.id, item.name, "")
                }
                else -> {
                    listener.onFragmentInteraction(InputCategory.None, "", "", "")
                }
            }

            // Stored before the redraw so each bind sees the new choice.
            selectedId = item.id
            if (category == InputCategory.Cultivar){
                varietyId = item.varietyId
            }
            // A full redraw is needed to uncheck the row chosen before.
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
        val radioButton: RadioButton = itemView.findViewById(R.id.job_category_radio_button)

    }
}
