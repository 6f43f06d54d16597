/*
 * Keeps an in-memory list of chemical depots and binds each one to a one-line row with a tinted
 * depot icon and its name. Callers change the list through the add, update, remove, sort and clear
 * methods, and update and remove match depots by id. None of these methods notifies the
 * RecyclerView, so the caller has to trigger a refresh afterwards. Tapping a row passes its depot
 * to the listener given at construction.
 */
package com.milenia.farmsimple.assets.farms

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
import com.milenia.farmsimple.models.assets.ChemicalDepot

class ChemicalDepotsRecyclerViewAdapter(
    private val mListener: FarmActivity.OnChemicalDepotListInteractionListener?
    )
    : RecyclerView.Adapter<ChemicalDepotsRecyclerViewAdapter.ViewHolder>() {

    private var chemicalDepots: ArrayList<ChemicalDepot> = arrayListOf()

    fun chemicalDepotsCount(): Int {
        return chemicalDepots.size
    }

    fun addChemicalDepot(chemicalDepot: ChemicalDepot) {
        chemicalDepots.add(chemicalDepot)
    }

    fun updateChemicalDepot(chemicalDepot: ChemicalDepot) {
        // A depot with a known id replaces the stored copy in place; an unknown id leaves the list
        // unchanged.
        val index = chemicalDepots.indexOfFirst { it.id == chemicalDepot.id }
        if (index > -1) {
            chemicalDepots[index] = chemicalDepot
        }
    }

    fun removeChemicalDepot(chemicalDepot: ChemicalDepot) {
        // Only the first entry with a matching id is removed.
        val index = chemicalDepots.indexOfFirst { it.id == chemicalDepot.id }
        if (index > -1) {
            chemicalDepots.removeAt(index)
        }
    }

    fun getChemicalDepot(position: Int): ChemicalDepot? {
        // A position at or past the end gives null rather than throwing.
        if (position < chemicalDepots.size) {
            return chemicalDepots[position]
        } else {
            return null
        }
    }

    fun sortItems() {
        if (chemicalDepots.size > 1) {
            // Sorts by name in natural String order, which is case-sensitive.
            chemicalDepots.sortBy { it.name }
        }
    }

    fun clearChemicalDepots() {
        chemicalDepots.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_oneline_tick, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every row uses the same depot icon and tint, so only the name differs between rows.
        holder.icon.setImageResource(R.drawable.ic_chemical_depot)
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(
            ContextCompat.getColor(holder.icon.context, R.color.chemical_depot_colour)))
        val chemicalDepot = chemicalDepots[position]

        // Set the item name
        if (chemicalDepot.name.isEmpty()) {
            holder.name.text = "No description"
        } else {
            holder.name.text = chemicalDepot.name
        }

        // Handle item click actions
        with(holder.mView) {
            setOnClickListener {
                // The depot captured for this position at bind time is the one passed to the
                // listener.
                mListener!!.onListInteractionListener(chemicalDepot)
            }
        }
    }

    override fun getItemCount(): Int = chemicalDepots.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_name_text_view)
    }
}
