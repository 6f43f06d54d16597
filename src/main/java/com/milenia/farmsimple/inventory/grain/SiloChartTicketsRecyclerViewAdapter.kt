/*
 * Drives the list beside a silo chart: position 0 is a header and each later position shows one
 * ticket row. In Registrations mode the header lists grower registration totals; otherwise it
 * shows traitTotals[0]. Rows read tickets, values and traitTotals by the same position, so those
 * three lists must stay aligned and each must be at least as long as tickets. Setters only store
 * data, and clicking a ticket row passes its Ticket to the listener.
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
import com.milenia.farmsimple.models.settings.GrowerRegistration
import com.milenia.farmsimple.utils.GeneralHelper

class SiloChartTicketsRecyclerViewAdapter(private val mListener: SiloChartDialogFragment.OnSiloChartTicketListInteractionListener?)
    : RecyclerView.Adapter<SiloChartTicketsRecyclerViewAdapter.ViewHolder>() {

    /**
     * Chooses both the header content and where ticket-row dot colours come from.
     */
    private var chartViewType = SiloChartViewType.Tickets

    private var tickets: ArrayList<Ticket> = ArrayList()
    /**
     * Current amount per position, compared in each row against the ticket's own amount.
     */
    private var values: ArrayList<Double> = ArrayList()
    /**
     * Entry 0 is the header text in Tickets mode; the other entries are per-row trait strings,
     * read in both modes.
     */
    private var traitTotals: ArrayList<String> = ArrayList()
    /**
     * Kept as the caller's list, not copied, so later changes the caller makes to it show up on
     * the next bind.
     */
    private var ngrTotals: ArrayList<GrowerRegistration> = ArrayList()

    /**
     * Colour resource ids used only in Registrations mode, cycled by position; the list must hold
     * at least one id because the index is position % size.
     */
    private var chartColours = arrayListOf(R.color.chart1)

    // Service

    fun setChartViewType(input: SiloChartViewType) {
        // Neither this setter nor the others notify the adapter, so the caller must trigger a
        // refresh after changing data.
        chartViewType = input
    }

    /**
     * Only tickets grows, so values and traitTotals must be extended separately to keep positions
     * matched.
     */
    fun addTicket(ticket: Ticket) {
        tickets.add(ticket)
    }

    fun updateTicket(ticket: Ticket) {
        // Matches by id and replaces only the first match; an id that isn't present is ignored.
        var pos = tickets.indexOfFirst { it.id == ticket.id }
        if(pos > -1)
            tickets[pos] = ticket
    }

    fun removeTicket(ticket: Ticket) {
        // Removing shifts every later ticket down one index, so values and traitTotals need the
        // same removal.
        var pos = tickets.indexOfFirst { it.id == ticket.id }
        if(pos > -1)
            tickets.removeAt(pos)
    }

    fun getTicket(position: Int): Ticket? {
        // Returns null for positions at or past the end instead of throwing.
        if (position < tickets.size)
            return tickets[position]
        return null
    }

    fun setTickets(ingoing: ArrayList<Ticket>) {
        // Replaces the list with a new one built from each ticket's copy().
        tickets = ArrayList(ingoing.map{ticket -> ticket.copy()})
    }

    fun setValues(input: ArrayList<Double>) {
        // Copied into a new list, so later adds or removes on the caller's list don't affect it.
        values = ArrayList(input)
    }

    fun setTraitTotals(input: ArrayList<String>) {
        traitTotals = ArrayList(input)
    }

    fun setNgrTotals(input: ArrayList<GrowerRegistration>) {
        ngrTotals = input
    }

    fun setChartColours(input: ArrayList<Int>) {
        chartColours = ArrayList(input)
    }

    fun clearTickets() {
        // Leaves values, ngrTotals and chartColours in place.
        tickets.clear()
        traitTotals.clear()
    }

    fun sortTickets() {
        if (tickets.size > 1) {
            // Newest first; values and traitTotals aren't reordered, so they must be loaded to
            // match the sorted order.
            tickets.sortByDescending{it.date}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // All rows, header included, use one layout, and viewType is ignored.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_twoicon_fiveline, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position == 0) {
            // Header
            holder.mStatusIconImageView.visibility = View.GONE
            holder.mIconImageView.visibility = View.GONE
            // Holders are recycled from ticket rows, so the old click handler must be removed
            // here.
            holder.mView.setOnClickListener(null)

            when (chartViewType) {
                SiloChartViewType.Registrations -> {
                    holder.mDescriptionView.text = "GROWER REGO TOTALS"
                    holder.mAmountView.visibility = View.GONE
                    // One line per registration, for example a name followed by its amount in
                    // tonnes; an empty list shows "None".
                    if (ngrTotals.isNotEmpty()) {
                        var displayTotals: ArrayList<String> = ArrayList()
                        ngrTotals.forEach { rego ->
                            displayTotals.add(rego.regoName + ": " + GeneralHelper.doubleToString(rego.amount) + SiloUnits.Tonnes.short())
                        }
                        holder.mTraitsView.text = displayTotals.joinToString(separator = "\n")
                    } else {
                        holder.mTraitsView.text = "None"
                    }
                }
                else -> {
                    // position is 0 here, so traitTotals must be non-empty.
                    var traits = traitTotals[position]
                    holder.mDescriptionView.text = "TRAIT AVERAGES"
                    holder.mAmountView.visibility = View.GONE
                    if (traits.isNotEmpty()) {
                        holder.mTraitsView.text = traits
                    } else {
                        holder.mTraitsView.text = "None"
                    }
                }
            }

            holder.mHideView1.visibility = View.GONE
            holder.mHideView2.visibility = View.GONE

        } else if (position < tickets.size) {
            // The branch condition guarantees this position is in range, so getTicket never
            // returns null here.
            var ticket = getTicket(position)!!
            var traits = traitTotals[position]

            var curColour: Int
            // Registrations mode cycles the supplied colours; otherwise the index wraps every 12
            // rows, so row 13 uses entry 1.
            if (chartViewType == SiloChartViewType.Registrations) curColour = chartColours[position % chartColours.size]
            else curColour = GeneralHelper.chartColours[position % 12]

            holder.mStatusIconImageView.visibility = View.VISIBLE
            // curColour is a resource id, so it is resolved through the view's context before
            // tinting.
            ImageViewCompat.setImageTintList(holder.mStatusIconImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.mStatusIconImageView.context, curColour)))
            holder.mStatusIconImageView.setImageResource(R.drawable.ic_circle_filled)
            holder.mIconImageView.visibility = View.VISIBLE

            ImageViewCompat.setImageTintList(holder.mIconImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.mIconImageView.context, ticket.type.colour())))
            holder.mIconImageView.setImageResource(ticket.type.icon())

            holder.mDescriptionView.text = ticket.dateString()
            holder.mAmountView.visibility = View.VISIBLE
            var amountSTR = "Amount: " + GeneralHelper.doubleToString(values[position]) + " " + SiloUnits.Tonnes.string()

            // Exact double comparison; any difference adds the ticket's original amount in
            // brackets.
            if (values[position] != ticket.amount)
                amountSTR += " (" + GeneralHelper.doubleToString(ticket.amount) + " Initially)"
            holder.mAmountView.text = amountSTR

            if (traits.isNotEmpty()) {
                holder.mTraitsView.text = "Traits: " + traits
            } else {
                holder.mTraitsView.text = "Traits: None"
            }

            holder.mHideView1.visibility = View.GONE
            holder.mHideView2.visibility = View.GONE

            with(holder.mView) {
                // The handler captures the ticket bound now, and a click throws if the adapter was
                // built with a null listener.
                setOnClickListener{
                    mListener!!.onListInteractionListener(ticket)
                }
            }
        }
    }

    /**
     * Includes the header slot, so tickets[0] is never shown as a ticket row.
     */
    override fun getItemCount(): Int = tickets.size

    /**
     * Every bind hides the two last text views.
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
