/*
 * Backs a RecyclerView of filter rows, each with an icon, a tint and a description, held in
 * mFilterItems. Callers fill the list with addFilterItem or empty it with clearFilterItems.
 * Neither call notifies the RecyclerView, so the caller must trigger a refresh. Row taps are
 * passed to mListener as an ordinal.
 */
package com.milenia.farmsimple.general

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R

class SearchFilterRecyclerViewAdapter(
    private var mListener: OnListInteractionListener?) : RecyclerView.Adapter<SearchFilterRecyclerViewAdapter.ViewHolder>() {

    private val mFilterItems = ArrayList<FilterItem>()

    fun filterItemsCount(): Int {
        return mFilterItems.size
    }

    /**
     * colorId is a colour resource id, except that Color.BLACK (the default) or null means plain
     * black.
     */
    fun addFilterItem(ordinal: Int, iconId: Int, description: String, colorId: Int? = Color.BLACK) {
        this.mFilterItems.add(
            FilterItem(
                ordinal,
                iconId,
                description,
                colorId
            )
        )
    }

    fun clearFilterItems() {
        mFilterItems.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_search_filter, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mFilterItems[position]

        // Color.BLACK is checked first because it is a colour value, not a resource id, and
        // getColor could not resolve it.
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(
            if (item.colorId == Color.BLACK) Color.BLACK
            else ContextCompat.getColor(holder.icon.context, item.colorId)
        ))
        holder.icon.setImageResource(item.iconId)
        holder.description.text = item.description

        // With more than one item the whole row reports item.ordinal. With exactly one, the row and
        // the button report 0. mListener must be non-null when clicked.
        if (mFilterItems.size > 1) {
            // Visibility and listeners are set in both branches because recycled holders keep
            // whatever an earlier bind left on them.
            holder.button.visibility = View.GONE
            holder.mView.setOnClickListener {
                mListener!!.onListInteraction(item.ordinal)
            }
        } else {
            holder.mView.setOnClickListener {
                mListener!!.onListInteraction(0)
            }
            holder.button.visibility = View.VISIBLE
            holder.button.setOnClickListener {
                mListener!!.onListInteraction(0)
            }
        }

    }

    override fun getItemCount(): Int {
        return mFilterItems.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.filter_icon)
        val description: TextView = mView.findViewById(R.id.filter_description)
        val button: Button = mView.findViewById(R.id.filter_button)
    }

    /**
     * A null colorId falls back to Color.BLACK in init, so the field is never null.
     */
    inner class FilterItem (
        var ordinal: Int = 0,
        var iconId: Int = -1,
        var description: String = "",
        colorId: Int? = Color.BLACK) {

        var colorId = Color.BLACK

        init {
            if (colorId != null) {
                this.colorId = colorId
            }
        }
    }

    interface OnListInteractionListener {
        fun onListInteraction(ordinal: Int)
    }

}
