/*
 * Holds the chemicals shown in the list and binds each one to a two-line row with an icon. The
 * list is changed only through add, update, remove and clear calls, and callers must call
 * notifyDataSetChanged afterwards. List order is display order, restored by a case-insensitive
 * sort by name after each add or update. A tap hands the listener both the tapped chemical and the
 * live list.
 */
package com.milenia.farmsimple.assets.chemicals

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
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.utils.GeneralHelper

class ChemicalsRecyclerViewAdapter(private val mListener: ChemicalsActivity.OnChemicalListInteractionListener?) : RecyclerView.Adapter<ChemicalsRecyclerViewAdapter.ViewHolder>() {

    private var chemicals = ArrayList<Chemical>()

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_title_text_view)
        val details: TextView = mView.findViewById(R.id.item_subtitle_text_view)
    }

    /**
     * Returns the live list rather than a copy, so later adds and removals show through any
     * reference handed out.
     */
    fun allChemicals(): ArrayList<Chemical> {
        return chemicals
    }

    /**
     * sortBy is stable, so names equal apart from case keep their insertion order. For example,
     * adding "beta" to [Alpha, Gamma] gives Alpha, beta, Gamma; the size check only skips sorting
     * a single item.
     */
    fun addChemical(chemical: Chemical) {
        chemicals.add(chemical)
        if (chemicals.size > 1) {
            chemicals.sortBy { it.name.lowercase() }
        }
    }

    /**
     * The row is found by id. The list is sorted again because the new snapshot may carry a
     * different name.
     */
    fun updateChemical(chemical: Chemical) {
        val chemicalIndex = chemicals.indexOfFirst {it.id == chemical.id}
        if (chemicalIndex > -1) {
            chemicals[chemicalIndex] = chemical
        }
        if (chemicals.size > 1) {
            chemicals.sortBy { it.name.lowercase() }
        }
    }

    /**
     * Matching is by id because each database event builds a fresh Chemical; a missing id leaves
     * the list unchanged.
     */
    fun removeChemical(chemical: Chemical) {
        val chemicalIndex = chemicals.indexOfFirst {it.id == chemical.id}
        if (chemicalIndex > -1) {
            chemicals.removeAt(chemicalIndex)
        }
    }

    /**
     * Returns null for positions at or beyond the end, such as a swiped row whose item has already
     * been removed.
     */
    fun getChemical(position: Int): Chemical? {
        return if (position < chemicals.size) {
            chemicals[position]
        } else {
            null
        }
    }

    fun clearChemicals() {
        chemicals.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(R.layout.item_icon_twoline_disclosure, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val chemical = chemicals[position]

        ImageViewCompat.setImageTintList(
                holder.icon,
                ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.chemical_colour)))
        // Every row uses the same chemical_colour tint; only the image comes from the chemical.
        holder.icon.setImageResource(chemical.icon())

        // Set chemical name
        if (chemical.archived) {
            holder.name.text = "${chemical.name} (Archived)"
        } else {
            holder.name.text = chemical.name
        }
        holder.name.setTextColor(chemical.textColour())

        // If the chemical has a resistance group then display this in the details text box
        // otherwise it is not needed
        val resistanceGroupPrefix = if (chemical.resistanceGroup.isNotEmpty()) {
            "${chemical.resistanceGroup}, "
        } else ""

        // Set chemical details
        val currentInventory = chemical.getCurrentInventory(chemical.inventory)
        val details = "$resistanceGroupPrefix${GeneralHelper.doubleToString(currentInventory)} ${chemical.currentInventoryUnits().short()}"
        holder.details.text = details
        holder.details.visibility = View.VISIBLE

        // Set on click listener
        holder.mView.setOnClickListener {
            // The listener is force-unwrapped, so the adapter must be built with a non-null
            // listener or a tap will throw.
            mListener!!.onChemicalListInteractionListener(chemical, chemicals)
        }
    }

    override fun getItemCount(): Int {
        return chemicals.size
    }
}
