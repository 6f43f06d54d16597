/*
 * Shows one row per fuel type with its capacity, contents and free amount, each followed by the
 * short name of the fuel unit from the general settings. Callers fill the list through
 * addFuelTotal and clearFuelTotals. Neither method calls a notify method, so the rows on screen
 * change only after the caller notifies the adapter. Tapping a row passes its fuel type to the
 * listener, if one was given.
 */
package com.milenia.farmsimple.inventory.fuel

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
import com.milenia.farmsimple.models.assets.FuelTotal
import com.milenia.farmsimple.models.assets.FuelType
import com.milenia.farmsimple.utils.GeneralHelper

class FuelTotalsRecyclerViewAdapter(private val mListener: OnTotalsInteractionListener?)
    : RecyclerView.Adapter<FuelTotalsRecyclerViewAdapter.ViewHolder>() {

    private var fuelTotals     = ArrayList<FuelTotal>()

    fun addFuelTotal(fuelTotal: FuelTotal) {
        fuelTotals.add(fuelTotal)
        // Re-sorting after each add keeps the rows in FuelType declaration order. For example, a
        // total with ordinal 0 added after one with ordinal 2 moves to index 0.
        if (fuelTotals.size > 1)
            fuelTotals.sortBy { it.fuelType.ordinal }
    }
    fun clearFuelTotals() { fuelTotals.clear() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_icon_fourline, parent, false)!!)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position indexes the sorted list, so row order follows the enum order, not the order of
        // the adds.
        val total = fuelTotals[position]

        // The tint and icon are set again on every bind because holders are reused for other rows.
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.fuel_colour)))
        holder.icon.setImageResource(R.drawable.ic_fuels)
        holder.line1.text = total.fuelType.string()
        holder.line2.text = "Capacity: ${GeneralHelper.doubleToString(total.capacity)} ${GeneralHelper.general.fuelUnits().stringShort()}"
        holder.line3.text = "In Storage: ${GeneralHelper.doubleToString(total.contents)} ${GeneralHelper.general.fuelUnits().stringShort()}"
        holder.line4.text = "Free: ${GeneralHelper.doubleToString(total.free)} ${GeneralHelper.general.fuelUnits().stringShort()}"

        // The click lambda captures this row's total. With a null listener, a tap does nothing.
        holder.mView.setOnClickListener {
            mListener?.onTotalsInteractionListener(total.fuelType) } }

    override fun getItemCount() = fuelTotals.size

    /**
     * The child views are looked up once per holder, so binding does not search the layout again.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView     = itemView.findViewById(R.id.item_icon)
        val line1: TextView     = itemView.findViewById(R.id.item_name_text_view)
        val line2: TextView     = itemView.findViewById(R.id.item_details_text_view)
        val line3: TextView     = itemView.findViewById(R.id.item_details_second_text_view)
        val line4: TextView     = itemView.findViewById(R.id.item_details_third_text_view)
    }

    interface OnTotalsInteractionListener {
        fun onTotalsInteractionListener(fuelType: FuelType)
    }
}
