/*
 * Shows water tickets in a RecyclerView, keeping incoming and outgoing tickets in two separate
 * lists and displaying only the list chosen by ticketType. Callers fill or change the lists with
 * setTickets, addTicket, updateTicket, removeTicket and sortTickets, and switch lists with
 * setTicketType. None of these methods calls a notify method, so the caller has to refresh the
 * adapter after each change. The item count, row lookup and binding all read the same selected
 * list, so a position always indexes into the list that is currently shown. Tapping a row hands
 * its ticket to the listener.
 */
package com.milenia.farmsimple.inventory.water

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
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.inventory.WaterTicket
import com.milenia.farmsimple.utils.GeneralHelper

class WaterStorageTicketsRecyclerViewAdapter(
    private val mListener: WaterStorageInventoryDetailFragment.OnTicketListInteractionListener?) :
        RecyclerView.Adapter<WaterStorageTicketsRecyclerViewAdapter.ViewHolder>() {

    /**
     * Tickets are split by type on insert, so each list holds only one type and positions from the
     * RecyclerView never mix the two.
     */
    private var ingoingTickets = ArrayList<WaterTicket>()
    private var outgoingTickets = ArrayList<WaterTicket>()

    /**
     * Selects the list used by getItemCount, getTicket and onBindViewHolder; any other type, such
     * as Transfer, shows an empty list.
     */
    private var ticketType: TicketType = TicketType.Ingoing

    fun setTicketType(type: TicketType) {
        ticketType = type
    }

    /**
     * Tickets of any type other than Ingoing or Outgoing are silently dropped, and there is no id
     * check, so adding the same ticket twice gives two rows.
     */
    fun addTicket(ticket: WaterTicket) {
        when (ticket.type) {
            TicketType.Ingoing -> ingoingTickets.add(ticket)
            TicketType.Outgoing -> outgoingTickets.add(ticket)
            else -> {}
        }
    }

    /**
     * The ticket is looked up by id only in the list for its current type, so one whose type has
     * changed is not found and nothing is moved between lists.
     */
    fun updateTicket(ticket: WaterTicket) {
        when (ticket.type) {
            TicketType.Ingoing -> {
                val index = ingoingTickets.indexOfFirst { it.id == ticket.id }
                if (index > -1) {
                    ingoingTickets[index] = ticket
                }
            }
            TicketType.Outgoing -> {
                val index = outgoingTickets.indexOfFirst { it.id == ticket.id }
                if (index > -1) {
                    outgoingTickets[index] = ticket
                }
            }
            else -> {}
        }
    }

    /**
     * Removes only the first entry with a matching id; an unknown id leaves both lists unchanged.
     */
    fun removeTicket(ticket: WaterTicket) {
        when (ticket.type) {
            TicketType.Ingoing -> {
                val index = ingoingTickets.indexOfFirst { it.id == ticket.id }
                if (index > -1) {
                    ingoingTickets.removeAt(index)
                }
            }
            TicketType.Outgoing -> {
                val index = outgoingTickets.indexOfFirst { it.id == ticket.id }
                if (index > -1) {
                    outgoingTickets.removeAt(index)
                }
            }
            else -> {}
        }
    }

    /**
     * Returns null instead of throwing when position is at or past the end of the selected list,
     * e.g. position 3 with 3 tickets.
     */
    fun getTicket(position: Int): WaterTicket? {
        return when (ticketType) {
            TicketType.Ingoing -> {
                if (position < ingoingTickets.size) {
                    ingoingTickets[position]
                } else {
                    null
                }
            }
            TicketType.Outgoing -> {
                if (position < outgoingTickets.size) {
                    outgoingTickets[position]
                } else {
                    null
                }
            }
            else -> null
        }
    }

    /**
     * The adapter stores the result of copy() for each ticket, not the caller's list objects, and
     * replaces both lists at once.
     */
    fun setTickets(ingoing: ArrayList<WaterTicket>, outgoing: ArrayList<WaterTicket>) {
        clearTickets()
        this.ingoingTickets = ArrayList(ingoing.map { it.copy() })
        this.outgoingTickets = ArrayList(outgoing.map { it.copy() })
    }

    fun clearTickets() {
        ingoingTickets.clear()
        outgoingTickets.clear()
    }

    /**
     * Newest first: dates 1, 5, 3 become 5, 3, 1; lists with fewer than two tickets are left as
     * they are.
     */
    fun sortTickets() {
        if (ingoingTickets.size > 1) {
            ingoingTickets.sortByDescending { it.date }
        }
        if (outgoingTickets.size > 1) {
            outgoingTickets.sortByDescending { it.date }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline_disclosure, parent, false)

        return ViewHolder(view)
    }

    /**
     * The icon and tint are set on every bind because holders are recycled between rows.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ticket = getTicket(position)

        when (ticketType) {
            TicketType.Ingoing -> {
                ImageViewCompat.setImageTintList(
                    holder.icon, ColorStateList.valueOf(
                        ContextCompat.getColor(
                            holder.icon.context,
                            R.color.ingoing_ticket_colour
                        )
                    )
                )
                holder.icon.setImageResource(R.drawable.ic_water_ticket_ingoing)
            }
            TicketType.Outgoing -> {
                ImageViewCompat.setImageTintList(
                    holder.icon, ColorStateList.valueOf(
                        ContextCompat.getColor(
                            holder.icon.context,
                            R.color.outgoing_ticket_colour
                        )
                    )
                )
                holder.icon.setImageResource(R.drawable.ic_water_ticket_outgoing)
            }
            else -> {}
        }

        // The title reads as "date, time"; the !! throws if position has no ticket in the selected
        // list.
        holder.title.text = "${ticket!!.dateString()}, ${ticket.timeString()}"
        holder.subtitle.text = "${GeneralHelper.doubleToString(ticket.amount)} ${ticket.units.string()}"

        // The listener is reset on each bind, so a recycled row reports the ticket it now shows; a
        // null listener makes the tap throw.
        holder.mView.setOnClickListener {
            mListener!!.onListInteractionListener(ticket)
        }
    }

    /**
     * Must agree with getTicket, which reads the same list, or binding would hit a null ticket.
     */
    override fun getItemCount(): Int {
        return when (ticketType) {
            TicketType.Ingoing -> {
                ingoingTickets.size
            }
            TicketType.Outgoing -> {
                outgoingTickets.size
            }
            else -> 0
        }
    }

    /**
     * Looks up the three row views once, when the holder is created, rather than on every bind.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val title: TextView = mView.findViewById(R.id.item_title_text_view)
        val subtitle: TextView = mView.findViewById(R.id.item_subtitle_text_view)

    }
}
