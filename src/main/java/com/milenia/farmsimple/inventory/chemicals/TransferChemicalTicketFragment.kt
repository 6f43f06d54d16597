/*
 * Displays a read-only chemical transfer ticket taken from the fragment arguments and can render
 * it into a PDF. onCreate reads the ticket, onCreateView binds the views and fills the header
 * fields, and onStart subscribes to the subscriber's chemicals. The child listener fills the
 * shared chemicals list, and the value listener then clears chemicalsInitialLoad and refreshes the
 * view, so chemical rows appear only after that first load. createPdf uses the same list to name
 * chemicals and convert amounts, and drawTable reuses one rows list for each table.
 */
package com.milenia.farmsimple.inventory.chemicals

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.milenia.farmsimple.databinding.FragmentChemicalTransferBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Shows a chemical transfer ticket: the depots the chemicals moved from and to, the chemicals and
 * their amounts, the operator and the notes. Transfers are not created or edited on this device,
 * so the screen only displays the ticket and exports it as a PDF.
 */
class TransferChemicalTicketFragment : BaseDialogFragment() {

    /**
     * Stays null when no arguments were passed, and then setupTicketDetails and createPdf return
     * without doing anything.
     */
    private var ticket: ChemicalTicket? = null
    /**
     * Entries are only ever added, deduplicated by id in onChildAdded, and this list is shared by
     * the adapter and the PDF export.
     */
    private val chemicals: ArrayList<Chemical> = arrayListOf()
    /**
     * True until the first value event, and while true setupTicketDetails leaves the adapter's
     * rows untouched.
     */
    private var chemicalsInitialLoad = true
    private val chemicalsAdapter = TicketChemicalRecyclerViewAdapter(null)

    private var _binding: FragmentChemicalTransferBinding? = null
    /**
     * Throws after onDestroyView has cleared _binding, so asynchronous callers must check _binding
     * first, as setupTicketDetails does.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // API 33 and above use the typed overload, and older versions fall back to the
            // deprecated untyped one.
            ticket = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(ARG_ITEM_ID, ChemicalTicket::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable(ARG_ITEM_ID)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // After onDestroyView clears _binding, the next onCreateView inflates a fresh layout.
        if (_binding == null) _binding = FragmentChemicalTransferBinding.inflate(inflater, container, false)
        binding.ticketChemicalsList.layoutManager = LinearLayoutManager(activity)
        binding.ticketChemicalsList.adapter = chemicalsAdapter
        // Editing is turned off and the add-chemical view hidden, so the list only displays the
        // ticket's chemicals.
        chemicalsAdapter.setCanEdit(false)
        binding.addChemicalView.visibility = View.GONE
        // Fills the header fields now, while the chemical rows wait for the value listener to
        // clear chemicalsInitialLoad.
        setupTicketDetails()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // Chemicals give the ticket's lines their names and units.
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/chemicals")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // Firebase replays existing children each time a listener is added, so the id
                // check stops a repeated onStart from adding duplicates.
                if (chemicals.none { it.id == snapshot.key }) chemicals.add(Chemical(snapshot.key!!, snapshot))
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)
        val valueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Firebase raises a value event after the child events for the same data, so the
                // chemicals list is filled by the time the flag clears.
                chemicalsInitialLoad = false
                setupTicketDetails()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    private fun setupTicketDetails() {
        // Database callbacks can arrive after the view is destroyed, which is why both guards are
        // needed here.
        val t = ticket ?: return
        if (_binding == null) return
        binding.textViewDate.text = t.dateTimeString()
        binding.textViewOperator.text = t.operatorName
        binding.fromChemicalDepotTextView.text = t.fromDepotName.ifEmpty { "None" }
        binding.toChemicalDepotTextView.text = t.depotName.ifEmpty { "None" }
        binding.editTextNotes.setText(t.notes.ifEmpty { "None" })
        binding.editTextNotes.setTextColor(Color.DKGRAY)
        binding.editTextNotes.isEnabled = false
        listOf(binding.textViewDate, binding.textViewOperator, binding.fromChemicalDepotTextView, binding.toChemicalDepotTextView)
            .forEach { it.setTextColor(Color.DKGRAY); it.isEnabled = false }

        // Depends only on the ticket, so the empty message can show before any chemicals have
        // loaded.
        binding.noChemicalsView.visibility = if (t.chemicals.isEmpty()) View.VISIBLE else View.GONE
        if (!chemicalsInitialLoad) {
            // Every data change sets the adapter's lists again and redraws all rows.
            chemicalsAdapter.setTicketChemicals(t.chemicals)
            chemicalsAdapter.setChemicals(chemicals)
            chemicalsAdapter.setTicket(t)
            chemicalsAdapter.sortTickets()
            chemicalsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Builds a one-page PDF of the ticket in the cache directory and opens it in a viewer.
     */
    fun createPdf() {
        val t = ticket ?: return
        val helper = PdfHelper()
        val now = Date()
        helper.subscriberName = GeneralHelper.general.name
        // A ticket number of zero or less gets the generic title without an identifier.
        helper.pageHeader = if (t.number > 0) "Transfer Ticket ${t.buildIdentifier()}" else "Transfer Chemical Ticket"
        helper.startNewPage()
        helper.addLineSpacing(5)
        helper.setFontSize(14)

        val tableData: ArrayList<ArrayList<String>> = arrayListOf(
            arrayListOf("Subscriber", GeneralHelper.general.name),
            arrayListOf("User", GeneralHelper.user.name()),
            arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(now)} at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(now)}"))
        // Column widths add up to 530 here, the same total as the 190 plus 340 used by the later
        // tables.
        drawTable(helper, "Exported by", tableData, arrayListOf(100f, 430f))

        // drawTable has already emptied tableData, so these rows start the second table.
        tableData.add(arrayListOf("ID", t.buildIdentifier()))
        tableData.add(arrayListOf("From Depot", t.fromDepotName.ifEmpty { "None" }))
        tableData.add(arrayListOf("To Depot", t.depotName.ifEmpty { "None" }))
        tableData.add(arrayListOf("Date", t.dateString()))
        tableData.add(arrayListOf("Operator", t.operatorName))
        drawTable(helper, "Transfer Ticket Details", tableData, arrayListOf(190f, 340f))

        if (t.chemicals.isEmpty()) {
            helper.addStandardTextWithHeader("Chemical/Additives", "None", 20)
        } else {
            for (ticketChemical in t.chemicals) {
                // Amounts are held in inventoryUnits and shown in currentInventoryUnits.
                val chemical = chemicals.firstOrNull { it.id == ticketChemical.id }
                var amount = ticketChemical.amount
                var units = ""
                if (chemical != null) {
                    amount = chemical.inventoryUnits().convertAmount(amount, chemical.currentInventoryUnits())
                    units = chemical.currentInventoryUnits().short()
                }
                // A ticket chemical missing from the list prints as "Unknown", with its stored
                // amount and no units.
                tableData.add(arrayListOf(chemical?.name ?: "Unknown", "${GeneralHelper.doubleToString(amount)} $units"))
            }
            drawTable(helper, "Chemical/Additives", tableData, arrayListOf(190f, 340f))
        }
        helper.addStandardTextWithHeader("Notes", t.notes.ifEmpty { "None" }, 20)

        // The fixed name means each export overwrites the previous file.
        val pdfFile = File(requireActivity().cacheDir, "Transfer_Chemical_Ticket.pdf")
        helper.finishPage()
        helper.writeToFile(pdfFile)

        // The authority must match a FileProvider declared for this package with the
        // ".fileprovider" suffix, otherwise getUriForFile throws.
        val path = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", pdfFile)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(path, "application/pdf")
        // The read grant lets the viewer open the content URI, and NO_HISTORY keeps the viewer off
        // the back stack.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
    }

    /**
     * Draws a two-column table and empties the rows for the next one.
     */
    private fun drawTable(helper: PdfHelper, title: String, rows: ArrayList<ArrayList<String>>, widths: ArrayList<Float>) {
        // The row count is taken from rows.size, with two columns and the given widths.
        helper.drawTable(title, rows.size, 2, 20f, widths, 1f, arrayListOf(1, 0),
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)
        helper.addLineSpacing(20)
        // Emptying the list lets the caller append the next table's rows to the same list.
        rows.clear()
    }

    companion object {
        const val ARG_ITEM_ID = "item_id"
    }
}
