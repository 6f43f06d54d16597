/*
 * Lists the silos that hold a cultivar total, with one two-line row for each silo. Each row shows
 * the silo's own icon tinted in the silo colour, its name, and either "Empty" or the tonnes used
 * with a fill percentage. Callers fill the list through clearSilos, addSilo and sortSilos and then
 * notify the adapter themselves. The stored cultivar total supplies the grain weight used to scale
 * the fill of cubic-metre silos, so setCultivarTotal should come before binding. Tapping a row
 * passes that silo to the optional listener.
 */
package com.milenia.farmsimple.inventory.grain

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
import com.milenia.farmsimple.models.SiloUnits
import com.milenia.farmsimple.models.assets.CultivarTotal
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.utils.GeneralHelper

class CultivarTotalSilosRecyclerViewAdapter(
    private val mListener: OnListInteractionListener?
) : RecyclerView.Adapter<CultivarTotalSilosRecyclerViewAdapter.ViewHolder>() {

    /**
     * Starts as a default CultivarTotal, so binding before setCultivarTotal uses the grain weight
     * of that default.
     */
    private var cultivarTotal: CultivarTotal = CultivarTotal()
    private var silos: ArrayList<Silo> = arrayListOf()

    fun setCultivarTotal(cultivarTotal: CultivarTotal) {
        this.cultivarTotal = cultivarTotal
    }

    fun addSilo(silo: Silo) {
        this.silos.add(silo)
    }

    fun clearSilos() {
        this.silos.clear()
    }

    fun sortSilos() {
        if (this.silos.size > 1) {
            // Sorts in place by name in ascending order, and lists with zero or one entry are left
            // as they are.
            this.silos.sortBy { it.name }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = silos[position]

        ImageViewCompat.setImageTintList(
            holder.icon,
            ColorStateList.valueOf(
                ContextCompat.getColor(holder.icon.context, R.color.silo_colour)
            )
        )
        holder.icon.setImageResource(item.icon())

        val title = item.name
        holder.title.text = title

        // The tonnes shown come straight from the silo, while the percentage starts from
        // calcUsedCapacity and may be rescaled below.
        val usedVolume = item.getCurrentUsed(SiloUnits.Tonnes)
        var usedCapacity = item.calcUsedCapacity()
        if (item.units() == SiloUnits.CubicMetres) {
            // Cubic-metre silos: scale by 0.8, relative to the grain weight when one is set
            usedCapacity = if (cultivarTotal.grainWeight > 0.0) {
                ((usedCapacity * 0.8) / cultivarTotal.grainWeight) * 100
            } else {
                // With no positive grain weight set, a used capacity of 50 shows as 40. This
                // branch also keeps a zero weight out of the division.
                usedCapacity * 0.8
            }
        }

        // Only an exact 0.0 reads as "Empty", so a tiny non-zero amount still shows its tonnes and
        // percentage.
        val subtitle = if(usedVolume == 0.0){
            "Empty"
        } else {
            "${
                GeneralHelper.doubleToString(usedVolume)
            } ${SiloUnits.Tonnes.string()}, ${
                GeneralHelper.doubleToString(usedCapacity)
            }% full"
        }
        holder.subtitle.text = subtitle

        // The listener is set on each bind, so a recycled view reports the silo it now displays.
        with(holder.mView) {
            setOnClickListener {
                mListener?.onListInteractionListener(item)
            }
        }
    }

    override fun getItemCount(): Int = silos.size

    /**
     * Unlike the contracts row, this holder has no cell view and never changes the row background.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val title: TextView = mView.findViewById(R.id.item_name_text_view)
        val subtitle: TextView = mView.findViewById(R.id.item_details_text_view)
    }

    interface OnListInteractionListener {
        fun onListInteractionListener(silo: Silo?)
    }

}
