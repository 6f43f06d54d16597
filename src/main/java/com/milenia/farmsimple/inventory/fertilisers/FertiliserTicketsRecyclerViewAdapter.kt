/*
 * Feeds a RecyclerView with fertiliser tickets, keeping ingoing and outgoing tickets in separate
 * lists and showing only the list picked by the current ticket type. Callers fill the lists with
 * setTickets, addTicket, updateTicket or removeTicket, may call sortTickets, and switch lists with
 * setTicketType. None of these notifies the RecyclerView, so the caller must trigger a refresh
 * afterwards. getItemCount and getTicket both key off the same ticket type, which lets
 * onBindViewHolder assume every bound position has a ticket.
 */
package com.milenia.farmsimple.inventory.fertilisers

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
import com.milenia.farmsimple.models.inventory.ChemicalTicketSubType
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.TicketType

class FertiliserTicketsRecyclerViewAdapter(private val mListener: FertiliserInventoryDetailFragment.OnFertiliserTicketListInteractionListener?) : RecyclerView.Adapter<FertiliserTicketsRecyclerViewAdapter.ViewHolder>() {

    /**
     * Picks which list is shown, starting on ingoing; Stocktake and Transfer have no list, so they
     * show an empty view.
     */
    private var ticketType: TicketType = TicketType.Ingoing
    private var ingoingTickets: ArrayList<FertiliserTicket> = ArrayList()
    private var outgoingTickets: ArrayList<FertiliserTicket> = ArrayList()

    fun setTicketType(type: TicketType) {
        ticketType = type
    }

    /**
     * Tickets of any type other than Ingoing or Outgoing are dropped without notice, since only
     * those two kinds have lists.
     */
    fun addTicket(ticket: FertiliserTicket) {
        if (ticket.type == TicketType.Ingoing) {
            ingoingTickets.add(ticket)
        } else if (ticket.type == TicketType.Outgoing){
            outgoingTickets.add(ticket)
        }
    }

    /**
     * Swaps in the new ticket at the index of the stored ticket with the same id, so its position
     * in the list is kept; an unknown id or a type without a list changes nothing.
     */
    fun updateTicket(ticket: FertiliserTicket) {
        when (ticket.type) {
            TicketType.Ingoing -> {
                val i = ingoingTickets.indexOfFirst { it.id == ticket.id }
                if (i > -1) {
                    ingoingTickets[i] = ticket
                }
            }
            TicketType.Outgoing -> {
                val i = outgoingTickets.indexOfFirst { it.id == ticket.id }
                if (i > -1) {
                    outgoingTickets[i] = ticket
                }
            }
            else -> {}
        }
    }

    /**
     * Removes only the first ticket whose id matches, and does nothing when no id matches or the
     * type has no list.
     */
    fun removeTicket(ticket: FertiliserTicket) {
        when (ticket.type) {
            TicketType.Ingoing -> {
                val i = ingoingTickets.indexOfFirst { it.id == ticket.id }
                if (i > -1) {
                    ingoingTickets.removeAt(i)
                }
            }
            TicketType.Outgoing -> {
                val i = outgoingTickets.indexOfFirst { it.id == ticket.id }
                if (i > -1) {
                    outgoingTickets.removeAt(i)
                }
            }
            else -> {}
        }
    }

    /**
     * Indexes into the list for the current type, e.g. Outgoing with 3 tickets gives
     * outgoingTickets[2] for position 2 but null for position 3; Stocktake and Transfer always
     * give null.
     */
    fun getTicket(position: Int): FertiliserTicket? {
        when (ticketType) {
            TicketType.Ingoing -> {
                if (position < ingoingTickets.size) {
                    return ingoingTickets[position]
                }
            }
            TicketType.Outgoing -> {
                if (position < outgoingTickets.size) {
                    return outgoingTickets[position]
                }
            }
            else -> {}
        }
        return null
    }

    /**
     * Builds new lists from copy() of each ticket, so the adapter never holds the caller's list
     * objects.
     */
    fun setTickets(ingoing: ArrayList<FertiliserTicket>, outgoing: ArrayList<FertiliserTicket>) {
        clearTickets()
        ingoingTickets = ArrayList(ingoing.map { it.copy() })
        outgoingTickets = ArrayList(outgoing.map { it.copy() })
    }

    fun clearTickets() {
        ingoingTickets.clear()
        outgoingTickets.clear()
    }

    /**
     * Orders both lists by date, newest first; the size check only skips lists too short to
     * reorder.
     */
    fun sortTickets() {
        if (ingoingTickets.size > 1) ingoingTickets.sortByDescending { it.date }
        if (outgoingTickets.size > 1) outgoingTickets.sortByDescending { it.date }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_icon_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    /**
     * The !! relies on getItemCount using the same ticket type and list sizes as getTicket, so
     * only positions that hold a ticket get bound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ticket = getTicket(position)!!

        holder.title.text = ticket.dateTimeString()
        when (ticketType) {
            TicketType.Ingoing -> {
                ImageViewCompat.setImageTintList(holder.icon,
                        ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context,
                                R.color.ingoing_ticket_colour)))
                holder.icon.setImageResource(R.drawable.ic_fertiliser_ticket_ingoing)
                holder.subtitle.text = ticket.supplier
            }
            TicketType.Outgoing -> {
                ImageViewCompat.setImageTintList(holder.icon,
                        ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context,
                                R.color.outgoing_ticket_colour)))
                holder.icon.setImageResource(R.drawable.ic_fertiliser_ticket_outgoing)
                // Outgoing tickets returned to the supplier show a fixed label instead of the job
                // description.
                if (ticket.subType == ChemicalTicketSubType.Returned) {
                    holder.subtitle.text = "Returned to Supplier"
                } else {
                    holder.subtitle.text = ticket.jobDescription
                }
            }
            // Not reached while getItemCount reports 0 for Stocktake.
            TicketType.Stocktake -> {
                ImageViewCompat.setImageTintList(holder.icon,
                        ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context,
                                R.color.stocktake_ticket_colour)))
                holder.icon.setImageResource(R.drawable.ic_fertiliser_ticket_stocktake)
            }
            else -> {}
        }

        // The listener is set again on every bind, so a recycled row reports the ticket it
        // currently shows rather than an earlier one.
        with(holder.mView) {
            setOnClickListener {
                mListener!!.onListInteractionListener(ticket)
            }
        }
    }

    /**
     * This when has no else, so a new TicketType value will not compile until its count is decided
     * here.
     */
    override fun getItemCount(): Int {
        return when (ticketType) {
            TicketType.Ingoing -> ingoingTickets.size
            TicketType.Outgoing -> outgoingTickets.size
            TicketType.Stocktake -> 0
            TicketType.Transfer -> 0
        }
    }

    /**
     * Looks up the icon and both text views once per inflated row, so each bind reuses them
     * instead of searching the layout again.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val title: TextView = mView.findViewById(R.id.item_title_text_view)
        val subtitle: TextView = mView.findViewById(R.id.item_subtitle_text_view)
    }
}
