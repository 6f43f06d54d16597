/*
 * Shows the details of one CultivarTotal in a dialog and can export them as a PDF. onCreate reads
 * the total and a read-only flag from the fragment arguments. onCreateView inflates the binding,
 * attaches two long-lived recycler adapters and fills the text fields and lists from that total.
 * createPdf first shows a report-type chooser dialog. Its callback builds the PDF with PdfHelper:
 * an export-info table, then either a silo and contract summary or a date-sorted ticket list. The
 * PDF is written to the cache directory and opened through FileProvider. The cultivarTotal field,
 * set in onCreate, is shared by both paths, and each path does nothing while it is null.
 */
package com.milenia.farmsimple.inventory.grain

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentCultivarTotalBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.SiloUnits
import com.milenia.farmsimple.models.assets.CultivarTotal
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.milenia.farmsimple.utils.PdfHelper
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Create it through newInstance so the arguments exist before onCreate runs. The view-building
 * code depends on onCreate having filled cultivarTotal first.
 */
class CultivarTotalDetailFragment : BaseDialogFragment() {
    /**
     * Stays null until onCreate finds a parcelable under the item key. Every later use is guarded
     * by a null check or sits behind one.
     */
    private var cultivarTotal: CultivarTotal? = null
    private var readOnly: Boolean = false
    /**
     * Valid only between onCreateView and onDestroyView; read it through the binding property.
     */
    private var _binding: FragmentCultivarTotalBinding? = null
    private var silosRecyclerView: RecyclerView? = null
    /**
     * The adapters are created once per fragment instance and outlive any single view.
     * onCreateView therefore empties them before each fill.
     */
    private val silosAdapter: CultivarTotalSilosRecyclerViewAdapter = CultivarTotalSilosRecyclerViewAdapter(null)
    private var contractsRecyclerView: RecyclerView? = null
    private val contractsAdapter: CultivarTotalContractsRecyclerViewAdapter = CultivarTotalContractsRecyclerViewAdapter(null)
    private var shortAnimationDuration: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there are no arguments, both fields keep their defaults and the dialog shows only its
        // layout's initial contents.
        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // From API 33 (TIRAMISU) the typed getParcelable overload is used; older releases
                // need the deprecated untyped call.
                val cultivarTotal: CultivarTotal? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        it.getParcelable("item_id", CultivarTotal::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        it.getParcelable("item_id")
                    }
                // A missing or null parcelable leaves any earlier value in place instead of
                // clearing it.
                if (cultivarTotal != null) {
                    this.cultivarTotal = cultivarTotal
                }
            }
            // When the key is absent, readOnly stays false.
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        if (_binding == null) {
            // A new binding is inflated only when none is held, which is the case after
            // onDestroyView has cleared it.
            _binding = FragmentCultivarTotalBinding.inflate(inflater, container, false)
        }

        silosRecyclerView = binding.silosList
        silosRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        silosRecyclerView!!.adapter = silosAdapter
        // The adapter field survives view recreation, and setupCultivarTotalDetails adds every
        // silo again. Clearing first keeps a second onCreateView from adding the same silos a
        // second time.
        silosAdapter.clearSilos()

        contractsRecyclerView = binding.contractsList
        contractsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        contractsRecyclerView!!.adapter = contractsAdapter
        // Cleared for the same reason as the silos adapter.
        contractsAdapter.clearContracts()

        // This must run after both adapters are attached, because it fills them and then calls
        // notifyDataSetChanged.
        setupCultivarTotalDetails(binding.root)

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Consider not storing the binding instance in a field
        // if not needed.
        _binding = null
    }

    /**
     * Does nothing while cultivarTotal is null. The name and capacity are always written. The five
     * breakdown rows are hidden for the "emptyCultivar" id and filled for any other id. Each
     * list's "none" placeholder is hidden only when that list has entries; otherwise it keeps the
     * visibility set by the layout.
     */
    private fun setupCultivarTotalDetails(view: View?) {
        if (cultivarTotal != null) {
            val descriptionTextView = view!!.findViewById<View>(R.id.cultivar_description_text_view) as TextView
            descriptionTextView.text = this.cultivarTotal!!.cultivarName

            val capacityTextView = view.findViewById<View>(R.id.capacity_text_view) as TextView
            capacityTextView.text = Factory.doubleToString(this.cultivarTotal!!.capacity)

            val contentsLayout = view.findViewById<View>(R.id.contents_layout) as LinearLayout
            val freeLayout = view.findViewById<View>(R.id.free_layout) as LinearLayout
            val contractDeliveredLayout =
                    view.findViewById<View>(R.id.contracted_delivered_layout) as LinearLayout
            val remainingLayout = view.findViewById<View>(R.id.remaining_layout) as LinearLayout
            val uncommittedLayout = view.findViewById<View>(R.id.uncommitted_layout) as LinearLayout
            // The visibility is set both ways, not only hidden. That keeps the rows correct even
            // if this runs against a view whose rows were hidden before.
            if (cultivarTotal!!.cultivarId.equals("emptyCultivar")) {
                contentsLayout.visibility = View.GONE
                freeLayout.visibility = View.GONE
                contractDeliveredLayout.visibility = View.GONE
                remainingLayout.visibility = View.GONE
                uncommittedLayout.visibility = View.GONE
            } else {
                contentsLayout.visibility = View.VISIBLE
                freeLayout.visibility = View.VISIBLE
                contractDeliveredLayout.visibility = View.VISIBLE
                remainingLayout.visibility = View.VISIBLE
                uncommittedLayout.visibility = View.VISIBLE

                val contentsTextView = view.findViewById<View>(R.id.contents_text_view) as TextView
                contentsTextView.text = Factory.doubleToString(cultivarTotal!!.contents)

                val freeTextView = view.findViewById<View>(R.id.free_text_view) as TextView
                freeTextView.text = Factory.doubleToString(cultivarTotal!!.free)

                val contractedTextView = view.findViewById<View>(R.id.contracted_text_view) as TextView
                contractedTextView.text = Factory.doubleToString(cultivarTotal!!.contracted)

                val deliveredTextView = view.findViewById<View>(R.id.delivered_text_view) as TextView
                deliveredTextView.text = Factory.doubleToString(cultivarTotal!!.delivered)

                val remainingTextView = view.findViewById<View>(R.id.remaining_text_view) as TextView
                remainingTextView.text = Factory.doubleToString(cultivarTotal!!.remaining)

                val uncommittedTextView = view.findViewById<View>(R.id.uncommitted_text_view) as TextView
                uncommittedTextView.text = Factory.doubleToString(cultivarTotal!!.uncommitted)
            }

            // Show and hide the relevant UI components.
            if (cultivarTotal!!.silos.size > 0) {
                // Reached only when the total has at least one silo.
                val silosTextView = view.findViewById<View>(R.id.no_silos_text_view) as TextView
                silosTextView.visibility = View.GONE

                // The adapter receives the whole total before the silos are added. It is then
                // sorted once and refreshed once after the loop, not once per item.
                silosAdapter.setCultivarTotal(cultivarTotal!!)
                for (siloId in cultivarTotal!!.silos)
                    silosAdapter.addSilo(siloId)
                silosAdapter.sortSilos()
                silosAdapter.notifyDataSetChanged()
            }
            if (cultivarTotal!!.contracts.size > 0) {
                // Despite its name, this view is the "no contracts" placeholder.
                val siloYearTextView = view.findViewById<View>(R.id.no_contracts_text_view) as TextView
                siloYearTextView.visibility = View.GONE

                // Contracts follow the same order of steps as silos: set the total, add each one,
                // sort, then notify.
                contractsAdapter.setCultivarTotal(cultivarTotal!!)
                for (contractYearId in cultivarTotal!!.contracts)
                    contractsAdapter.addContract(contractYearId)
                contractsAdapter.sortContracts()
                contractsAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Does nothing while cultivarTotal is null. Otherwise the PDF is built only when the chooser
     * dialog calls its listener with a report type. The callback reads cultivarTotal through !! at
     * that later time, not when the dialog was shown.
     */
    fun createPdf() {
        if (cultivarTotal != null) {
            val reportFragment = CultivarTotalReportFragment(object: CultivarTotalReportFragment.OnFragmentInteractionListener {
                override fun onFragmentInteraction(cultivarTotalReportType: CultivarReportType) {
                    // A new PdfHelper is made for every export, so nothing carries over from an
                    // earlier report.
                    val pdfHelper = PdfHelper()

                    // Add header.
                    val dateNow = Date()
                    // Both strings come from the same Date instance and use the default locale's
                    // LONG date and SHORT time styles, so the date and the time can never
                    // disagree.
                    val dateFormatted = DateFormat.getDateInstance(DateFormat.LONG).format(dateNow)
                    val timeFormatted = DateFormat.getTimeInstance(DateFormat.SHORT).format(dateNow)
                    val subscriberName = Factory.general.name
                    pdfHelper.subscriberName = subscriberName
                    // The subscriber name and page header are assigned before the first
                    // startNewPage call, so they are already set when that page begins.
                    pdfHelper.pageHeader = cultivarTotal!!.cultivarName

                    // Add first space for header.
                    pdfHelper.startNewPage()
                    val topLineSpacing = 5
                    pdfHelper.addLineSpacing(topLineSpacing)
                    pdfHelper.setFontSize(14)

                    // Add export information.
                    val rows = ArrayList<ArrayList<String>>()
                    // This one list is reused as the row buffer for every table in the document
                    // and is cleared before each new table. The ABN row is added only when the ABN
                    // is non-empty, so this table has three or four rows.
                    rows.add(arrayListOf("Company", Factory.general.name))
                    if (Factory.general.companyAbn.isNotEmpty()) {
                        rows.add(arrayListOf("ABN", Factory.general.companyAbn))
                    }
                    rows.add(arrayListOf("User", Factory.user.name()))
                    rows.add(arrayListOf("Date", "$dateFormatted at $timeFormatted"))

                    var lineSpacing = 20
                    val exportInfoTitle = "Exported by"
                    // The row count is taken from the list itself, so it stays right whether or
                    // not the ABN row was added.
                    val exportInfoRowCount = rows.size
                    val exportInfoColumnCount = 2
                    // These widths add up to 530. That matches the four-column tables (65 + 200 +
                    // 65 + 200) and the ticket table (105 + 50 + 175 + 50 + 150), so every table
                    // spans the same width.
                    val exportInfoColumnWidths = arrayListOf(100.0f, 430.0f)
                    val exportInfoColumnMergeIndicators = arrayListOf(1, 0)
                    val exportInfoColumnAlignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
                    val exportInfoColumnColorValues = arrayListOf(
                        Color.BLACK, Color.BLACK
                    )
                    val exportInfoColumnBoldRows = false

                    pdfHelper.drawTable(
                        exportInfoTitle,
                        exportInfoRowCount,
                        exportInfoColumnCount,
                        lineSpacing.toFloat(),
                        exportInfoColumnWidths,
                        1.0f,
                        exportInfoColumnMergeIndicators,
                        exportInfoColumnAlignments,
                        exportInfoColumnColorValues,
                        exportInfoColumnBoldRows,
                        rows
                    )

                    // This 20-unit gap separates the export-info table from the report body.
                    pdfHelper.addLineSpacing(lineSpacing)

                    // Summary prints silos and contracts. Every other CultivarReportType value
                    // falls to the ticket breakdown.
                    if (cultivarTotalReportType == CultivarReportType.Summary) {
                        // Add header for Silos
                        val headerTitle = "Silos"
                        // When there are entries, a 14pt section heading is followed by 12pt
                        // tables. With no silos, a single "None" line is written under the
                        // heading.
                        if (cultivarTotal!!.silos.size > 0) {
                            pdfHelper.setFontSize(14)
                            pdfHelper.addStandardText(5, headerTitle, 1)
                            pdfHelper.setFontSize(12)

                            // Add details for each silo.
                            for (silo in cultivarTotal!!.silos) {
                                // Capacity is converted from the silo's own units into tonnes, and
                                // the used amount is requested in tonnes. Free is their
                                // difference, so every figure on the row is in tonnes. For
                                // example, 500 t capacity with 320 t used gives 180 t free; if
                                // used exceeds capacity, the negative value is printed as is.
                                val siloCapacity = silo.convertVolume(silo.capacity.toDouble(), silo.units(), SiloUnits.Tonnes)
                                val siloUsed = silo.getCurrentUsed(SiloUnits.Tonnes)
                                val siloFree = siloCapacity - siloUsed

                                // Add silo name, capacity, contents and free space.
                                val siloName = silo.name
                                var siloCapacityString = "Capacity"
                                lineSpacing = 20
                                var deliveredRemainingTitle = ""
                                var contractColumnCount = 4
                                var contractColumnWidths = arrayListOf(65.0f, 200.0f, 65.0f, 200.0f)
                                var contractColumnMergeIndicators = arrayListOf(1, 0, 1, 0)
                                var contractColumnAlignments = arrayListOf(
                                    Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT
                                )
                                var contractColumnColorValues = arrayListOf(
                                    Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK
                                )
                                var contractColumnBoldRows = false

                                // Clearing the buffer here removes the export-info rows, and later
                                // the previous silo's rows. Each silo gets its own two-row table.
                                rows.clear()
                                rows.add(arrayListOf("Silo", siloName, siloCapacityString, "${Factory.doubleToString(siloCapacity)} ${SiloUnits.Tonnes.string()}"))
                                rows.add(arrayListOf("Contents", "${Factory.doubleToString(siloUsed)} ${SiloUnits.Tonnes.string()}", "Free", "${Factory.doubleToString(siloFree)} ${SiloUnits.Tonnes.string()}"))
                                pdfHelper.drawTable(
                                    deliveredRemainingTitle,
                                    rows.size,
                                    contractColumnCount,
                                    lineSpacing.toFloat(),
                                    contractColumnWidths,
                                    1.0f,
                                    contractColumnMergeIndicators,
                                    contractColumnAlignments,
                                    contractColumnColorValues,
                                    contractColumnBoldRows,
                                    rows
                                )
                            }

                            // A single gap follows the whole silo section rather than each silo.
                            // The buffer is emptied before the contracts section.
                            lineSpacing = 20
                            pdfHelper.addLineSpacing(lineSpacing)
                            rows.clear()
                        } else {
                            pdfHelper.addStandardTextWithHeader(headerTitle, "None", 20)
                        }

                        // Add header for Contracts
                        val contractsHeaderTitle = "Contracts"
                        if (cultivarTotal!!.contracts.size > 0) {
                            pdfHelper.setFontSize(14)
                            pdfHelper.addStandardText(5, contractsHeaderTitle, 1)
                            pdfHelper.setFontSize(12)

                            // Add details for each contract.
                            for (contract in cultivarTotal!!.contracts) {
                                // Add Contract number and buyer.
                                var contractNo = contract.contractNo
                                // Blank fields are replaced so the cell never reads just " - ".
                                // For example, an empty number with buyer "X" prints "No Contract
                                // No - X".
                                if (contractNo.isEmpty()) {
                                    contractNo = "No Contract No"
                                }
                                var buyer = contract.buyer
                                if (buyer.isEmpty()) {
                                    buyer = "No Buyer"
                                }

                                lineSpacing = 20
                                var deliveredRemainingTitle = ""
                                var contractColumnCount = 4
                                var contractColumnWidths = arrayListOf(65.0f, 200.0f, 65.0f, 200.0f)
                                var contractColumnMergeIndicators = arrayListOf(1, 0, 1, 0)
                                var contractColumnAlignments = arrayListOf(
                                    Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT
                                )
                                var contractColumnColorValues = arrayListOf(
                                    Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK
                                )
                                var contractColumnBoldRows = false

                                rows.clear()
                                // The quantity, fulfilled and remaining values are labelled in
                                // tonnes as they come from the contract; none of them is converted
                                // here.
                                rows.add(arrayListOf("Contract", "$contractNo - $buyer", "Quantity", "${Factory.doubleToString(contract.quantity)} ${SiloUnits.Tonnes.string()}"))
                                rows.add(arrayListOf("Fulfilled", "${Factory.doubleToString(contract.getTotalFulfilled())} ${SiloUnits.Tonnes.string()}", "Remaining", "${Factory.doubleToString(contract.getTotalRemaining())} ${SiloUnits.Tonnes.string()}"))
                                pdfHelper.drawTable(
                                    deliveredRemainingTitle,
                                    rows.size,
                                    contractColumnCount,
                                    lineSpacing.toFloat(),
                                    contractColumnWidths,
                                    1.0f,
                                    contractColumnMergeIndicators,
                                    contractColumnAlignments,
                                    contractColumnColorValues,
                                    contractColumnBoldRows,
                                    rows
                                )
                            }

                            // Same closing step as the silo section: one gap, then an empty
                            // buffer.
                            lineSpacing = 20
                            pdfHelper.addLineSpacing(lineSpacing)
                            rows.clear()
                        } else {
                            pdfHelper.addStandardTextWithHeader(contractsHeaderTitle, "None", 20)
                        }
                    } else {
                        // Handle ticket breakdown.
                        val tickets = ArrayList<Ticket>()
                        // Tickets are gathered from every silo's ingoing, outgoing and transfer
                        // lists without removing duplicates. A ticket held in the lists of two
                        // silos is therefore printed once for each.
                        for (silo in cultivarTotal!!.silos) {
                            tickets.addAll(silo.ingoingTickets)
                            tickets.addAll(silo.outgoingTickets)
                            tickets.addAll(silo.transferTickets)
                        }

                        // Add header for Tickets
                        val headerTitle = "Tickets"
                        if (tickets.size > 0) {
                            pdfHelper.setFontSize(14)
                            pdfHelper.addStandardText(5, headerTitle, 1)
                            pdfHelper.setFontSize(12)

                            // Add details for each ticket, oldest first.
                            if (tickets.size > 1) {
                                // sortBy is stable and ascending by date, so tickets with equal
                                // dates keep the order in which they were gathered. A list of one
                                // ticket needs no sort.
                                tickets.sortBy { it.date }
                            }
                            for (ticket in tickets) {
                                var ticketTitle = ""
                                lineSpacing = 20
                                var ticketColumnCount = 5
                                var ticketColumnWidths = arrayListOf(105.0f, 50.0f, 175.0f, 50.0f, 150.0f)
                                var ticketColumnMergeIndicators = arrayListOf(0, 0, 0, 0, 0)
                                var ticketColumnAlignments = arrayListOf(
                                        Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT
                                )
                                var ticketColumnColorValues = arrayListOf(
                                        Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK
                                )
                                var ticketColumnBoldRows = false

                                rows.clear()
                                // Each ticket is drawn as a two-row table. The first row holds the
                                // date, ID and type. The second row leaves the date column blank
                                // and shows the silo names, resolved against this total's silos,
                                // plus the first value of getAmount in tonnes.
                                rows.add(arrayListOf(ticket.dateShortString(), "ID", ticket.buildIdentifier(), "Type", ticket.type.string()))
                                rows.add(arrayListOf("", "Silo", ticket.silosString(cultivarTotal!!.silos), "Amount", "${Factory.doubleToString(ticket.getAmount().first)} ${SiloUnits.Tonnes.string()}"))
                                pdfHelper.drawTable(
                                    ticketTitle,
                                    rows.size,
                                    ticketColumnCount,
                                    lineSpacing.toFloat(),
                                    ticketColumnWidths,
                                    1.0f,
                                    ticketColumnMergeIndicators,
                                    ticketColumnAlignments,
                                    ticketColumnColorValues,
                                    ticketColumnBoldRows,
                                    rows
                                )
                            }

                            lineSpacing = 20
                            pdfHelper.addLineSpacing(lineSpacing)
                            rows.clear()
                        } else {
                            pdfHelper.addStandardTextWithHeader(headerTitle, "None", 20)
                        }
                    }

                    // The file name is fixed, so each export overwrites the previous
                    // Grain_Totals.pdf in the cache directory.
                    val title = "Grain_Totals"

                    // FinishPdf.
                    var file = File(requireActivity().cacheDir, "${title}.pdf")
                    // The last page is finished before the document is written; writing first
                    // would leave that page out.
                    pdfHelper.finishPage()
                    pdfHelper.writeToFile(file)
                    // The authority must match a FileProvider declared in the manifest whose paths
                    // cover the cache directory. Otherwise getUriForFile throws
                    // IllegalArgumentException.
                    val fileUri = FileProvider.getUriForFile(this@CultivarTotalDetailFragment.requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", file)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(fileUri, "application/pdf")
                    // The read grant lets the viewer app open the content URI. NO_HISTORY keeps
                    // the viewer out of the back stack once the user leaves it.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    startActivity(intent)
                }
            })

            // The chooser is hosted by the activity's fragment manager under the tag "dialog".
            // Nothing is generated until the user picks a report type.
            reportFragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    }


    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null then.
     */
    private val binding get() = _binding!!

    companion object {
        /**
         * The fragment argument representing the item ID that this fragment
         * represents.
         */
        const val ARG_ITEM_ID = "item_id"
        /**
         * Optional argument; onCreate keeps false when it is absent.
         */
        const val ARG_READ_ONLY = "read_only"

        // Creates a fragment showing the given cultivar total.
        fun newInstance(cultivarTotal: CultivarTotal, readOnly: Boolean): CultivarTotalDetailFragment {
            // Putting both values into the arguments bundle means the framework restores them when
            // the fragment is recreated, and onCreate reads them back from there.
            return CultivarTotalDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_ITEM_ID, cultivarTotal)
                    putBoolean(ARG_READ_ONLY, readOnly)
                }
            }
        }
    }
}
