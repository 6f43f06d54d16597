package com.milenia.farmsimple.inventory.grain

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import androidx.core.content.FileProvider
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.SiloAmountsType
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketFarm
import com.milenia.farmsimple.models.inventory.TicketSilo
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import java.io.File
import java.text.DateFormat
import java.util.Date

class OutgoingGrainDetailFragment : BaseDialogFragment() {
    // arguments
    private var readOnly = false

    // the open ticket
    internal var ticket: Ticket? = null

    // connection to related assets
    private var farms = arrayListOf<Farm>()
    private var contracts = arrayListOf<Contract>()

    // ---------------------------------------------------------------------------------------------
    // General Methods
    // ---------------------------------------------------------------------------------------------

    fun createPdf() {
        // Nothing is generated when no ticket is loaded.
        val ticket = ticket ?: return
        val p = PdfHelper()
        val date = Date()

        // set name
        p.subscriberName = GeneralHelper.general.name

        // set header
        if (ticket.number > 0) {
            // An unnumbered ticket gets a generic header instead of its identifier.
            p.pageHeader = "Outgoing Ticket - ${ticket.buildIdentifier()}"
        } else p.pageHeader = "Outgoing Ticket"

        // start page
        p.startNewPage()

        // add some space
        p.addLineSpacing(5)
        // Both column sets add up to the same width: 100 + 430 = 190 + 340 = 530.
        p.fontSize = 14

        // draw info table

        // ************** TABLE 1 *****************

        // fill data
        val tableData = arrayListOf(arrayListOf("", ""))
        // The list starts with a placeholder row only to fix its element type, and it is cleared
        // at once. The same list is reused for every table, so each table must clear it before
        // adding rows.
        tableData.let {
            it.clear()
            it.add(arrayListOf("Company", GeneralHelper.general.name))
            if (GeneralHelper.general.companyAbn.isNotEmpty()) {
                it.add(arrayListOf("ABN", GeneralHelper.general.companyAbn))
            }
            if (ticket.growerRegoId.isNotEmpty()) {
                it.add(arrayListOf("Grower Registration", ticket.growerRegoName))
                it.add(arrayListOf("Registration No.", ticket.growerRegoNumber))
            }
            it.add(arrayListOf("User", GeneralHelper.user.name()))
            // This is the time of export, not the ticket's own date, which appears in the details
            // table.
            it.add(arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(date)} " +
                    "at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(date)}"))
        }

        // draw table
        p.drawTable("Exported by", tableData.size, 2, 20f,
            arrayListOf(100f, 430f), 1f, arrayListOf(1, 0),
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK),
            hasHeaders = false, tableData)

        // add some space
        p.addLineSpacing(20)

        // ************** TABLE 2 *****************

        // fill data
        tableData.clear()
        tableData.let {
            it.add(arrayListOf("ID", ticket.buildIdentifier()))
            it.add(arrayListOf("Creation ID", ticket.creationId))
            // Internal keys appear only when the grain settings ask for them.
            if (GeneralHelper.grainSettings.showKeysInPdf) {
                it.add(arrayListOf("Key", ticket.id))
            }

            when (ticket.subType) {
                TicketSubType.OutgoingFromPaddock -> {
                    it.add(arrayListOf("Silo", "None - Direct from Paddock"))
                }
                TicketSubType.MultipleSilos -> {
                    it.add(arrayListOf("Silo", "Multiple Silos, see below"))
                }
                else -> {
                    val farm = GeneralHelper.getTicketFarm(ticket, farms)
                    var str = ""
                    // Builds "Farm - Silo". If the farm name is empty and no silo matches, the
                    // text stays empty and falls through to "Unknown farm and silo". A named farm
                    // with no matching silo gives "Farm - Unknown Silo".
                    farm?.let{ f ->
                        if (f.name.isNotEmpty()) str += "${f.name} - "
                        GeneralHelper.getTicketSilo(ticket, f)?.let { silo ->
                            str += silo.name
                        } ?: let {
                            if (str.isNotEmpty()) str += "Unknown Silo"
                        }
                    }
                    if (str.isEmpty()) str = "Unknown farm and silo"
                    it.add(arrayListOf("Silo", str))
                }
            }

            it.add(arrayListOf("Date/Time", ticket.dateString()))
            // Empty fields are printed as "None" rather than dropped, so the row layout stays the
            // same between tickets.
            if (ticket.operators.isEmpty()) it.add(arrayListOf("Operators", "None"))
            else {
                val sArray = ArrayList<String>()
                ticket.operators.forEach { operator -> sArray.add(operator.name) }
                it.add(arrayListOf("Operators", sArray.joinToString()))
            }
            if (ticket.contractId.isEmpty()) it.add(arrayListOf("Contract", "None"))
            else {
                // A contract id that matches no loaded contract shows "Unknown". A matched
                // contract with neither number nor buyer shows the not-specified string. Otherwise
                // the parts are joined, e.g. "C42: Buyer".
                ticket.getContract(contracts)?.let{ contract ->
                    val sArray = ArrayList<String>()
                    if (contract.contractNo.isNotEmpty()) sArray.add(contract.contractNo)
                    if (contract.buyer.isNotEmpty()) sArray.add(contract.buyer)
                    if (sArray.isNotEmpty()) it.add(arrayListOf("Contract", sArray.joinToString(": ")))
                    else it.add(arrayListOf("Contract", getString(R.string.details_not_specified)))
                } ?: it.add(arrayListOf("Contract", "Unknown"))
            }
            // The cultivar lookup comes first, then the ticket's free-text product, then "Not
            // Specified". So a row is always written.
            GeneralHelper.getCultivar(ticket.cultivarId, GeneralHelper.cultivars)?.let{ c ->
                if (c.name.isNotEmpty()) it.add(arrayListOf("Cultivar", c.name))
                else it.add(arrayListOf("Cultivar", "Name Not Specified"))
            } ?: if (ticket.product.isNotEmpty()) {
                it.add(arrayListOf("Cultivar", ticket.product))
            } else it.add(arrayListOf("Cultivar", "Not Specified"))

            if (ticket.varieties.isNotEmpty()) {
                // only the first variety row carries the label
                var row = if (ticket.varieties.size == 1) "Variety" else "Varieties"
                for (i in ticket.varieties) {
                    it.add(arrayListOf(row, "${i.name}, ${GeneralHelper.doubleToString(i.amount)}${i.amountType.units()}"))
                    row = ""
                }
            }
            if (ticket.cropYearDisplay.isNotEmpty()) {
                if (ticket.cropYearCode.isNotEmpty()) it.add(arrayListOf("Crop Year", "${ticket.cropYearDisplay} (${ticket.cropYearCode})"))
                else it.add(arrayListOf("Crop Year", ticket.cropYearDisplay))
            }
            if (ticket.traits.isNotEmpty()) {
                for (i in ticket.traits) {
                    // The cast follows the trait type. A value whose runtime type disagrees with
                    // valueIsString throws ClassCastException and stops the export.
                    if (i.type.valueIsString()) it.add(arrayListOf(i.type.description(), i.value as String))
                    else it.add(arrayListOf(i.type.description(), GeneralHelper.doubleToString(i.value as Double)))
                }
            }
            // Tare and gross weights are printed only when positive. The amount row is always
            // printed.
            if (ticket.tareWeight > 0) {
                it.add(arrayListOf("Tare Weight", GeneralHelper.doubleToString(ticket.tareWeight) + " tonnes"))
            }
            if (ticket.grossWeight > 0) {
                it.add(arrayListOf("Gross Weight", GeneralHelper.doubleToString(ticket.grossWeight) + " tonnes"))
            }
            it.add(arrayListOf("Amount", GeneralHelper.doubleToString(ticket.amount) + " tonnes"))
            // The end point amount is printed only when positive.
            if (ticket.endPointAmount > 0) it.add(arrayListOf("End Point Amount", GeneralHelper.doubleToString(ticket.endPointAmount) + " tonnes"))
        }

        // draw table
        p.drawTable("Outgoing Ticket Details", tableData.size, 2, 20f,
            arrayListOf(190f, 340f), 1f, arrayListOf(1, 0),
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK),
            hasHeaders = false, tableData)

        // add some space
        p.addLineSpacing(20)

        // ************** TABLE 3 *****************

        // fill data
        tableData.clear()
        tableData.let {
            // add transport details
            if (ticket.transportCo.isEmpty()) it.add(arrayListOf("Company", "Not Specified"))
            else it.add(arrayListOf("Company", ticket.transportCo))
            if (ticket.driverName.isEmpty()) it.add(arrayListOf("Truck Driver", "Not Specified"))
            else it.add(arrayListOf("Truck Driver", ticket.driverName))
            if (ticket.rego.isEmpty()) it.add(arrayListOf("Truck Rego", "Not Specified"))
            else it.add(arrayListOf("Truck Rego", ticket.rego))
            if (ticket.externalDocketNo.isEmpty()) it.add(arrayListOf("Ext. Docket No.", "Not Specified"))
            else it.add(arrayListOf("Ext. Docket No.", ticket.externalDocketNo))
        }

        // draw table
        p.drawTable("Transport Details", tableData.size, 2, 20f,
            arrayListOf(100f, 430f), 1f, arrayListOf(1, 0),
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK),
            hasHeaders = false, tableData)

        // add some space
        p.addLineSpacing(20)

        // ************** TABLE 4 *****************

        // maybe make table 4 - the paddock table
        if (ticket.subType == TicketSubType.OutgoingFromPaddock) {
            tableData.clear()
            tableData.let {
                // This first row is the table header (hasHeaders = true). Its second cell names
                // the paddock column using the company's own term.
                it.add(arrayListOf("Farm", GeneralHelper.general.paddockNomenclature().strings()))
                if (ticket.ticketFarms.isNotEmpty()) {
                    for (farm in ticket.getFarms(farms)) {
                        val paddockArray = ArrayList<String>()
                        farm.paddocks.forEach { paddockArray.add(it.name) }
                        it.add(arrayListOf(farm.name, paddockArray.joinToString()))
                    }
                } else it.add(arrayListOf("None", ""))
            }

            // draw table
            p.drawTable("Paddock Details", tableData.size, 2, 20f,
                arrayListOf(100f, 430f), 1f, arrayListOf(0, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK),
                hasHeaders = true, tableData)

            // add some space
            p.addLineSpacing(20)
        } else if (ticket.subType == TicketSubType.MultipleSilos) {
            // ************** TABLE 4 *****************

            // fill data
            tableData.clear()
            tableData.let {
                // This is the header row for the silo table.
                it.add(arrayListOf("Silo", "Amount"))
                if (ticket.ticketSilos.isNotEmpty()) {
                    for (silo in ticket.ticketSilos) {
                        val siloName = GeneralHelper.getSiloIdSilo(silo.id, farms)
                            ?.let { silo -> silo.name } ?: "Unknown Silo"
                        // For Actual, the stored amount is in tonnes. Any other type stores a
                        // percentage, which is shown with the tonnes worked out by actualAmount
                        // from the ticket's first amount.
                        it.add(arrayListOf(siloName, when (ticket.siloAmountsType) {
                            SiloAmountsType.Actual -> {
                                GeneralHelper.doubleToString(silo.amount) + "t"
                            }
                            else -> {
                                GeneralHelper.doubleToString(silo.amount) + "% (" +
                                        GeneralHelper.doubleToString(
                                            silo.actualAmount(ticket.siloAmountsType, ticket.amount.first)) + "t)"
                            }
                        }))
                    }
                } else it.add(arrayListOf("None", ""))
            }

            // draw table
            p.drawTable("Silo Details", tableData.size, 2, 20f,
                arrayListOf(190f, 340f), 1f, arrayListOf(0, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK),
                hasHeaders = true, tableData)

            // add some space
            p.addLineSpacing(20)
        }

        // add the notes
        p.fontSize = 14
        if (ticket.notes.isEmpty()) p.addStandardTextWithHeader("Notes", "None", 20)
        else p.addStandardTextWithHeader("Notes", ticket.notes, 20)

        if (GeneralHelper.grainSettings.ticketDisclaimer.isNotEmpty()) {
            // The extra spacing is added only when a disclaimer follows the notes.
            p.addLineSpacing(20)
            p.addStandardTextWithHeader("Disclaimer", GeneralHelper.grainSettings.ticketDisclaimer, 0)
        }

        // make pdf file
        val file = File(requireActivity().cacheDir, "Outgoing_Grain_Ticket.pdf")

        // finish page
        p.finishPage()

        // write to file
        p.writeToFile(file)

        // open in viewer
        val targetUri = FileProvider.getUriForFile(requireContext(),"${requireActivity().applicationContext.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(targetUri, "application/pdf")
            // The viewer gets temporary read access to the content URI. NO_HISTORY keeps the
            // viewer out of the back stack once the user leaves it.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        }
        // Throws ActivityNotFoundException when no installed app handles application/pdf.
        startActivity(intent)
    }

    // ---------------------------------------------------------------------------------------------
    // Companion Object
    // ---------------------------------------------------------------------------------------------

    companion object {
        // newInstance constructor for creating fragment with arguments
        @JvmStatic
        fun newInstance(ticket: Ticket, readOnly: Boolean) =
            OutgoingGrainDetailFragment().apply {
                // The argument keys must match the ones read back when the fragment is restored.
                arguments = Bundle().apply {
                    putParcelable("item_id", ticket)
                    putBoolean("read_only", readOnly)
                }
            }
    }

    // ---------------------------------------------------------------------------------------------
    // Interfaces / Listeners
    // ---------------------------------------------------------------------------------------------

    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    interface OnFarmListInteractionListener {
        fun onListInteractionListener(farm: TicketFarm)
        fun onListInteractionListener(ticketSilo: TicketSilo)
    }
}
