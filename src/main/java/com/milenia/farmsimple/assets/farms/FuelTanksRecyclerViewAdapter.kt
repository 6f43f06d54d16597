/*
 * Keeps a sorted list of fuel tanks for a RecyclerView and binds each one to an icon-and-two-line
 * row tinted with the tank's colour. Callers change the list through the add, update, remove and
 * clear methods, and none of them sends a change notification to the RecyclerView. Tapping a row
 * passes that row's tank to the listener.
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
import com.milenia.farmsimple.models.assets.FuelTank

class FuelTanksRecyclerViewAdapter(private val mListener: FarmActivity.OnFuelTankListInteractionListener?) : RecyclerView.Adapter<FuelTanksRecyclerViewAdapter.ViewHolder>() {

    /**
     * Put back in FuelTank's own ordering after every add or update. Removal keeps the existing
     * order, so it needs no re-sort.
     */
    private var fuelTanks: ArrayList<FuelTank> = ArrayList()

    fun fuelTanksCount(): Int {
        return fuelTanks.size
    }

    fun addFuelTank(fuelTank: FuelTank) {
        fuelTanks.add(fuelTank)
        fuelTanks.sort()
    }

    fun updateFuelTank(fuelTank: FuelTank) {
        // Matches by id rather than by object, so a changed copy of a tank replaces the old entry.
        // An unknown id is ignored, and if ids repeat, only the first match is touched.
        val index = fuelTanks.map { it.id }.indexOf(fuelTank.id)
        if (index > -1) {
            fuelTanks[index] = fuelTank
            fuelTanks.sort()
        }
    }

    fun removeFuelTank(fuelTank: FuelTank) {
        val index = fuelTanks.map { it.id }.indexOf(fuelTank.id)
        if (index > -1) {
            fuelTanks.removeAt(index)
        }
    }

    fun getFuelTank(position: Int): FuelTank? {
        // A position at or past the end returns null instead of throwing.
        if (position < fuelTanks.size) {
            return fuelTanks[position]
        }
        return null
    }

    fun clearFuelTanks() {
        fuelTanks.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FuelTanksRecyclerViewAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_icon_twoline, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: FuelTanksRecyclerViewAdapter.ViewHolder, position: Int) {
        val item = fuelTanks[position]

        // colourAsset gives a colour resource, which is resolved against the view's context and
        // used both to tint the icon and to colour the name.
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context,
                item.colourAsset())))
        holder.icon.setImageResource(R.drawable.ic_fuel_drum)
        holder.name.text = item.displayName()
        holder.name.setTextColor(ContextCompat.getColor(holder.name.context, item.colourAsset()))
        holder.details.text = item.capacityDisplay()

        with(holder.mView) {
            // The listener is set on every bind, so a recycled row reports the tank it now shows
            // and not the one it showed before.
            this.setOnClickListener { mListener!!.onListInteractionListener(item) }
        }
    }

    override fun getItemCount(): Int {
        return fuelTanks.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_name_text_view)
        val details: TextView = mView.findViewById(R.id.item_details_text_view)
    }

}
