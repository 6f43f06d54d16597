/*
 * Lists fuel tickets in reverse order of the fuelTickets list, one two-line row per ticket: the
 * first line holds date and operator, the second the matching equipment description with amount
 * and units. The caller fills fuelTickets and equipment directly, and nothing here calls a notify
 * method when they change. Clicks go to a listener passed as Any. It is matched against six
 * detail-fragment listener interfaces and receives the ticket's index in fuelTickets. When canEdit
 * is false, rows are not clickable.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.paddockActivities.harvest.HarvestDetailFragment
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationDetailFragment
import com.milenia.farmsimple.paddockActivities.maintenance.MaintenanceDetailFragment
import com.milenia.farmsimple.paddockActivities.planting.PlantingDetailFragment
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogDetailFragment
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingDetailFragment
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * [RecyclerView.Adapter] that lists fuel tickets in reverse order and passes clicks
 * to the activity detail fragment's fuel ticket listener.
 */
class ActivityFuelTicketRecyclerViewAdapter(
    private val mListener: Any?
) : RecyclerView.Adapter<ActivityFuelTicketRecyclerViewAdapter.ViewHolder>() {
    /**
     * Changing this list from outside does not refresh the view, so the caller must notify the
     * adapter itself.
     */
    var fuelTickets = arrayListOf<FuelTicket>()
    var canEdit = true
    /**
     * Used only as a lookup table from ticket.equipmentId to a description; it is never displayed
     * on its own.
     */
    var equipment = arrayListOf<Equipment>()

    /**
     * Empties the list without notifying, so visible rows go stale until the caller refreshes the
     * adapter.
     */
    fun clearFuelTickets(){
        fuelTickets.clear()
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (fuelTickets.size > 0) {

            // The list is shown last ticket first
            val invPosition = fuelTickets.size - 1 - position
            // Maps the adapter position to a list index: with 5 tickets, position 0 reads index 4
            // and position 4 reads index 0.
            val ticket = fuelTickets[invPosition]
            holder.fuelTicket = ticket
            holder.description.setTextColor(Color.DKGRAY)
            holder.description.text = "${ticket.dateString()}, ${ticket.operatorName}"

            var equipDescription = ""
            // The loop does not stop at a match, so if ids repeat, the last equipment with that id
            // supplies the description. With no match, the row shows only amount and units.
            for (equipment in equipment) {
                if (ticket.equipmentId == equipment.id) {
                    equipDescription = "${equipment.description()}, "
                }
            }
            equipDescription += "${GeneralHelper.doubleToString(ticket.amount)} ${ticket.units.string()}"
            holder.detail.text = equipDescription

            if (canEdit) {
                // A listener that matches none of these types, including null, gets no click
                // handler attached.
                when (mListener) {
                    is SprayLogDetailFragment.OnFuelTicketListInteractionListener -> {
                        holder.mView.setOnClickListener {
                            // Passes invPosition, the index into fuelTickets, not the adapter
                            // position, so the receiver can index the same list directly.
                            mListener.onListInteractionListener(invPosition)
                        }
                    }
                    is PlantingDetailFragment.OnFuelTicketListInteractionListener -> {
                        holder.mView.setOnClickListener {
                            mListener.onListInteractionListener(invPosition)
                        }
                    }
                    is SpreadingDetailFragment.OnFuelTicketListInteractionListener -> {
                        holder.mView.setOnClickListener {
                            mListener.onListInteractionListener(invPosition)
                        }
                    }
                    is HarvestDetailFragment.OnFuelTicketListInteractionListener -> {
                        holder.mView.setOnClickListener {
                            mListener.onListInteractionListener(invPosition)
                        }
                    }
                    is MaintenanceDetailFragment.OnFuelTicketListInteractionListener -> {
                        holder.mView.setOnClickListener {
                            mListener.onListInteractionListener(invPosition)
                        }
                    }
                    is IrrigationDetailFragment.OnFuelTicketListInteractionListener -> {
                        holder.mView.setOnClickListener {
                            mListener.onListInteractionListener(invPosition)
                        }
                    }
                }
            } else {
                // Setting a click listener also makes a view clickable, so clickability is
                // switched off explicitly after the listener is removed.
                holder.mView.setOnClickListener(null)
                holder.mView.isClickable = false
            }
        }
    }

    override fun getItemCount(): Int = fuelTickets.size


    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var fuelTicket: FuelTicket? = null
        val description: TextView = mView.findViewById(R.id.item_title)
        val detail: TextView = mView.findViewById(R.id.item_subtitle)
    }
}
