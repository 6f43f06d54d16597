/*
 * Holds a chemical's ingoing and outgoing tickets in two lists and shows one of them at a time as
 * rows in a RecyclerView, chosen by setTicketType. Callers load the lists with setTickets or
 * change them one ticket at a time with addTicket, updateTicket and removeTicket, matching tickets
 * by id. Callers can also sort both lists newest first. None of these methods notifies the
 * RecyclerView, so the caller must do so after changing the type or the data. Binding tints and
 * labels each row by the shown type and sends taps to the detail fragment's listener.
 */
package com.milenia.farmsimple.inventory.chemicals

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
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.ChemicalTicketSubType
import com.milenia.farmsimple.models.inventory.TicketType

class ChemicalTicketsRecyclerViewAdapter(private val mListener: ChemicalInventoryDetailFragment.OnChemicalTicketListInteractionListener?) : RecyclerView.Adapter<ChemicalTicketsRecyclerViewAdapter.ViewHolder>() {

    /**
     * Selects which list getTicket and getItemCount read; Stocktake and Transfer show no rows.
     */
    private var ticketType: TicketType = TicketType.Ingoing
    private var ingoingTickets: ArrayList<ChemicalTicket> = ArrayList()
    private var outgoingTickets: ArrayList<ChemicalTicket> = ArrayList()

    fun setTicketType(type: TicketType) {
        this.ticketType = type
    }

    /**
     * Tickets of any other type are silently dropped, since only these two lists exist.
     */
    fun addTicket(ticket: ChemicalTicket) {
        if (ticket.type == TicketType.Ingoing) {
            ingoingTickets.add(ticket)
        } else if (ticket.type == TicketType.Outgoing) {
            outgoingTickets.add(ticket)
        }
    }

    /**
     * Replaces the stored ticket whose id matches; if none matches or the type has no list,
     * nothing changes.
     */
    fun updateTicket(ticket: ChemicalTicket) {
        val index: Int
        when (ticket.type) {
            TicketType.Ingoing -> {
                index = ingoingTickets.indexOfFirst { it.id == ticket.id }
                if (index > -1) ingoingTickets[index] = ticket
            }
            TicketType.Outgoing -> {
                index = outgoingTickets.indexOfFirst { it.id == ticket.id }
                if (index > -1) outgoingTickets[index] = ticket
            }
            else -> {}
        }
    }

    /**
     * Removes only the first ticket with a matching id.
     */
    fun removeTicket(ticket: ChemicalTicket) {
        val index: Int
        when (ticket.type) {
            TicketType.Ingoing -> {
                index = ingoingTickets.indexOfFirst { it.id == ticket.id }
                if (index > -1) ingoingTickets.removeAt(index)
            }
            TicketType.Outgoing -> {
                index = outgoingTickets.indexOfFirst { it.id == ticket.id }
                if (index > -1) outgoingTickets.removeAt(index)
            }
            else -> {}
        }
    }

    /**
     * Returns null when position is past the end of the shown list or when the shown type has no
     * list.
     */
    private fun getTicket(position: Int): ChemicalTicket? {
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
     * The old lists are emptied first, then the adapter keeps its own lists holding each ticket's
     * copy() result.
     */
    fun setTickets(ingoing: ArrayList<ChemicalTicket>, outgoing: ArrayList<ChemicalTicket>) {
        clearTickets()
        ingoingTickets = ArrayList(ingoing.map { it.copy() })
        outgoingTickets = ArrayList(outgoing.map { it.copy() })
    }

    fun clearTickets() {
        ingoingTickets.clear()
        outgoingTickets.clear()
    }

    /**
     * Orders each list by date, latest first; lists of zero or one ticket are left as they are.
     */
    fun sortTickets() {
        if (ingoingTickets.count() > 1) {
            ingoingTickets.sortByDescending { it.date }
        }
        if (outgoingTickets.count() > 1) {
            outgoingTickets.sortByDescending { it.date }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_icon_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Non-null because getItemCount bounds position by the size of the same list getTicket
        // reads.
        val ticket = getTicket(position)!!
        holder.title.text = ticket.dateTimeString()

        when (ticketType) {
            TicketType.Ingoing -> {
                ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.ingoing_ticket_colour)))
                holder.icon.setImageResource(R.drawable.ic_chemical_ticket_ingoing)
                // Subtitle visibility is set in each typed branch because recycled holders may
                // still carry a previous row's state.
                if (ticket.supplier.isNotEmpty()) {
                    holder.subtitle.text = ticket.supplier
                    holder.subtitle.visibility = View.VISIBLE
                } else {
                    holder.subtitle.visibility = View.GONE
                }
            }
            TicketType.Outgoing -> {
                ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.outgoing_ticket_colour)))
                holder.icon.setImageResource(R.drawable.ic_chemical_ticket_outgoing)
                // Returned tickets show a fixed label instead of the spray log description.
                if (ticket.subType == ChemicalTicketSubType.Returned) {
                    holder.subtitle.text = "Returned to Supplier"
                } else {
                    holder.subtitle.text = ticket.sprayLogDescription
                }
                holder.subtitle.visibility = View.VISIBLE
            }
            TicketType.Stocktake -> {
                ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.stocktake_ticket_colour)))
                holder.icon.setImageResource(R.drawable.ic_chemical_ticket_stocktake)
                holder.subtitle.visibility = View.GONE
            }
            else -> {}
        }

        with(holder.mView) {
            setOnClickListener {
                // Passes the ticket captured at bind time, not one looked up when the tap happens.
                mListener!!.onListInteractionListener(ticket)
            }
        }
    }

    override fun getItemCount(): Int {
        return when (ticketType) {
            TicketType.Ingoing -> ingoingTickets.size
            TicketType.Outgoing -> outgoingTickets.size
            TicketType.Stocktake -> 0
            TicketType.Transfer -> 0
        }
    }

    /**
     * Holds the icon, title and subtitle views of one item_icon_twoline_disclosure row.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val title: TextView = mView.findViewById<View>(R.id.item_title_text_view) as TextView
        val subtitle: TextView = mView.findViewById<View>(R.id.item_subtitle_text_view) as TextView
    }
}
