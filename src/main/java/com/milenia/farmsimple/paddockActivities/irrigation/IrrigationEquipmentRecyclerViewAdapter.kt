/*
 * Shows a list of irrigation equipment as rows, each with a tinted type icon, a name, a type label
 * and a summary of its readings, and sends row taps to whichever listener type the host passed in.
 * The owner fills the list through setEquipment, addEquipment, updateEquipment and clearEquipment.
 * None of these calls a notify method, so the owner must tell the adapter when the data has
 * changed. setCanEdit and showingFinalisation only change how rows are drawn, and they take effect
 * at the next bind. In finalisation mode a pump row shows only its total on the first detail line,
 * instead of its start and finish readings.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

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
import com.milenia.farmsimple.inventory.water.IngoingWaterTicketFragment
import com.milenia.farmsimple.inventory.water.TransferWaterTicketFragment
import com.milenia.farmsimple.models.activities.IrrigationEquipment
import com.milenia.farmsimple.models.activities.IrrigationEquipmentType
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * [RecyclerView.Adapter] that can display a [IrrigationEquipment].
 */
class IrrigationEquipmentRecyclerViewAdapter(private val mListener: Any?) : RecyclerView.Adapter<IrrigationEquipmentRecyclerViewAdapter.ViewHolder>()
{
    /**
     * After setEquipment this holds the caller's own list object, so a change made through either
     * reference shows in both.
     */
    private var equipment: ArrayList<IrrigationEquipment> = arrayListOf()
    /**
     * When false, rows get no click handler and the disclosure marker is hidden.
     */
    private var canEdit = true
    /**
     * When true, pump rows show a single Total on the first detail line and no second line.
     */
    private var showingFinalisation = false

    /**
     * Swaps the list reference without copying it and without refreshing the view.
     */
    fun setEquipment(equipment: ArrayList<IrrigationEquipment>) {
        this.equipment = equipment
    }

    /**
     * A linear scan skips any item whose id is already present, so adding the same equipment twice
     * leaves one row.
     */
    fun addEquipment(equipment: IrrigationEquipment) {
        for (e in this.equipment) {
            if (e.id == equipment.id)
                return
        }
        this.equipment.add(equipment)
    }

    /**
     * Replaces every item with a matching id in place, and i tracks the index because the for-each
     * loop gives no position; an id not in the list is ignored rather than added.
     */
    fun updateEquipment(equipment: IrrigationEquipment) {
        var i = 0
        for (e in this.equipment) {
            if (e.id == equipment.id)
                this.equipment[i] = equipment
            ++i
        }
    }

    fun clearEquipment()   { equipment.clear() }
    fun setCanEdit(canEdit: Boolean) { this.canEdit = canEdit }
    fun showingFinalisation(show: Boolean) { this.showingFinalisation = show }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_large_icon_threeline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        val equip = equipment[position]
        holder.mItem = equip
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.equipment_colour)))
        holder.icon.setImageResource(equip.equipmentType().icon())
        holder.name.text = equip.name
        holder.name.setTextColor(Color.DKGRAY)
        // Reset on every bind because a recycled row may have had this line hidden by the
        // finalisation branch.
        holder.detailsLine1.visibility = View.VISIBLE
        var details = ""
        if (equip.equipmentType() == IrrigationEquipmentType.Pump)
        {
            holder.detailsLine1.text = "Pump"
            if (!showingFinalisation)
            {
                // Meter readings take precedence over hours, and a reading of zero or less counts
                // as not recorded. For example, start 120 and finish 150 give Start, Finish and a
                // Total of 150 - 120 = 30 in meter units.
                if (equip.startMeter > 0)
                {
                    details = "Start: " + GeneralHelper.doubleToString(equip.startMeter) + " " + equip.meterUnits().shortString()
                    if (equip.finishMeter > 0)
                    {
                        details += ", Finish: " + GeneralHelper.doubleToString(equip.finishMeter) + " " + equip.meterUnits().shortString()
                        // The total is appended only when finish is not below start, so a mistyped
                        // finish shows both readings but never a negative total.
                        if (equip.finishMeter >= equip.startMeter)
                            details += ", Total: " + GeneralHelper.doubleToString(equip.finishMeter - equip.startMeter) + " " + equip.meterUnits().shortString()
                    }
                } else if (equip.startHours > 0) {
                    details = "Start: " + GeneralHelper.doubleToString(equip.startHours) + " hrs"
                    if (equip.finishHours > 0)
                    {
                        details += ", Finish: " + GeneralHelper.doubleToString(equip.finishHours) + " hrs"
                        if (equip.finishHours >= equip.startHours)
                            details += ", Total: " + GeneralHelper.doubleToString(equip.finishHours - equip.startHours) + " hrs"
                    }
                }
            } else {
                // This branch writes only to detailsLine1 and leaves details empty, so the second
                // line is hidden below. A finish of 0 fails the comparison, which hides the line
                // for an unfinished reading.
                if (equip.startMeter > 0) {
                    if (equip.finishMeter >= equip.startMeter) {
                        val total = equip.finishMeter - equip.startMeter
                        holder.detailsLine1.text = "Total: " + GeneralHelper.doubleToString(total) + " " + equip.meterUnits().shortString()
                        holder.detailsLine1.visibility = View.VISIBLE
                    } else holder.detailsLine1.visibility = View.GONE
                } else if (equip.startHours > 0) {
                    if (equip.finishHours >= equip.startHours) {
                        var total = equip.finishHours - equip.startHours
                        holder.detailsLine1.text = "Total: " + GeneralHelper.doubleToString(total) + " hrs"
                        holder.detailsLine1.visibility = View.VISIBLE
                    } else holder.detailsLine1.visibility = View.GONE
                } else holder.detailsLine1.visibility = View.GONE
            }
        } else if (equip.equipmentType() == IrrigationEquipmentType.Irrigator) {
            // Irrigators are summarised from hours only; meter and mileage values are not read.
            holder.detailsLine1.text = "Irrigator"
            if (equip.startHours > 0) {
                details = "Start: " + GeneralHelper.doubleToString(equip.startHours) + " hrs"
                if (equip.finishHours > 0)
                {
                    details += ", Finish: " + GeneralHelper.doubleToString(equip.finishHours) + " hrs"
                    if (equip.finishHours >= equip.startHours)
                        details += ", Total: " + GeneralHelper.doubleToString(equip.finishHours - equip.startHours) + " hrs"
                }
            }
        } else {
            // Any type other than pump or irrigator is labelled General. It uses hours first and
            // falls back to mileage only when startHours is not above zero.
            holder.detailsLine1.text = "General"
            if (equip.startHours > 0) {
                details = "Start: " + GeneralHelper.doubleToString(equip.startHours) + " hrs"
                if (equip.finishHours > 0)
                {
                    details += ", Finish: " + GeneralHelper.doubleToString(equip.finishHours) + " hrs"
                    if (equip.finishHours >= equip.startHours)
                        details += ", Total: " + GeneralHelper.doubleToString(equip.finishHours - equip.startHours) + " hrs"
                }
            } else if (equip.startMilage > 0) {
                details = "Start: " + GeneralHelper.doubleToString(equip.startMilage) + " " + equip.milageUnits().string()
                if (equip.finishMilage > 0)
                {
                    details += ", Finish: " + GeneralHelper.doubleToString(equip.finishMilage) + " " + equip.milageUnits().string()
                    if (equip.finishMilage >= equip.startMilage)
                        details += ", Total: " + GeneralHelper.doubleToString(equip.finishMilage - equip.startMilage) + " " + equip.milageUnits().string()
                }
            }
        }
        // details stays empty when no start reading is above zero, or for a pump in finalisation
        // mode. The second line is then removed from the layout.
        if (details.isNotEmpty()) {
            holder.detailsLine2.text = details
            holder.detailsLine2.visibility = View.VISIBLE
        } else holder.detailsLine2.visibility = View.GONE

        // The click argument depends on the listener's runtime type: the detail fragment and the
        // water-ticket listeners get the position, and the finalisation dialog gets the item
        // itself. Any other listener, including null, gets no new handler, yet the disclosure
        // marker still shows.
        if (canEdit)
        {
            if (mListener is IrrigationDetailFragment.OnEquipmentListInteractionListener)
                holder.mView.setOnClickListener { mListener.onListInteractionListener(position) }
            else if (mListener is IrrigationFinalisationDialogFragment.OnEquipmentListInteractionListener)
                holder.mView.setOnClickListener { mListener.onListInteractionListener(equip) }
            else if (mListener is IngoingWaterTicketFragment.OnEquipmentListInteractionListener)
                holder.mView.setOnClickListener { mListener.onListInteractionListener(position) }
            else if (mListener is TransferWaterTicketFragment.OnEquipmentListInteractionListener)
                holder.mView.setOnClickListener { mListener.onListInteractionListener(position) }

            holder.selectItemDisclosure.visibility =  View.VISIBLE
        } else {
            // Cleared explicitly because a recycled row may still carry a handler from an earlier
            // editable bind.
            holder.mView.setOnClickListener(null)
            holder.selectItemDisclosure.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int  = equipment.size

    /**
     * Looks up the row's views once per holder so that each bind reuses them.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_name_text_view)
        val detailsLine1: TextView = mView.findViewById(R.id.item_details_text_view)
        val detailsLine2: TextView = mView.findViewById(R.id.item_details_second_text_view)
        var selectItemDisclosure: TextView  = mView.findViewById(R.id.item_select_item)
        var mItem: IrrigationEquipment? = null
    }
}
