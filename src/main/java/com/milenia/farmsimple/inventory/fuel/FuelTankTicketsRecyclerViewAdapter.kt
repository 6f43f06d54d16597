/*
 * Holds a fuel tank's tickets in three separate lists for ingoing, outgoing and transfer, and
 * shows only the list selected by ticketType. Stocktake tickets are never stored, and selecting
 * Stocktake shows no rows. addTicket, updateTicket and removeTicket pick a list by the ticket's
 * own type and match entries by id. None of the data methods notify the RecyclerView, so callers
 * must refresh it after changing tickets or the selected type. Transfer rows use fuelTankId and
 * farms to show the direction and name the other tank.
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
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper

class FuelTankTicketsRecyclerViewAdapter(
    private val mListener: FuelTankInventoryDetailFragment.OnFuelTankTicketListInteractionListener?
    ) : RecyclerView.Adapter<FuelTankTicketsRecyclerViewAdapter.ViewHolder>() {

    // Data
    private var fuelTankId = ""
    /**
     * Selects which list getItemCount, getTicket and onBindViewHolder read; it starts as Outgoing.
     */
    private var ticketType= TicketType.Outgoing
    private var farms: ArrayList<Farm> = arrayListOf()

    private var ingoingTickets: ArrayList<FuelTicket> = arrayListOf()
    private var outgoingTickets: ArrayList<FuelTicket> = arrayListOf()
    private var transferTickets: ArrayList<FuelTicket> = arrayListOf()

    /**
     * Compared with each transfer ticket's fromFuelTankId to decide whether fuel left or entered
     * this tank.
     */
    fun setFuelTankId(id: String) {
        this.fuelTankId = id
    }

    fun setFarms(farms: ArrayList<Farm>) {
        this.farms = farms
    }

    fun setTicketType(type: TicketType) {
        this.ticketType = type
    }

    // region Adapter Data Methods

    fun addTicket(ticket: FuelTicket) {
        // The list is chosen by the ticket's type, not the shown ticketType, so a ticket can be
        // stored without appearing. Stocktake tickets are dropped.
        when (ticket.type) {
            TicketType.Ingoing -> ingoingTickets.add(ticket)
            TicketType.Outgoing -> outgoingTickets.add(ticket)
            TicketType.Transfer -> transferTickets.add(ticket)
            TicketType.Stocktake -> return
        }
    }

    fun updateTicket(ticket: FuelTicket) {

        when (ticket.type) {
            TicketType.Ingoing -> {
                // Only replaces an entry already in the list for the ticket's current type; an
                // unknown id leaves the lists unchanged.
                val ticketIndex = ingoingTickets.indexOfFirst { it.id == ticket.id }
                if (ticketIndex > -1) {
                    ingoingTickets[ticketIndex] = ticket
                }
            }
            TicketType.Outgoing -> {
                val ticketIndex = outgoingTickets.indexOfFirst { it.id == ticket.id }
                if (ticketIndex > -1) {
                    outgoingTickets[ticketIndex] = ticket
                }
            }
            TicketType.Transfer -> {
                val ticketIndex = transferTickets.indexOfFirst { it.id == ticket.id }
                if (ticketIndex > -1) {
                    transferTickets[ticketIndex] = ticket
                }
            }
            TicketType.Stocktake -> return
        }

    }

    fun removeTicket(ticket: FuelTicket) {

        when (ticket.type) {
            TicketType.Ingoing -> {
                // Removes only the first entry with a matching id, and only from the list for the
                // ticket's type.
                val ticketIndex = ingoingTickets.indexOfFirst { it.id == ticket.id }
                if (ticketIndex > -1) {
                    ingoingTickets.removeAt(ticketIndex)
                }
            }
            TicketType.Outgoing -> {
                val ticketIndex = outgoingTickets.indexOfFirst { it.id == ticket.id }
                if (ticketIndex > -1) {
                    outgoingTickets.removeAt(ticketIndex)
                }
            }
            TicketType.Transfer -> {
                val ticketIndex = transferTickets.indexOfFirst { it.id == ticket.id }
                if (ticketIndex > -1) {
                    transferTickets.removeAt(ticketIndex)
                }
            }
            TicketType.Stocktake -> return
        }

    }

    /**
     * Returns null for a position past the end of the selected list, or when Stocktake is
     * selected.
     */
    fun getTicket(position: Int): FuelTicket? {
        var ticket: FuelTicket? = null

        when (ticketType) {
            TicketType.Ingoing -> if (position < ingoingTickets.size) ticket = ingoingTickets[position]
            TicketType.Outgoing -> if (position < outgoingTickets.size) ticket = outgoingTickets[position]
            TicketType.Transfer -> if (position < transferTickets.size) ticket = transferTickets[position]
            TicketType.Stocktake -> ticket = null
        }

        return ticket
    }

    /**
     * Each ticket is mapped through copy() into new lists, so later adds or removes on the
     * caller's lists do not change the adapter's lists.
     */
    fun setTickets(ingoing: ArrayList<FuelTicket>, outgoing: ArrayList<FuelTicket>, transfer: ArrayList<FuelTicket>) {
        this.clearTickets()
        this.ingoingTickets = ArrayList(ingoing.map { it.copy() })
        this.outgoingTickets = ArrayList(outgoing.map { it.copy() })
        this.transferTickets = ArrayList(transfer.map { it.copy() })
    }

    fun clearTickets() {
        this.ingoingTickets.clear()
        this.outgoingTickets.clear()
        this.transferTickets.clear()
    }

    /**
     * Orders each list newest first by date; lists with fewer than two tickets are left as they
     * are.
     */
    fun sortTickets() {
        if (this.ingoingTickets.size > 1) {
            this.ingoingTickets.sortByDescending { it.date }
        }

        if (this.outgoingTickets.size > 1) {
            this.outgoingTickets.sortByDescending { it.date }
        }

        if (this.transferTickets.size > 1) {
            this.transferTickets.sortByDescending { it.date }
        }
    }

    // endregion

    // region Adapter Methods
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_icon_threeline_simple, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // A null ticket leaves the row's views unbound.
        val ticket = this.getTicket(position) ?: return

        // Ticket Icon
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, ticket.type.colour())))
        holder.icon.setImageResource(ticket.type.fuelIcon())

        // Ticket Title
        holder.title.text = ticket.dateTimeString()

        // Ticket Info
        if (this.ticketType == TicketType.Transfer) {
            holder.secondLine.visibility = View.VISIBLE

            // When this tank is the source, the amount is negated (200 shows as "-200 <units>")
            // and the row names the destination tank from ticket.fuelTankId. Otherwise the amount
            // stays positive and the row names the source tank.
            if (ticket.fromFuelTankId == this.fuelTankId) {
                holder.firstLine.text = GeneralHelper.doubleToString(-ticket.amount) + " " + ticket.units.string()
                val fuelTank = GeneralHelper.getFuelTankFromFarms(ticket.fuelTankId, this.farms)
                if (fuelTank != null) {
                    holder.secondLine.text = "To " + fuelTank.name
                } else {
                    holder.secondLine.text = "To Fuel Tank Unknown"
                }
            } else {
                holder.firstLine.text = GeneralHelper.doubleToString(ticket.amount) + " " + ticket.units.string()
                val fuelTank = GeneralHelper.getFuelTankFromFarms(ticket.fromFuelTankId, this.farms)
                if (fuelTank != null) {
                    holder.secondLine.text = "From " + fuelTank.name
                } else {
                    holder.secondLine.text = "From Fuel Tank Unknown"
                }
            }

        } else {
            holder.firstLine.text = GeneralHelper.doubleToString(ticket.amount) + " " + ticket.units.string()
            // Visibility is set in both branches because recycled rows may still have the other
            // state from earlier binding.
            holder.secondLine.visibility = View.GONE
        }

        holder.mView.setOnClickListener {
            // Throws on click if the adapter was built with a null listener.
            mListener!!.onListInteractionListener(ticket)
        }
    }

    override fun getItemCount(): Int {

        // Must agree with getTicket: the row count is the size of the selected list, and zero for
        // Stocktake.
        return when (ticketType) {
            TicketType.Ingoing -> ingoingTickets.size
            TicketType.Outgoing -> outgoingTickets.size
            TicketType.Transfer -> transferTickets.size
            TicketType.Stocktake -> 0
        }
    }
    // endregion

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * These ids must exist in item_icon_threeline_simple, the layout inflated in
         * onCreateViewHolder.
         */
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val title: TextView = mView.findViewById(R.id.item_title_text_view)
        val firstLine: TextView = mView.findViewById(R.id.item_details_text_view)
        val secondLine: TextView = mView.findViewById(R.id.item_details_second_text_view)
    }
}
