/*
 * Lists outgoing grain tickets for a contract chart: each row shows the ticket's date, amount and
 * trait summary, with a colour swatch that matches the chart. Callers fill the adapter with
 * setTickets or addTicket and with setTraitTotals, optionally call sortTickets, and then notify
 * the RecyclerView themselves, because none of these methods call any notify method. The trait
 * list is read by row position alongside the ticket list. A row tap passes its ticket to the
 * listener.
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
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * [RecyclerView.Adapter] that can display a [Ticket] and makes a call to the
 * specified [ContractChartDialogFragment.OnContractChartTicketListInteractionListener].
 */
class ContractChartTicketsRecyclerViewAdapter(
        private val mListener: ContractChartDialogFragment.OnContractChartTicketListInteractionListener?) : RecyclerView.Adapter<ContractChartTicketsRecyclerViewAdapter.ViewHolder>() {

    /**
     * Holds the adapter's own list, so a caller's list is never bound directly.
     */
    private var outgoingTickets = arrayListOf<Ticket>()
    /**
     * Matched to tickets by index, so it must have an entry for every ticket position or
     * onBindViewHolder fails.
     */
    private var traitTotals = arrayListOf<String>()
    /**
     * Row colours repeat every 12 rows, so row 13 uses chart2 again.
     */
    private val chartColors = arrayListOf<Int>(
            R.color.chart1,
            R.color.chart2,
            R.color.chart3,
            R.color.chart4,
            R.color.chart5,
            R.color.chart6,
            R.color.chart7,
            R.color.chart8,
            R.color.chart9,
            R.color.chart10,
            R.color.chart11,
            R.color.chart12
    )

    fun addTicket(ticket: Ticket) {
        outgoingTickets.add(ticket)
    }

    fun updateTicket(ticket: Ticket) {
        for (indexedValue in outgoingTickets.withIndex()) {
            // Tickets are matched by id, not by reference, and only the first match is replaced;
            // an unknown id leaves the list unchanged.
            if (indexedValue.value.id == ticket.id) {
                outgoingTickets[indexedValue.index] = ticket
                break
            }
        }
    }

    fun removeTicket(ticket: Ticket) {
        for (indexedValue in outgoingTickets.withIndex()) {
            if (indexedValue.value.id == ticket.id) {
                // Breaking straight after removeAt stops the loop from going on over a list that
                // has just shrunk.
                outgoingTickets.removeAt(indexedValue.index)
                break
            }
        }
    }

    fun getTicket(position: Int): Ticket? {
        // Positions at or past the end return null instead of throwing.
        return if(position < outgoingTickets.size) outgoingTickets[position] else null
    }

    fun setTickets(tickets: ArrayList<Ticket>) {
        outgoingTickets.clear()
        // Stores a list of copies made by copy(), so later changes to the caller's Ticket objects
        // do not reach this list.
        outgoingTickets = ArrayList(tickets.map { it -> it.copy() })
    }

    fun setTraitTotals(input: ArrayList<String>) {
        // Copying the input means later changes to the caller's list are not seen here.
        traitTotals = ArrayList(input)
    }

    fun clearTickets() {
        outgoingTickets.clear()
        // Clears both lists together so positions stay matched.
        traitTotals.clear()
    }

    fun sortTickets() {
        if (outgoingTickets.size > 1) {
            // Newest first; the trait totals are not reordered, so they should be set after
            // sorting.
            outgoingTickets.sortByDescending { it.date }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_twoicon_fiveline, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ticket = getTicket(position)
        // For example, position 13 gives 13 % 12 = 1, which selects chart2.
        val color = chartColors[position % chartColors.size]
        val traitString = traitTotals[position]
        ImageViewCompat.setImageTintList(holder.mStatusIconImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.mStatusIconImageView.context, color)))

        holder.mStatusIconImageView.setImageResource(R.drawable.ic_circle_filled)
        ImageViewCompat.setImageTintList(holder.mIconImageView, ColorStateList.valueOf(
            ContextCompat.getColor(
                holder.mIconImageView.context,
                R.color.outgoing_ticket_colour
            )))
        holder.mIconImageView.setImageResource(R.drawable.ic_grain_ticket_outgoing)

        holder.mDescriptionView.text = ticket!!.dateString()

        // A positive end-point amount is treated as confirmed and shown instead of the planned
        // amount; zero or less falls back to ticket.amount.
        if (ticket.endPointAmount > 0) {
            holder.mAmountView.text = "Amount: ${GeneralHelper.doubleToString(ticket.endPointAmount)} ${SiloUnits.Tonnes.string()} (Confirmed)"
        } else {
            holder.mAmountView.text = "Amount: ${GeneralHelper.doubleToString(ticket.amount)} ${SiloUnits.Tonnes.string()}"
        }
        // An empty trait string shows "None" rather than a blank label.
        if (traitString.isNotEmpty()) {
            holder.mTraitsView.text = "Traits: $traitString"
        } else {
            holder.mTraitsView.text = "Traits: None"

        }

        // Hide the fields not used by this list
        holder.mHideView1.visibility = View.GONE
        holder.mHideView2.visibility = View.GONE

        holder.mView.setOnClickListener {
            // The ticket captured for this bind is passed to the listener, so a tap reports the
            // ticket the row currently shows.
            mListener!!.onListInteractionListener(ticket)
        }
    }

    override fun getItemCount(): Int = outgoingTickets.size

    /**
     * Looks up the views of item_twoicon_fiveline once per holder; the last two text views are
     * hidden for this list.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mStatusIconImageView: ImageView = itemView.findViewById(R.id.item_status_icon)
        val mIconImageView: ImageView = itemView.findViewById(R.id.item_icon)
        val mDescriptionView: TextView = itemView.findViewById(R.id.item_name_text_view)
        val mAmountView: TextView = itemView.findViewById(R.id.item_details_text_view)
        val mTraitsView: TextView = itemView.findViewById(R.id.item_details_second_text_view)
        val mHideView1: TextView = itemView.findViewById(R.id.item_details_third_text_view)
        val mHideView2: TextView = itemView.findViewById(R.id.item_details_fourth_text_view)
    }
}
