package com.milenia.farmsimple.assets.fertilisers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Nutrient
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * [RecyclerView.Adapter] that can display a [Nutrient] and makes a call to the
 * specified [FertiliserDetailActivity.OnListInteractionListener].
 */
class NutrientsRecyclerViewAdapter(
    private val mListener: FertiliserDetailActivity.OnListInteractionListener?

) : RecyclerView.Adapter<NutrientsRecyclerViewAdapter.ViewHolder>() {

    // Properties
    private var items: ArrayList<Nutrient> = ArrayList()

    // Methods to update items
    fun addItem(item: Nutrient) { items.add(item) }
    /**
     * Replaces the item with the same id. Unknown ids are ignored. Nothing is notified, so the
     * caller must refresh the view.
     */
    fun setItem(nutrient: Nutrient) {
        val itemIndexMatch = items.indexOfFirst { it.id == nutrient.id }
        if (itemIndexMatch > -1) {
            // Item exists in the adapter
            items[itemIndexMatch] = nutrient
        }
    }
    /**
     * Removes only the first item with this id and does nothing if none matches. The caller must
     * notify the adapter.
     */
    fun removeItem(id: String) {
        val itemIndexMatch = items.indexOfFirst { it.id == id }
        if (itemIndexMatch > -1) {
            // Item exists in the adapter
            items.removeAt(itemIndexMatch)
        }
    }
    fun clearItems() { items.clear() }
    /**
     * Sorts by String order, which is case-sensitive, so "Zinc" comes before "boron".
     */
    fun sortItems() { if (items.size > 1) items.sortBy { it.name } }

    // Lifecycle methods

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        if (item.name.isNotEmpty()) {
            holder.name.text = item.name
        } else {
            holder.name.text = "Unknown nutrient"
        }
        // The stored value is shown as a percentage with a '%' suffix.
        holder.details.text = GeneralHelper.doubleToString(item.value) + '%'

        // Asign the item to the holder and set an onClickListener that forwards the item
        // to the interaction listener
        holder.mItem = item
        // Tapping a row requires a non-null listener, even though the constructor accepts null.
        holder.mView.setOnClickListener { mListener!!.onListInteractionListener(item) }
    }

    override fun getItemCount(): Int = items.size

    // ViewHolder
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val name: TextView = mView.findViewById(R.id.item_title)
        val details: TextView = mView.findViewById(R.id.item_subtitle)

        var mItem: Nutrient? = null
    }
}
