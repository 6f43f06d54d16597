/*
 * Keeps a list of cultivar totals for a RecyclerView, re-sorted each time one is added, and binds
 * each total to a four-line row with a tinted icon. Rows whose id is "emptyCultivar" show the
 * empty silo count and capacity with the fourth line hidden. Other rows show the amount in
 * storage, the contract amount remaining and the difference between them, all in tonnes. Tapping a
 * row passes its cultivar id to the optional listener.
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
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * The listener may be null, in which case tapping a row does nothing.
 */
class CultivarTotalsRecyclerViewAdapter(private val mListener: OnTotalsInteractionListener?
) : RecyclerView.Adapter<CultivarTotalsRecyclerViewAdapter.ViewHolder>() {

    /**
     * Backing list for every row; its order is whatever the last sort in addCultivarTotal left.
     */
    private var cultivarTotals = ArrayList<CultivarTotal>()

    /**
     * The whole list is sorted again on every add, so adding n totals runs n sorts.
     */
    fun addCultivarTotal(cultivarTotal: CultivarTotal) {
        cultivarTotals.add(cultivarTotal)
        // Alphabetical by name, ignoring case, with the "empty" entry placed last
        cultivarTotals.sortWith(Comparator { x, y -> when {
            x.cultivarName.lowercase() == "empty" -> 1
            y.cultivarName.lowercase() == "empty" -> -1
            x.cultivarName.lowercase() < y.cultivarName.lowercase() -> -1
            x.cultivarName.lowercase() > y.cultivarName.lowercase() -> 1
            else -> 0 } } )
    }

    /**
     * Positions at or past the end give null rather than throwing; with three totals, position 3
     * returns null.
     */
    fun getCultivarTotal(position: Int): CultivarTotal? {
        return if (position < cultivarTotals.size) cultivarTotals[position] else null
    }

    fun clearCultivarTotals() {
        cultivarTotals.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_fourline, parent, false))
    }

    /**
     * Tint and icon are set on every bind, so each row always shows the cultivar icon and colour.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cultivarTotal = cultivarTotals[position]

        ImageViewCompat.setImageTintList(holder.icon,
            ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.cultivar_colour)))
        holder.icon.setImageResource(R.drawable.ic_cultivars)

        // A blank name is shown as "Unknown Cultivar".
        if (cultivarTotal.cultivarName.isNotEmpty()) {
            holder.line1.text = cultivarTotal.cultivarName
        } else {
            holder.line1.text = "Unknown Cultivar"
        }

        // The id, not the name, decides which layout of text lines a row gets.
        if (cultivarTotal.cultivarId == "emptyCultivar") {
            holder.line2.text = "Empty Silos: ${cultivarTotal.silos.size}"
            holder.line3.text = "Storage Capacity: ${GeneralHelper.Factory.doubleToString(
                cultivarTotal.capacity)} ${SiloUnits.Tonnes.string()}"
            holder.line4.visibility = View.GONE
        } else {
            holder.line2.text = "In Storage: ${GeneralHelper.Factory.doubleToString(
                cultivarTotal.contents)} ${SiloUnits.Tonnes.string()}"
            holder.line3.text = "Contract Remaining: ${GeneralHelper.Factory.doubleToString(
                cultivarTotal.remaining)} ${SiloUnits.Tonnes.string()}"
            // Example: 120 in storage and 150 remaining gives 120 - 150 = -30, passed through
            // doubleToString before the unit.
            val diffText = "Difference: ${GeneralHelper.Factory.doubleToString(
                cultivarTotal.contents - cultivarTotal.remaining )} ${SiloUnits.Tonnes.string()}"
            holder.line4.text = diffText
            holder.line4.visibility = View.VISIBLE
        }

        // The click handler captures this row's total, and each bind replaces the previous
        // handler.
        holder.mView.setOnClickListener {
            mListener?.onTotalsInteractionListener(cultivarTotal.cultivarId)
        }
    }

    override fun getItemCount(): Int {
        return cultivarTotals.size
    }

    /**
     * Looks up the five views once when the holder is created, so binding only sets their content.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = itemView.findViewById(R.id.item_icon)
        val line1: TextView = itemView.findViewById(R.id.item_name_text_view)
        val line2: TextView = itemView.findViewById(R.id.item_details_text_view)
        val line3: TextView = itemView.findViewById(R.id.item_details_second_text_view)
        val line4: TextView = itemView.findViewById(R.id.item_details_third_text_view)
    }

    interface OnTotalsInteractionListener {
        fun onTotalsInteractionListener(cultivarId: String)
    }
}
