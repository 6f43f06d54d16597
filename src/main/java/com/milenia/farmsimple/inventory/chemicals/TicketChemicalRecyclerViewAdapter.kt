/*
 * Fills a RecyclerView list with the chemicals on one chemical ticket, one row per TicketChemical.
 * Callers load the ticket lines, the Chemical catalogue and the ticket through the setters, and
 * can optionally sort, before RecyclerView binds rows. Each bind looks up the line's Chemical by
 * id to get its name, actives and units. The ticket decides whether the amount shown is the line's
 * own amount or a reported stocktake total. setCanEdit decides whether rows are tappable.
 */
package com.milenia.farmsimple.inventory.chemicals

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.TicketChemical
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper

import java.util.ArrayList
import java.util.Locale

/**
 * The listener is typed Any so one adapter can serve both the ingoing and the outgoing ticket
 * fragment; it is only used after an is-check against their listener interfaces.
 */
class TicketChemicalRecyclerViewAdapter(private val mListener: Any?) : RecyclerView.Adapter<TicketChemicalRecyclerViewAdapter.ViewHolder>() {

    private var ticketChemicals = arrayListOf<TicketChemical>()
    private var chemicals = arrayListOf<Chemical>()
    private var ticket: ChemicalTicket? = null
    private var canEdit = true

    /**
     * Keeps the given list by reference and does not notify the adapter, so the caller must
     * refresh it; clearTicketChemicals later empties the caller's list too.
     */
    fun setTicketChemicals(chemicals: ArrayList<TicketChemical>) {
        ticketChemicals = chemicals
    }

    fun clearTicketChemicals() {
        ticketChemicals.clear()
    }

    fun setChemicals(chemicals: ArrayList<Chemical>) {
        this.chemicals = chemicals
    }

    fun clearChemicals() {
        chemicals.clear()
    }

    fun setTicket(inTicket: ChemicalTicket) {
        ticket = inTicket
    }

    /**
     * Sorts lines by their chemical's name, ignoring case. A line whose id has no match in
     * chemicals sorts as "unknown", so "Zinc", "atrazine" and an unmatched line order as atrazine,
     * unknown, zinc. chemicals must be loaded first.
     */
    fun sortTickets() {
        ticketChemicals.sortWith(Comparator<TicketChemical> { a, b ->
            val chemicalA = chemicals.find { chemical ->
                chemical.id == a.id
            }
            val chemicalB = chemicals.find { chemical ->
                chemical.id == b.id
            }
            val nameA = chemicalA?.name?.lowercase(Locale.ROOT) ?: "unknown"
            val nameB = chemicalB?.name?.lowercase(Locale.ROOT) ?: "unknown"
            when {
                nameA < nameB -> -1
                nameA > nameB -> 1
                else -> 0
            }
        })
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_large_icon_threeline_disclosure, parent, false)
        return ViewHolder(view)
    }

    /**
     * setTicket must have been called before any bind, because the ticket type is read through a
     * non-null assertion.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = ticketChemicals[position]
        holder.mItem = item
        holder.name.setTextColor(Color.DKGRAY)
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(
            ContextCompat.getColor(holder.icon.context, R.color.chemical_colour)))
        holder.icon.setImageResource(R.drawable.ic_chemicals)

        var name = "Unknown chemical/additive"
        var units = "Unknown"
        var details = "Actives: "
        // For a stocktake the amount is the line's reported total from the ticket, or 0.00 when
        // none is found; other ticket types show the line's own amount.
        var amount = if (ticket!!.type == TicketType.Stocktake) item.reportedTotal(ticket!!.reportedTotals) ?: 0.00
                    else item.amount
        if (item.id.isNotEmpty()) {
            val chemical = chemicals.find { chem ->
                chem.id == item.id
            }
            if (chemical != null) {
                name = chemical.name
                if (chemical.resistanceGroup.isNotEmpty()) {
                    name += " (${chemical.resistanceGroup})"
                }
                val actives = chemical.actives
                details = "Actives: ${if (actives.isEmpty()) "None" else actives}"
                // When the chemical's current unit differs from its stored unit, the amount is
                // converted into the current unit and labelled with it. Unmatched lines keep the
                // raw amount and "Unknown" units.
                if (chemical.inventoryUnits() != chemical.currentInventoryUnits()) {
                    amount = chemical.inventoryUnits().convertAmount(amount, chemical.currentInventoryUnits())
                    units = chemical.currentInventoryUnits().short()
                } else {
                    units = chemical.inventoryUnits().short()
                }
            }
        }
        holder.name.text = name
        if (ticket != null) {
            val batchNos = item.batchNoStrings(ticket!!.batchNos)
            // Batch numbers, when present, replace the actives text rather than adding to it.
            if (batchNos.isNotEmpty()) {
                details = "Batch: ${batchNos}"
            }
        }
        holder.detailOne.text = details

        holder.detailTwo.text = "${GeneralHelper.doubleToString(amount)} ${units}"

        // Rows are recycled, so both branches set the arrow's visibility, and the read-only branch
        // removes any earlier click listener.
        if (canEdit) {
            holder.arrow.visibility = View.VISIBLE
            if (mListener is IngoingChemicalTicketFragment.OnChemicalListInteractionListener) {
                holder.mView.setOnClickListener {
                    mListener.onListInteractionListener(item.id)
                }
            } else if (mListener is OutgoingChemicalTicketFragment.OnChemicalListInteractionListener) {
                holder.mView.setOnClickListener {
                    mListener.onListInteractionListener(item.id)
                }
            }
        } else {
            holder.arrow.visibility = View.GONE
            holder.mView.setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int {
        return ticketChemicals.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById<View>(R.id.item_icon) as ImageView
        val name: TextView = mView.findViewById<View>(R.id.item_name_text_view) as TextView
        val detailOne: TextView = mView.findViewById<View>(R.id.item_details_text_view) as TextView
        val detailTwo: TextView = mView.findViewById<View>(R.id.item_details_second_text_view) as TextView
        val arrow: TextView = mView.findViewById<View>(R.id.item_select_item) as TextView

        var mItem: TicketChemical? = null
    }
}
