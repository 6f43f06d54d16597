/*
 * Holds the rows for a list of CultivarVariety items and binds each one to a one-line row with a
 * tinted cultivar icon, the variety name and a hidden tick. Binding reads the list by position, so
 * every add, replace, remove, clear or sort must be followed by a notify call before the next
 * layout. Tapping a row hands its variety to the optional listener.
 */
package com.milenia.farmsimple.assets.cultivars

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.CultivarVariety

/**
 * The varieties of one cultivar. The mutators change only the backing list; the caller notifies.
 */
class CultivarVarietyRecyclerViewAdapter(
    private val mListener: CultivarDetailActivity.OnListInteractionListener?
) : RecyclerView.Adapter<CultivarVarietyRecyclerViewAdapter.ViewHolder>() {

    /**
     * The order of this list is the display order. Insertion order or sortItems decides where each
     * row appears.
     */
    private var items: ArrayList<CultivarVariety> = ArrayList()

    /**
     * There is no id check, so adding an existing id gives two rows. setItem and removeItem then
     * act only on the first of them.
     */
    fun addItem(item: CultivarVariety) { items.add(item) }

    /**
     * Replaces the item with the same id; unknown ids are ignored.
     */
    fun setItem(variety: CultivarVariety) {
        val index = items.indexOfFirst { it.id == variety.id }
        if (index > -1) items[index] = variety
    }

    /**
     * Only the first row whose id matches is removed. An unknown id changes nothing.
     */
    fun removeItem(id: String) {
        val index = items.indexOfFirst { it.id == id }
        if (index > -1) items.removeAt(index)
    }

    fun clearItems() { items.clear() }

    /**
     * sortBy is stable, so varieties with equal names keep their relative order.
     */
    fun sortItems() { if (items.size > 1) items.sortBy { it.name } }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_oneline_disclosure, parent, false)
        return ViewHolder(view)
    }

    /**
     * Each bind resets the icon, tint, text and tick visibility, so a recycled row never shows a
     * previous item's state. The click lambda captures this position's item. With a null listener,
     * taps do nothing.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.mItem = item
        holder.icon.setImageResource(R.drawable.ic_cultivars)
        ImageViewCompat.setImageTintList(holder.icon,
            ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.cultivar_colour)))
        holder.name.text = item.name
        holder.itemTicked.visibility = View.GONE
        holder.mView.setOnClickListener { mListener?.onListInteractionListener(item) }
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var mItem: CultivarVariety? = null

        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_name_text_view)
        val itemTicked: ImageView = mView.findViewById(R.id.item_ticked_image_view)
    }
}
