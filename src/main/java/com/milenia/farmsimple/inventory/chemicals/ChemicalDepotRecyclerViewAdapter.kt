/*
 * Lists a chemical's inventory amount at each depot, showing the depot's name and the chemical's
 * formatted inventory for that depot. The rows come from the chemical's own depots list, while the
 * separately supplied ChemicalDepot list is only used to resolve depot names. setChemical must be
 * called before any bind or sort, since both dereference chemical with !!. None of the setters
 * notify the adapter, so callers must trigger a refresh themselves.
 */
package com.milenia.farmsimple.inventory.chemicals

import android.content.res.ColorStateList
import android.graphics.Color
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
import com.milenia.farmsimple.models.assets.ChemicalDepot
import com.milenia.farmsimple.models.assets.ChemicalDepotAmount

/**
 * [RecyclerView.Adapter] that displays the depot amounts of a [Chemical].
 */
class ChemicalDepotRecyclerViewAdapter:
    RecyclerView.Adapter<ChemicalDepotRecyclerViewAdapter.ViewHolder>() {

    private var chemicalDepots: ArrayList<ChemicalDepot> = arrayListOf()
    private var chemical: Chemical? = null

    /**
     * Appends rather than replaces, so calling it twice without clearChemicalDepots duplicates
     * entries.
     */
    fun setChemicalDepots(chemicalDepots: ArrayList<ChemicalDepot>) {
        for (depot in chemicalDepots)
            this.chemicalDepots.add(depot)
    }

    fun clearChemicalDepots() {
        this.chemicalDepots.clear()
    }

    fun setChemical(chemical: Chemical) {
        this.chemical = chemical
    }

    fun sortChemicalDepots() {

        this.chemical!!.depots.sortWith { depotA, depotB ->

            val itemA = chemical!!.depots.find { it.depotId == depotA.depotId }
            val itemB = chemical!!.depots.find { it.depotId == depotB.depotId }

            (itemA?.depotName(chemicalDepots)
                ?.lowercase() ?: "unknown").compareTo(itemB?.depotName(chemicalDepots)?.lowercase()
                ?: "unknown")
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_icon_twoline, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows index chemical.depots directly, so the order left by sortChemicalDepots is the
        // display order.
        val item = this.chemical!!.depots[position]
        holder.mItem = item

        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(
            ContextCompat.getColor(holder.icon.context, R.color.chemical_depot_colour)))
        holder.icon.setImageResource(R.drawable.ic_chemical_depot)

        with (holder.name) {
            setTextColor(Color.DKGRAY)
            text = item.depotName(this@ChemicalDepotRecyclerViewAdapter.chemicalDepots)
        }

        holder.detail.text = this.chemical!!.getCurrentInventoryString(item.inventory)
    }

    override fun getItemCount(): Int {
        // Reports zero rows until a chemical is set.
        return this.chemical?.depots?.size ?: 0
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_name_text_view)
        val detail: TextView = mView.findViewById(R.id.item_details_text_view)

        var mItem: ChemicalDepotAmount? = null
    }

}
