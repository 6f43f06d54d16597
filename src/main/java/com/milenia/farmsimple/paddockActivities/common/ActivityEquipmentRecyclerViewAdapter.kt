/*
 * Shows activity equipment entries as two-line rows and forwards row taps to a listener. The
 * caller supplies a list with setEquipment and toggles editing with setCanEdit. onBindViewHolder
 * builds each row's subtitle from the item's hours, or else its mileage, or else the equipment
 * type looked up in GeneralHelper.equipment. The listener is typed Any?, so binding checks it
 * against four fragment listener interfaces and attaches a click handler only when editing is
 * allowed and one of them matches. None of the setters notifies the RecyclerView, so the caller
 * must do that after changing the data or the edit flag.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.paddockActivities.harvest.HarvestDetailFragment
import com.milenia.farmsimple.paddockActivities.maintenance.MaintenanceDetailFragment
import com.milenia.farmsimple.paddockActivities.planting.PlantingDetailFragment
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingDetailFragment
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * [RecyclerView.Adapter] that displays [PlantingEquipment] items and reports clicks
 * to the equipment list listener of the planting, spreading, harvest or maintenance
 * detail fragment.
 */
class ActivityEquipmentRecyclerViewAdapter(
    private val mListener: Any?)
    : RecyclerView.Adapter<ActivityEquipmentRecyclerViewAdapter.ViewHolder>() {

    /**
     * setEquipment replaces this by reference, so after that call it is the caller's own list
     * object.
     */
    private var equipment = ArrayList<PlantingEquipment>()
    private var canEdit = true

    fun setEquipment(equipment: ArrayList<PlantingEquipment>) {
        this.equipment = equipment
    }

    /**
     * Empties the stored list in place, and because setEquipment keeps the caller's reference,
     * this empties the caller's list too.
     */
    fun clearEquipment() {
        equipment.clear()
    }

    /**
     * When false, newly bound rows get no click handler, and rows already on screen keep theirs
     * until they are bound again.
     */
    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = equipment[position]
        holder.mItem = item
        holder.description.text = item.name
        var detail = ""
        // Add any field activity equipment hours / millage
        if (item.startHours > 0) {
            detail = "Start: ${GeneralHelper.doubleToString(item.startHours)} hrs"
            if (item.finishHours > 0) {
                detail += ", Finish: ${GeneralHelper.doubleToString(item.finishHours)} hrs"
                detail += ", Total: ${GeneralHelper.doubleToString(item.finishHours - item.startHours)} hrs"
            }

        } else if (item.startMilage > 0) {
            detail = "Start: ${GeneralHelper.doubleToString(item.startMilage)} ${item.milageUnits.string()}"
            if (item.finishMilage > 0) {
                detail += ", Finish: ${GeneralHelper.doubleToString(item.finishMilage)} ${item.milageUnits.string()}"
                detail += ", Total: ${GeneralHelper.doubleToString(item.finishMilage - item.startMilage)} ${item.milageUnits.string()}"
            }
        } else {
            // With no hours or mileage recorded, the row shows the equipment type found by id, or
            // "Type Unknown" when there is no match or the type is empty.
            val equipment: Equipment? = GeneralHelper.getEquipment(item.equipmentId, GeneralHelper.equipment)
            detail = if (equipment != null && equipment.type.isNotEmpty()) {
                "Type: ${equipment.type}"
            } else {
                "Type Unknown"
            }
        }
        holder.detail.text = detail
        holder.description.setTextColor(Color.DKGRAY)
        holder.detail.setTextColor(Color.DKGRAY)
        // Row views are recycled, so the previous listener and clickable state are cleared first;
        // otherwise a read-only row could keep an earlier click handler.
        holder.mView.setOnClickListener(null)
        holder.mView.isClickable = false
        if (canEdit) {
            // Each branch makes the same call but needs its own smart cast to a different
            // interface; a null or unmatched listener leaves the row unclickable.
            when (mListener) {
                is PlantingDetailFragment.OnEquipmentListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        // The position is captured at bind time, so it is the item's index as of
                        // the last bind.
                        mListener.onListInteractionListener(position)
                    }
                }
                is SpreadingDetailFragment.OnEquipmentListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        mListener.onListInteractionListener(position)
                    }
                }
                is HarvestDetailFragment.OnEquipmentListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        mListener.onListInteractionListener(position)
                    }
                }
                is MaintenanceDetailFragment.OnEquipmentListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        mListener.onListInteractionListener(position)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int = equipment.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val description = mView.findViewById<View>(R.id.item_title) as TextView
        val detail = mView.findViewById<View>(R.id.item_subtitle) as TextView
        /**
         * Holds the item last bound to this row; this adapter never reads it.
         */
        var mItem: PlantingEquipment? = null

    }
}
