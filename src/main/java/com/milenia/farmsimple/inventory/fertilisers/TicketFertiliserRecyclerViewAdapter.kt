/*
 * Shows a fertiliser ticket's entries as list rows, each with the fertiliser's name and an amount
 * with its units. The caller fills the entries, the fertiliser catalogue and the ticket through
 * the setters, and none of them asks the list to refresh. setTicket must run before any row binds,
 * because binding dereferences the ticket with !!. Names and units come from looking each entry's
 * id up in the catalogue, so sortTickets and binding both need the catalogue set first. canEdit
 * decides whether rows show a disclosure arrow and respond to taps.
 */
package com.milenia.farmsimple.inventory.fertilisers

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.TicketFertiliser
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * mListener is untyped, and only the ingoing and outgoing ticket fragments' listener interfaces
 * get tap handling.
 */
class TicketFertiliserRecyclerViewAdapter(private val mListener: Any?) : RecyclerView.Adapter<TicketFertiliserRecyclerViewAdapter.ViewHolder>() {

    private var ticketFertilisers: ArrayList<TicketFertiliser> = ArrayList()
    private var fertilisers: ArrayList<Fertiliser> = ArrayList()
    private var ticket: FertiliserTicket? = null
    private var canEdit: Boolean = true

    fun setTicketFertilisers(ticketFertilisers: ArrayList<TicketFertiliser>) {
        // Keeps the caller's list itself rather than a copy, so clearTicketFertilisers later
        // empties that same list.
        this.ticketFertilisers = ticketFertilisers
    }

    fun clearTicketFertilisers() {
        this.ticketFertilisers.clear()
    }

    fun setFertilisers(fertilisers: ArrayList<Fertiliser>) {
        this.fertilisers = fertilisers
    }

    fun clearFertilisers() {
        this.fertilisers.clear()
    }

    fun setTicket(inTicket: FertiliserTicket) {
        this.ticket = inTicket
    }

    // Sorts by the name of the matching fertiliser; entries without a match sort as "unknown"
    fun sortTickets() {
        ticketFertilisers.sortWith { fertiliser: TicketFertiliser, other: TicketFertiliser ->
            val fertiliserObj = fertilisers.firstOrNull() { f -> f.id == fertiliser.id }
            val otherFertiliserObj = fertilisers.firstOrNull() { f -> f.id == other.id }
            val fertiliserFirst = fertiliserObj?.name?.lowercase() ?: "unknown"
            val otherFirst = otherFertiliserObj?.name?.lowercase() ?: "unknown"
            // Example: "Urea" and "ammonium" become "urea" and "ammonium", so this returns 1 and
            // ammonium goes first; an unmatched entry ("unknown") lands before "urea" because 'n'
            // is less than 'r'.
            if (fertiliserFirst < otherFirst) -1 else (if (fertiliserFirst > otherFirst) 1 else 0)
        }
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ticketFertiliser = ticketFertilisers[position]
        holder.mItem = ticketFertiliser
        holder.description.setTextColor(Color.DKGRAY)

        // Stocktake tickets show the total reported on the ticket for this entry, falling back to
        // 0.0 when there is none; other ticket types show the entry's own amount.
        var amount = if (ticket!!.type == TicketType.Stocktake) {
            ticketFertiliser.reportedTotal(ticket!!.reportedTotals) ?: 0.0
        } else {
            ticketFertiliser.amount
        }
        var fertiliserName = ""
        var units = "Unknown"
        // An empty id skips the lookup, so the row reads "Unknown fertiliser" with units
        // "Unknown"; an id missing from the catalogue gives the same result.
        if (ticketFertiliser.id != "") {
            val fertiliser = fertilisers.firstOrNull() { f -> f.id == ticketFertiliser.id }
            if (fertiliser != null) {
                fertiliserName = fertiliser.name
                // The amount is held in inventoryUnits, so when the fertiliser now displays in
                // different units it is converted first and the label follows the new units.
                if (fertiliser.inventoryUnits != fertiliser.currentInventoryUnits) {
                    amount = fertiliser.inventoryUnits.convertAmount(amount, fertiliser.currentInventoryUnits)
                    units = fertiliser.currentInventoryUnits.short()
                } else {
                    units = fertiliser.inventoryUnits.short()
                }
            }
        }

        holder.description.text = if (fertiliserName == "") "Unknown fertiliser" else fertiliserName
        holder.detail.text = GeneralHelper.doubleToString(amount) + " " + units

        if (canEdit) {
            holder.arrow.visibility = View.VISIBLE
            if (mListener is IngoingFertiliserTicketFragment.OnFertiliserListInteractionListener) {
                // The lambda captures the position at bind time, so the listener receives the
                // index into ticketFertilisers that this row had when bound.
                holder.mView.setOnClickListener {
                    mListener.onListInteractionListener(position)
                }
            } else if (mListener is OutgoingFertiliserTicketFragment.OnFertiliserListInteractionListener) {
                holder.mView.setOnClickListener {
                    mListener.onListInteractionListener(position)
                }
            }
        } else {
            holder.arrow.visibility = View.GONE
            // Recycled rows may still hold a click handler from an editable bind, so it is cleared
            // explicitly.
            holder.mView.setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int {
        return this.ticketFertilisers.size
    }

    /**
     * Holds the row's title, subtitle and arrow views, looked up once per inflated row.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val description: TextView = mView.findViewById(R.id.item_title)
        val detail: TextView = mView.findViewById(R.id.item_subtitle)
        val arrow: TextView = mView.findViewById(R.id.activity_select_item)
        var mItem: TicketFertiliser? = null
    }
}
