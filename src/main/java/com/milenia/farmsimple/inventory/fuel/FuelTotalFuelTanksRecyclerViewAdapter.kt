/*
 * Lists the fuel tanks of one fuel total as two-line rows, each showing a tinted icon, the tank
 * name, and its contents as an amount and a percentage. Callers fill the list through
 * clearFuelTanks, addFuelTank and sortFuelTanks, none of which notify the RecyclerView, so
 * notifyDataSetChanged must follow them. Row taps go to the optional OnListInteractionListener.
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
import com.milenia.farmsimple.models.assets.FuelTank
import com.milenia.farmsimple.models.assets.FuelTotal
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * [RecyclerView.Adapter] that can display a [FuelTank].
 */
class FuelTotalFuelTanksRecyclerViewAdapter(
  private val mListener: OnListInteractionListener?
) : RecyclerView.Adapter<FuelTotalFuelTanksRecyclerViewAdapter.ViewHolder>() {

  private var fuelTotal: FuelTotal = FuelTotal()
  /**
   * This is the only list behind the rows, and onBindViewHolder indexes it directly by position,
   * so it must not change without a notify call.
   */
  private var fuelTanks: ArrayList<FuelTank> = ArrayList()

  fun setFuelTotal(ft: FuelTotal) {
    fuelTotal = ft
  }

  fun addFuelTank(ft: FuelTank) {
    fuelTanks.add(ft)
  }

  fun clearFuelTanks() {
    fuelTanks.clear()
  }

  fun sortFuelTanks() {
    // Lists of zero or one tank are left as they are; longer lists are sorted by name in place.
    if (fuelTanks.size > 1) {
      fuelTanks.sortBy { it.name }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_icon_twoline, parent, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val item = fuelTanks[position]

    ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.fuel_colour)))
    holder.icon.setImageResource(item.icon())
    holder.title.text =  item.name
    val contents = item.getCurrentUsed(GeneralHelper.general.fuelUnits())
    // The value from calcUsedCapacity is shown with a "% full" suffix, while contents is in the
    // user's fuel units.
    val capacity = item.calcUsedCapacity()
    // This is exact equality: only contents of exactly 0.0 show "Empty". Any other value, for
    // example 0.5, shows the amount and the percentage.
    if (contents == 0.0) {
      holder.subtitle.text = "Empty"
    } else {
      holder.subtitle.text = GeneralHelper.doubleToString(contents) + " ${GeneralHelper.general.fuelUnits().string()}, " + GeneralHelper.doubleToString(capacity) + "% full"
    }

    with(holder.mView) {
      // The listener is set on every bind and captures this position's item, so a recycled row
      // always reports the tank it currently shows. When mListener is null the tap is ignored.
      setOnClickListener {
        mListener?.onListInteractionListener(item)
      }
    }
  }

  override fun getItemCount(): Int = fuelTanks.size

  inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
    val icon: ImageView = mView.findViewById(R.id.item_icon)
    val title: TextView = mView.findViewById(R.id.item_name_text_view)
    val subtitle: TextView = mView.findViewById(R.id.item_details_text_view)
  }

  interface OnListInteractionListener {
    fun onListInteractionListener(fuelTank: FuelTank)
  }
}
