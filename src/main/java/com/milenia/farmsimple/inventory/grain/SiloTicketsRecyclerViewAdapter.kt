/*
 * Lists the tickets of one silo, keeping ingoing, outgoing and transfer tickets in separate lists
 * and showing whichever list ticketType selects. setTickets replaces all three lists with copies.
 * addTicket, updateTicket and removeTicket route one ticket by its own type and match it by id.
 * getItemCount, getTicket and binding all read the selected list, so setTicketType switches what
 * is shown. No method here calls a notify method, so the caller must refresh the RecyclerView
 * after any change.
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
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketSilo
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper

class SiloTicketsRecyclerViewAdapter(private val mListener: OnListInteractionListener?) : RecyclerView.Adapter<SiloTicketsRecyclerViewAdapter.ViewHolder>() {

    private var ingoingTickets: ArrayList<Ticket> = ArrayList()
    private var outgoingTickets: ArrayList<Ticket> = ArrayList()
    private var transferTickets: ArrayList<Ticket> = ArrayList()

    /**
     * Chooses which list is counted and bound; starts as Ingoing.
     */
    private var ticketType = TicketType.Ingoing
    /**
     * While empty, multi-silo tickets show their whole amount rather than one silo's share.
     */
    private var siloId: String = ""

    /**
     * Implemented by the host to receive the ticket of a tapped row.
     */
    interface OnListInteractionListener {
        fun onListInteractionListener(ticket: Ticket)
    }

    fun setSiloId(inSilo: String) {
        siloId = inSilo
    }

    fun setTicketType(type: TicketType) {
        ticketType = type
    }

    /**
     * Tickets of any other type are dropped. There is no id check, so adding the same ticket twice
     * lists it twice.
     */
    fun addTicket(ticket: Ticket) {
        when (ticket.type) {
            TicketType.Ingoing -> { ingoingTickets.add(ticket) }
            TicketType.Outgoing -> { outgoingTickets.add(ticket) }
            TicketType.Transfer -> { transferTickets.add(ticket) }
            else -> { }
        }
    }

    /**
     * Replaces the first ticket with the same id in the list for the incoming ticket's type. If
     * the ticket's type changed, its old entry stays in the old list and nothing is replaced.
     */
    fun updateTicket(ticket: Ticket) {
        when(ticket.type) {
            TicketType.Ingoing -> {
                val ticketIndex = ingoingTickets.indexOfFirst { it.id == ticket.id }
                if (ticketIndex > -1) { ingoingTickets[ticketIndex] = ticket }
            }
            TicketType.Outgoing -> {
                val ticketIndex = outgoingTickets.indexOfFirst { it.id == ticket.id }
                if (ticketIndex > -1) { outgoingTickets[ticketIndex] = ticket }
            }
            TicketType.Transfer -> {
                val ticketIndex = transferTickets.indexOfFirst { it.id == ticket.id }
                if (ticketIndex > -1) { transferTickets[ticketIndex] = ticket }
            }
            else -> { }
        }
    }

    /**
     * Only the first ticket with a matching id is removed, and only from the list for the given
     * ticket's type.
     */
    fun removeTicket(ticket: Ticket) {
        when(ticket.type) {
            TicketType.Ingoing -> {
                val ticketIndex = ingoingTickets.indexOfFirst { it.id == ticket.id }
                if (ticketIndex > -1) { ingoingTickets.removeAt(ticketIndex) }
            }
            TicketType.Outgoing -> {
                val ticketIndex = outgoingTickets.indexOfFirst { it.id == ticket.id }
                if (ticketIndex > -1) { outgoingTickets.removeAt(ticketIndex) }
            }
            TicketType.Transfer -> {
                val ticketIndex = transferTickets.indexOfFirst { it.id == ticket.id }
                if (ticketIndex > -1) { transferTickets.removeAt(ticketIndex) }
            }
            else -> { }
        }
    }

    /**
     * Returns null past the end of the selected list and for a type with no list.
     */
    fun getTicket(position: Int): Ticket? {
        return when (ticketType) {
            TicketType.Ingoing -> { if (position < ingoingTickets.size) { ingoingTickets[position] } else { null } }
            TicketType.Outgoing -> { if (position < outgoingTickets.size) { outgoingTickets[position] } else { null } }
            TicketType.Transfer -> { if (position < transferTickets.size) { transferTickets[position] } else { null } }
            else -> { null }
        }
    }

    /**
     * Each ticket is copied with copy() into a new list, so later changes to the caller's lists do
     * not alter what this adapter holds.
     */
    fun setTickets(ingoing: ArrayList<Ticket>, outgoing: ArrayList<Ticket>, transfer: ArrayList<Ticket>) {
        clearTickets()
        this.ingoingTickets = ArrayList(ingoing.map { it.copy() })
        this.outgoingTickets = ArrayList(outgoing.map { it.copy() })
        this.transferTickets = ArrayList(transfer.map { it.copy() })
    }

    fun clearTickets() {
        this.ingoingTickets.clear()
        this.outgoingTickets.clear()
        this.transferTickets.clear()
    }

    fun sortTickets() {
        // The comparator compares b to a, so tickets end up newest date first; lists of 0 or 1 are
        // skipped.
        if (this.ingoingTickets.size > 1) { this.ingoingTickets.sortWith(Comparator { a, b -> compareValues(b.date, a.date) }) }
        if (this.outgoingTickets.size > 1) { this.outgoingTickets.sortWith(Comparator { a, b -> compareValues(b.date, a.date) }) }
        if (this.transferTickets.size > 1) { this.transferTickets.sortWith(Comparator { a, b -> compareValues(b.date, a.date) }) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_icon_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ticket = getTicket(position)
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, ticketType.colour())))
        holder.icon.setImageResource(ticketType.icon())
        // Non-null because RecyclerView binds only positions below getItemCount, which reads the
        // same selected list.
        holder.title.text = ticket!!.dateString()
        // first is the ticket's amount and second marks it as confirmed, which adds the
        // "(Confirmed)" suffix below.
        val amount = ticket.getAmount()
        // For a multi-silo ticket with siloId set, only this silo's share is shown, worked out
        // from siloAmountsType and the ticket total. The subtitle is blank if the silo is not on
        // the ticket, and this branch never shows "(Confirmed)".
        if (ticket.subType == TicketSubType.MultipleSilos && siloId.isNotEmpty()) {
            val ticketSilo: TicketSilo? = ticket.ticketSilos.firstOrNull { it.id == siloId }
            if (ticketSilo != null) {
                val actualAmount = ticketSilo.actualAmount(ticket.siloAmountsType, amount.first)
                holder.subtitle.text = GeneralHelper.doubleToString(actualAmount) + " ${SiloUnits.Tonnes.string()}"
            } else {
                holder.subtitle.text = ""
            }
        } else {
            if (amount.second) { holder.subtitle.text = GeneralHelper.doubleToString(amount.first) + " ${SiloUnits.Tonnes.string()}" + " (Confirmed)" }
            else { holder.subtitle.text = GeneralHelper.doubleToString(amount.first) + " ${SiloUnits.Tonnes.string()}" }
        }

        holder.mView.setOnClickListener { mListener!!.onListInteractionListener(ticket) }
    }

    override fun getItemCount(): Int {
        return when (ticketType) {
            TicketType.Ingoing -> { ingoingTickets.size }
            TicketType.Outgoing -> { outgoingTickets.size }
            TicketType.Transfer -> { transferTickets.size }
            // Stocktake has no list here, so selecting it always shows zero rows.
            TicketType.Stocktake -> { 0 }
        }
    }

    /**
     * Child views are looked up once per holder and reused on every bind.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val title: TextView = mView.findViewById(R.id.item_title_text_view)
        val subtitle: TextView = mView.findViewById(R.id.item_subtitle_text_view)
    }
}
