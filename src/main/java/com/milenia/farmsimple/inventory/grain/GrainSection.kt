/*
 * Shows one titled group of grain tickets as a section of a sectioned RecyclerView, with a header
 * row and one four-line row per ticket. setSection stores the lookup lists, the title and the
 * payment mode, and it empties itemList, so callers must refill itemList after calling it.
 * onBindItemViewHolder builds each row in stages: first the description, taken from the payment
 * state or from the time plus the silo, then the cultivar and ID line, then the amount or silos
 * line, then an optional third line. It also routes a tap on the row to the listener. The farms
 * are used only to look up silo names and the contracts only to find a ticket's contract.
 */
package com.milenia.farmsimple.inventory.grain

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.PaymentStatus
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.Date

/**
 * Rows use the two-icon four-line layout and the header uses section_layout; when mListener is
 * null, tapping a row does nothing.
 */
class GrainSection(private val mListener: GrainFragment.OnListFragmentInteractionListener?) : StatelessSection(SectionParameters.Builder(R.layout.item_twoicon_fourline_titles)
        .headerResourceId(R.layout.section_layout)
        .build()) {
    /**
     * Row order follows list order, because the position in onBindItemViewHolder indexes this list
     * directly.
     */
    var itemList: ArrayList<Ticket> = ArrayList()
    var farms: ArrayList<Farm> = ArrayList()
    var contracts: ArrayList<Contract> = ArrayList()
    /**
     * When true, rows show settlement or contract details in place of time and silo, and outgoing
     * tickets lose their driver line.
     */
    var showPaymentInfo = false
    var date = Date()
    var title = ""

    /**
     * The lists are kept by reference and any tickets added before this call are dropped by the
     * clear below.
     */
    fun setSection(date: Date, title: String, farms: ArrayList<Farm>, contracts: ArrayList<Contract>, showPayment: Boolean = false) {
        this.date = date
        this.title = title
        this.farms = farms
        this.contracts = contracts
        showPaymentInfo = showPayment

        this.itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return TicketGrainHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because the library creates item holders through getItemViewHolder above.
        val itemHolder = holder as TicketGrainHolder

        val item = itemList[position]
        itemHolder.mItem = item

        var idText = ""

        // Both the icon and its tint come from the ticket type.
        ImageViewCompat.setImageTintList(itemHolder.mIconImageView, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mIconImageView.context, item.type.colour())))
        itemHolder.mIconImageView.setImageResource(item.type.icon())

        // Resetting the background first matters because a recycled row may still carry the
        // overdue colour from an earlier ticket.
        itemHolder.mCellLinearLayout.setBackgroundColor(Color.TRANSPARENT)
        if (showPaymentInfo) {
            val paymentStatus = item.getPaymentStatus()
            // Tickets with no payment status hide the status icon and name their contract as
            // "Contract: <contractNo>, <buyer>", or "No Contract" when none matches.
            if (paymentStatus == PaymentStatus.None) {
                itemHolder.mStatusIconView.visibility = View.GONE

                val contract = item.getContract(contracts)
                if (contract != null) {
                    idText = "Contract: " + contract.contractNo + ", " + contract.buyer
                } else {
                    idText = "No Contract"
                }
            } else {
                // Any other status shows a tinted icon and the settlement number; only Overdue
                // also colours the whole row.
                itemHolder.mStatusIconView.visibility = View.VISIBLE

                ImageViewCompat.setImageTintList(itemHolder.mStatusIconView, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.mStatusIconView.context, paymentStatus.colour())))

                idText = "Settlement: " + item.settlementNo

                if (paymentStatus == PaymentStatus.Overdue) {
                    itemHolder.mCellLinearLayout.setBackgroundColor(ContextCompat.getColor(itemHolder.mCellLinearLayout.context, R.color.overdue_payment_colour))
                }

            }
        } else {
            itemHolder.mStatusIconView.visibility = View.GONE

            // The description starts with the ticket time and then gets a silo suffix, for example
            // "<time> - Multiple Silos"; transfers and other types keep only the time.
            idText = item.timeString()

            if (item.type == TicketType.Ingoing) {
                if (item.subType == TicketSubType.MultipleSilos) {
                    idText += " - Multiple Silos"
                } else {
                    // For a single silo, an empty siloId gives " - No Silo" and an id not found
                    // among the farms gives " - Silo unknown".
                    idText += if (item.siloId.isEmpty()) {
                        " - No Silo"
                    } else {
                        val siloValue = GeneralHelper.getSiloIdSilo(item.siloId, farms)
                        if (siloValue != null) {
                            " - " + siloValue.name
                        } else {
                            " - Silo unknown"
                        }
                    }
                }
            } else if (item.type == TicketType.Outgoing) {
                // Outgoing tickets add the paddock case; every other subtype falls through to the
                // same silo lookup that ingoing tickets use.
                when (item.subType) {
                    TicketSubType.OutgoingFromPaddock -> {
                        idText += " - From Paddock"
                    }
                    TicketSubType.MultipleSilos -> {
                        idText += " - Multiple Silos"
                    }
                    else -> {
                        idText += if (item.siloId.isEmpty()) {
                            " - No Silo"
                        } else {
                            val siloValue = GeneralHelper.getSiloIdSilo(item.siloId, farms)
                            if (siloValue != null) {
                                " - " + siloValue.name
                            } else {
                                " - Silo unknown"
                            }
                        }
                    }
                }
            }
        }
        itemHolder.mDescriptionView.text = idText

        // For all types, the first line will be cultivar
        val firstLineString = "Cultivar: "
        var lastLineString = ""
        var lastLineText = ""
        // A cultivar id missing from GeneralHelper.cultivars leaves the text as "Unknown".
        val cultivarValue = GeneralHelper.getCultivar(item.cultivarId, GeneralHelper.cultivars)
        var cultivarText = "Unknown"
        if (cultivarValue != null) {
            cultivarText = cultivarValue.name
        }

        // For all but transfers, the second line shows an amount
        var secondLineString = "Amount: "
        var secondLineText = GeneralHelper.doubleToString(item.amount) + " tonnes"
        // Only transfers show the amount on the third line
        var showThirdLine = false

        // Transfers replace line two with "from -> to" silo names and always show a third line;
        // with endPointAmount 0.0 and amount 12.5, the third line reads "Amount: " followed by the
        // doubleToString text of 12.5 and " tonnes".
        when {
            item.type == TicketType.Transfer -> {
                // An empty id reads "None" and an id that can't be found reads "Unknown", which is
                // different wording from the description line.
                var fromSilo = "None"
                if (item.fromSiloId.isNotEmpty()) {
                    fromSilo = GeneralHelper.getSiloIdSilo(item.fromSiloId, farms)?.name ?: "Unknown"
                }
                var toSilo = "None"
                if (item.siloId.isNotEmpty()) {
                    toSilo = GeneralHelper.getSiloIdSilo(item.siloId, farms)?.name ?: "Unknown"
                }

                secondLineString = "Silos: "
                secondLineText = "$fromSilo -> $toSilo"

                if (item.endPointAmount > 0.0) {
                    showThirdLine = true
                    lastLineString = "End Point Amount: "
                    lastLineText = GeneralHelper.doubleToString(item.endPointAmount) + " tonnes"
                } else {
                    showThirdLine = true
                    lastLineString = "Amount: "
                    lastLineText = GeneralHelper.doubleToString(item.amount) + " tonnes"
                }
            }
            // For non-transfers, a positive endPointAmount takes the place of the amount on line
            // two, and the third line stays hidden.
            item.endPointAmount > 0.0 -> {
                secondLineString = "End Point Amount: "
                secondLineText = GeneralHelper.doubleToString(item.endPointAmount) + " tonnes"
            }
        }

        // Check if we are showing any number, assume we are if this number is greater than 0
        if (item.number > 0) {
            // With a ticket number, the ID fills the first slot and the cultivar moves to the
            // split view on the same line.
            itemHolder.mFirstLineHeaderView.text = "ID: "
            itemHolder.mFirstLineView.text = item.buildIdentifier() + ", "

            itemHolder.mFirstLineSplitLinearLayout.visibility = View.VISIBLE

            itemHolder.mFirstLineSplitHeaderView.text = firstLineString
            itemHolder.mFirstLineSplitView.text = cultivarText
        } else {
            itemHolder.mFirstLineHeaderView.text = firstLineString
            itemHolder.mFirstLineView.text = cultivarText

            // The split view is hidden again so that a recycled row does not keep an earlier
            // ticket's ID layout.
            itemHolder.mFirstLineSplitLinearLayout.visibility = View.GONE
        }
        itemHolder.mLine2HeaderView.text = secondLineString
        itemHolder.mLine2View.text = secondLineText

        // Every bind sets visibility both ways, because rows are reused across tickets.
        if (showThirdLine) {
            itemHolder.mLine3LinearLayout.visibility = View.VISIBLE
            itemHolder.mLine3HeaderView.text = lastLineString
            itemHolder.mLine3View.text = lastLineText
        } else {
            itemHolder.mLine3LinearLayout.visibility = View.GONE
        }

        // Show extra info for a load out if we aren't showing the payment info
        if (item.type == TicketType.Outgoing && !showPaymentInfo) {
            // If the driver is empty but the rego is "ABC", this gives "Unknown, ABC"; if both are
            // empty, it gives "Not specified".
            var loadOutDetails = ""
            if (item.driverName.isNotEmpty()) {
                loadOutDetails = item.driverName
                if (item.rego.isNotEmpty()) {
                    loadOutDetails += ", " + item.rego
                }
            } else if (item.rego.isNotEmpty()) {
                loadOutDetails = "Unknown, " + item.rego
            } else {
                loadOutDetails = "Not specified"
            }

            // This overwrites the third line, which is safe to do because only transfers ever set
            // showThirdLine.
            itemHolder.mLine3LinearLayout.visibility = View.VISIBLE
            itemHolder.mLine3HeaderView.text = "Driver: "
            itemHolder.mLine3View.text = loadOutDetails
        }

        // The listener is set again on each bind, so a tap reports the ticket that is currently
        // bound to this recycled view.
        with(holder.itemView) {
            setOnClickListener {
                mListener?.onListFragmentInteraction(item)
            }
        }
    }

    // Optional
    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // The header holder comes from getHeaderViewHolder and shows the title that setSection
        // stored.
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.text = title
    }
}
