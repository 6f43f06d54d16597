/*
 * Displays a single silo's fill level, varieties, notes and tickets, and exports them as a PDF
 * report. onStart registers Firebase listeners for the farm and for all of the subscriber's
 * tickets, and the farm listener in turn follows the farm's silos. checkInitialLoadComplete waits
 * until farmInitialLoad, ticketsInitialLoad and the farm's silosInitialLoad are all clear, then
 * clears initialLoad and runs reloadTickets. After that, every ticket change calls reloadTickets,
 * which rebuilds the silo's ticket lists from the shared tickets list and redraws through
 * setupSiloDetails. The tab buttons only change which list the adapter shows.
 */
package com.milenia.farmsimple.inventory.grain

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.farms.TicketCultivarVarietiesRecyclerViewAdapter
import com.milenia.farmsimple.databinding.FragmentGrainSiloBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.models.SiloUnits
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketOperator
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Shows one silo of a farm: its contents against capacity, its varieties and notes, and its
 * ingoing, outgoing and transfer tickets, one tab per type. The silo and farm arrive as ids and are
 * loaded, with the tickets, by Firebase listeners registered in onStart.
 */
class GrainSiloDetailFragment : BaseFragment() {

    private val db = FirebaseDatabase.getInstance().reference

    /**
     * Empty when the argument is missing. reloadTickets then matches only a silo whose id is
     * empty, so normally the progress bar stays.
     */
    private var siloId: String = ""
    private var farmId: String = ""
    /**
     * When true, the add button is hidden, notes cannot be edited, and TicketDetailActivity
     * receives the flag.
     */
    private var readOnly: Boolean = false
    private var farm: Farm? = null
    /**
     * Looked up again from farm.silos on each reloadTickets.
     */
    private var silo: Silo? = null
    /**
     * Holds the subscriber's tickets, not only this silo's. onChildChanged stores a ticket
     * whatever its status, so reloadTickets filters for Active again.
     */
    private val tickets: ArrayList<Ticket> = arrayListOf()
    /**
     * The tab shown, and also the type given to a ticket created by addTicketClicked.
     */
    private var ticketsType: TicketType = TicketType.Ingoing

    /**
     * Chooses whether the contents panel shows the used or the free amount. The switch button
     * flips it.
     */
    private var viewContents = true

    /**
     * The first two clear on the first farm and tickets deliveries. initialLoad clears once
     * checkInitialLoadComplete passes and then stays false, after which listeners redraw on each
     * change.
     */
    private var farmInitialLoad = true
    private var ticketsInitialLoad = true
    private var initialLoad = true

    private var _binding: FragmentGrainSiloBinding? = null
    /**
     * Throws between onDestroyView and the next onCreateView, so setupSiloDetails checks _binding
     * before using it.
     */
    private val binding get() = _binding!!

    /**
     * Created with the fragment, so it keeps its tickets across view recreation and is attached
     * again in onCreateView.
     */
    private val ticketsAdapter = SiloTicketsRecyclerViewAdapter(object : SiloTicketsRecyclerViewAdapter.OnListInteractionListener {
        override fun onListInteractionListener(ticket: Ticket) {
            val intent = Intent(context, TicketDetailActivity::class.java)
            intent.putExtra(TicketDetailActivity.ARG_GRAIN_TICKET, ticket)
            intent.putExtra(TicketDetailActivity.ARG_READ_ONLY, readOnly)
            startActivity(intent)
        }
    })
    private val varietiesAdapter = TicketCultivarVarietiesRecyclerViewAdapter(null)

    companion object {
        const val ARG_SILO = "silo"
        const val ARG_FARM = "farm"
        const val ARG_READ_ONLY = "read_only"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            siloId = it.getString(ARG_SILO) ?: ""
            farmId = it.getString(ARG_FARM) ?: ""
            readOnly = it.getBoolean(ARG_READ_ONLY, false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Reuses a binding that still exists; after onDestroyView it is null and is inflated
        // again.
        if (_binding == null) _binding = FragmentGrainSiloBinding.inflate(inflater, container, false)

        binding.siloTicketsList.layoutManager = LinearLayoutManager(activity)
        binding.siloTicketsList.adapter = ticketsAdapter
        binding.ticketCultivarVarietyList.layoutManager = LinearLayoutManager(activity)
        binding.ticketCultivarVarietyList.adapter = varietiesAdapter
        varietiesAdapter.setCanEdit(false)
        // The adapter is given the silo id and the current tab before any tickets arrive.
        ticketsAdapter.setSiloId(siloId)
        ticketsAdapter.setTicketType(ticketsType)

        binding.ingoingSiloTicketsSwitcher.setOnClickListener { selectTicketsType(TicketType.Ingoing) }
        binding.outgoingSiloTicketsSwitcher.setOnClickListener { selectTicketsType(TicketType.Outgoing) }
        binding.transferSiloTicketsSwitcher.setOnClickListener { selectTicketsType(TicketType.Transfer) }

        // Only redraws from the data already held; nothing is reloaded.
        binding.switchFulfilledImageView.setOnClickListener {
            viewContents = !viewContents
            setupSiloDetails()
        }
        binding.siloChartImage.setOnClickListener {
            if (silo != null) {
                // The chart gets all three ticket lists joined, and it cannot open before the silo
                // has loaded.
                SiloChartDialogFragment.newInstance(farm, silo, ArrayList(silo!!.ingoingTickets + silo!!.outgoingTickets + silo!!.transferTickets))
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        }

        // Add is shown only when the screen is editable, the grain inventory feature is unlocked
        // and the user has grain inventory enabled.
        if (!readOnly && GeneralHelper.checkIfFeatureUnlocked(Feature.InventoryGrain, requireContext()) && GeneralHelper.user.grainInventoryEnabled()) {
            binding.addTicket.visibility = View.VISIBLE
            binding.addTicket.setOnClickListener { addTicketClicked() }
        } else {
            binding.addTicket.visibility = View.GONE
        }

        // Notes are written when the field loses focus and the text has changed.
        binding.editTextSiloNotes.isEnabled = !readOnly && GeneralHelper.user.grainInventoryEnabled()
        binding.editTextSiloNotes.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && silo != null) {
                val notes = binding.editTextSiloNotes.text.toString()
                if (notes != silo!!.notes) silo!!.update(hashMapOf<String, Any>("notes" to notes))
            }
        }

        // The spinner shows first. After the first full load, a recreated view is drawn at once
        // from the data already held.
        binding.siloProgressBar.visibility = View.VISIBLE
        binding.siloDetailsLayout.visibility = View.GONE
        if (!initialLoad) setupSiloDetails()

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        setupFarmObservers()
        setupTicketObservers()
    }

    private fun setupFarmObservers() {
        val farmRef = db.child("subscribers/${GeneralHelper.subscription.id}/farms/$farmId")
        val farmListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Only the first delivery sets up the farm; its silos are followed from then on.
                if (farm != null || snapshot.value == null) return
                val newFarm = Farm(snapshot.key!!, snapshot)
                farm = newFarm
                farmInitialLoad = false

                // Silos are added by the child listener; the value listener marks them loaded.
                val silosRef = FirebaseDatabase.getInstance().getReferenceFromUrl(newFarm.url).child("silos")
                val silosListener = FarmSiloChildListener(newFarm)
                // Silos arrive in order of name.
                silosRef.orderByChild("name").addChildEventListener(silosListener)
                appendChildFirebaseObserver(silosRef, silosListener)
                val silosValueListener = FarmSiloValueListener(newFarm, this@GrainSiloDetailFragment)
                silosRef.addValueEventListener(silosValueListener)
                appendValueFirebaseObserver(silosRef, silosValueListener)
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        farmRef.addValueEventListener(farmListener)
        appendValueFirebaseObserver(farmRef, farmListener)
    }

    private fun setupTicketObservers() {
        val ticketsRef = db.child("subscribers/${GeneralHelper.subscription.id}/tickets")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val ticket = Ticket(snapshot.key!!, snapshot)
                // The id check keeps a ticket from being added twice if the same ticket is
                // delivered again.
                if (ticket.status != TicketStatus.Active || tickets.any { it.id == ticket.id }) return
                tickets.add(ticket)
                // Before the initial load completes, tickets only accumulate, and
                // checkInitialLoadComplete does the first reload.
                if (!initialLoad) reloadTickets()
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                val ticket = Ticket(snapshot.key!!, snapshot)
                val index = tickets.indexOfFirst { it.id == ticket.id }
                // A ticket not yet in the list is added whatever its status.
                if (index > -1) tickets[index] = ticket else tickets.add(ticket)
                if (!initialLoad) reloadTickets()
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                tickets.removeAll { it.id == snapshot.key }
                if (!initialLoad) reloadTickets()
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        ticketsRef.addChildEventListener(childListener)
        appendChildFirebaseObserver(ticketsRef, childListener)

        // A value event at a location comes after the child events for the same data, so its first
        // delivery means the existing tickets have been received.
        val valueListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                ticketsInitialLoad = false
                // Later ticket changes also arrive here, and each then reloads once more besides
                // the child listener's reload.
                checkInitialLoadComplete()
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        ticketsRef.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ticketsRef, valueListener)
    }

    /**
     * Runs once the farm, its silos and the tickets have each delivered a first value event.
     */
    fun checkInitialLoadComplete() {
        // Each caller may come first; every call returns early until the last of the three loads
        // is done and the farm is set.
        if (farmInitialLoad || ticketsInitialLoad || farm == null || farm!!.silosInitialLoad) return
        initialLoad = false
        reloadTickets()
    }

    private fun reloadTickets() {
        // Returns without drawing while the farm or the silo is missing, which leaves the spinner
        // showing.
        silo = farm?.silos?.firstOrNull { it.id == siloId } ?: return
        // The silo's lists are emptied so each reload rebuilds them from the full tickets list.
        silo!!.removeAllTickets()
        silo!!.processExistingTickets(tickets.filter { it.status == TicketStatus.Active }.toCollection(ArrayList()))
        ticketsAdapter.setTickets(silo!!.ingoingTickets, silo!!.outgoingTickets, silo!!.transferTickets)
        ticketsAdapter.sortTickets()
        setupSiloDetails()
    }

    private fun setupSiloDetails() {
        if (_binding == null || silo == null) return
        // A local non-null copy for the rest of the method.
        val silo = this.silo!!
        binding.siloProgressBar.visibility = View.GONE
        binding.siloDetailsLayout.visibility = View.VISIBLE

        binding.siloNameTextView.text = silo.displayName()
        binding.siloCultivarTextView.text = silo.getCultivarName()
        binding.siloStatusTextView.text = silo.status().string()
        binding.siloCapacityTextView.text = "Capacity: " + silo.capacityString()

        // Contents and free space are shown in the app-wide silo units. In cubic metres the
        // cultivar's grain weight (kg/hl) sets the tonnes per cubic metre in place of 0.8, as the
        // silo list (SiloSection) works the fill.
        val units = GeneralHelper.general.siloUnits()
        val cultivar = GeneralHelper.getCultivar(silo.cultivarId, GeneralHelper.cultivars)
        // A grainWeight of 75 gives a rate of 0.75, so a used value of 300 becomes 300 × 0.8 /
        // 0.75 = 320. Any other case gives a rate of 0.8 and leaves the value unchanged.
        val rate = if (units == SiloUnits.CubicMetres && cultivar != null && cultivar.grainWeight > 0) cultivar.grainWeight / 100 else 0.8
        val capacity = silo.convertCapacity(units)
        val used = silo.getCurrentUsed(units) * 0.8 / rate
        // The percentage is scaled the same way and can exceed 100 when the rate is below 0.8.
        val usedPercentage = silo.calcUsedCapacity() * 0.8 / rate
        binding.binImageView.setImageResource(silo.icon())
        if (viewContents) {
            binding.contentsTitleTextView.text = "CONTENTS"
            binding.textViewContentsAmount.text = GeneralHelper.doubleToString(used) + " " + units.string()
            binding.textViewContentsPercentage.text = GeneralHelper.doubleToString(usedPercentage) + "%"
            // toInt truncates, so 42.9 shows as 42 on the bar.
            binding.siloCapacityProgressBar.progress = usedPercentage.toInt()
        } else {
            binding.contentsTitleTextView.text = "FREE"
            // The free amount and percentage go negative when the scaled contents exceed capacity.
            binding.textViewContentsAmount.text = GeneralHelper.doubleToString(capacity - used) + " " + units.string()
            binding.textViewContentsPercentage.text = GeneralHelper.doubleToString(100.0 - usedPercentage) + "%"
            binding.siloCapacityProgressBar.progress = (100.0 - usedPercentage).toInt()
        }
        binding.textViewContentsAmount.setTextColor(ContextCompat.getColor(requireContext(), silo.capacityTextColour(usedPercentage)))

        if (silo.isEmpty()) {
            binding.emptySiloLinearLayout.visibility = View.VISIBLE
            binding.textViewEmptySilo.text = "Empty"
            binding.varietiesLayout.visibility = View.GONE
        } else {
            binding.emptySiloLinearLayout.visibility = View.GONE
            // Varieties are shown only for a non-empty silo that has some.
            binding.varietiesLayout.visibility = if (silo.varieties.isEmpty()) View.GONE else View.VISIBLE
        }
        varietiesAdapter.setArray(silo.varieties)
        varietiesAdapter.sortArray()
        varietiesAdapter.notifyDataSetChanged()

        // Skips the text while the field has focus, so a listener redraw does not overwrite notes
        // being typed.
        if (!binding.editTextSiloNotes.hasFocus()) binding.editTextSiloNotes.setText(silo.notes)

        updateSwitchers()
        // reloadTickets fills the adapter before calling this, so the rows are refreshed here.
        ticketsAdapter.notifyDataSetChanged()
    }

    private fun selectTicketsType(type: TicketType) {
        if (ticketsType == type) return
        ticketsType = type
        ticketsAdapter.setTicketType(type)
        ticketsAdapter.notifyDataSetChanged()
        updateSwitchers()
    }

    private fun updateSwitchers() {
        // The selected tab's switcher gets white text on the primary background; the others get
        // black text and no background.
        val switchers = arrayListOf(
            TicketType.Ingoing to binding.ingoingSiloTicketsSwitcher,
            TicketType.Outgoing to binding.outgoingSiloTicketsSwitcher,
            TicketType.Transfer to binding.transferSiloTicketsSwitcher)
        for ((type, textView) in switchers) {
            if (type == ticketsType) {
                textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.colourFsWhite))
                textView.background = ContextCompat.getDrawable(requireContext(), R.drawable.text_background_primary_light)
            } else {
                textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.colourFsBlack))
                textView.background = null
            }
        }
    }

    /**
     * A new ticket of the shown tab's type is opened with this silo and its cultivar set.
     */
    private fun addTicketClicked() {
        val silo = this.silo ?: return
        val ticket = Ticket()
        // Stored as seconds since the epoch in a Double, so 1,500 ms becomes 1.5.
        ticket.date = Date().time.toDouble() / 1000
        // The current user is recorded as the ticket's operator.
        ticket.appendOperator(TicketOperator(GeneralHelper.user.id, GeneralHelper.user.name()))
        ticket.type = ticketsType
        ticket.siloId = silo.id
        ticket.cultivarId = silo.cultivarId
        // Transfer, and any type other than Ingoing or Outgoing, opens the transfer form.
        val dialog = when (ticketsType) {
            TicketType.Ingoing -> IngoingGrainDetailFragment.newInstance(ticket, false)
            TicketType.Outgoing -> OutgoingGrainDetailFragment.newInstance(ticket, false)
            else -> TransferGrainDetailFragment.newInstance(ticket, false)
        }
        dialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Builds a PDF of the silo's details and its tickets in the cache directory and opens it in a
     * viewer. Nothing happens until the silo has loaded.
     */
    fun createPdf() {
        val silo = this.silo ?: return
        val pdf = PdfHelper()
        pdf.subscriberName = GeneralHelper.general.name
        pdf.pageHeader = "Silo Report - ${silo.displayName()}"
        pdf.startNewPage()
        pdf.addLineSpacing(5)
        pdf.setFontSize(14)

        val now = Date()
        // One list is reused for every table; drawTwoColumnTable and the ticket loop clear it
        // after drawing.
        val tableData: ArrayList<ArrayList<String>> = arrayListOf(
            arrayListOf("Subscriber", GeneralHelper.general.name),
            arrayListOf("User", GeneralHelper.user.name()),
            arrayListOf("Date", DateFormat.getDateInstance(DateFormat.LONG).format(now) + " at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(now)))
        drawTwoColumnTable(pdf, "Exported by", tableData)

        val units = GeneralHelper.general.siloUnits()
        // Refilled after the first table cleared it.
        tableData.add(arrayListOf("Farm", farm?.name ?: ""))
        tableData.add(arrayListOf("Silo", silo.displayName()))
        tableData.add(arrayListOf("Cultivar", silo.getCultivarName()))
        tableData.add(arrayListOf("Capacity", silo.capacityString()))
        val cultivar = GeneralHelper.getCultivar(silo.cultivarId, GeneralHelper.cultivars)
        // Same rate as setupSiloDetails, so the report's contents match the screen.
        val rate = if (units == SiloUnits.CubicMetres && cultivar != null && cultivar.grainWeight > 0) cultivar.grainWeight / 100 else 0.8
        tableData.add(arrayListOf("Contents", GeneralHelper.doubleToString(silo.getCurrentUsed(units) * 0.8 / rate) + " " + units.string()))
        tableData.add(arrayListOf("Notes", silo.notes.ifEmpty { "None" }))
        drawTwoColumnTable(pdf, "Silo Details", tableData)

        for ((title, list) in arrayListOf("Ingoing Tickets" to silo.ingoingTickets, "Outgoing Tickets" to silo.outgoingTickets, "Transfer Tickets" to silo.transferTickets)) {
            if (list.isEmpty()) {
                pdf.addStandardTextWithHeader(title, "None", 20)
                continue
            }
            for (ticket in list.sortedBy { it.date }) {
                // The first value of the pair is the ticket's amount for this silo. It is labelled
                // in tonnes whatever the app's silo units are.
                val amount = ticket.getAmountForSilo(silo.id).first
                tableData.add(arrayListOf(ticket.dateString(), ticket.buildIdentifier(), GeneralHelper.doubleToString(amount) + " " + SiloUnits.Tonnes.short()))
            }
            // Three columns (date, identifier, amount), with the amount right-aligned.
            pdf.drawTable(title, tableData.size, 3, 20f, arrayListOf(150f, 230f, 150f), 1f, arrayListOf(0, 0, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.RIGHT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK), false, tableData)
            pdf.addLineSpacing(20)
            // Cleared so the next ticket type starts with an empty table.
            tableData.clear()
        }

        // The name is fixed, so every export writes to the same cache path.
        val file = File(requireActivity().cacheDir, "Silo_Report.pdf")
        pdf.finishPage()
        pdf.writeToFile(file)

        // The authority is the package name plus ".fileprovider", which has to match the
        // FileProvider declared for the app or this call throws.
        val uri = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/pdf")
        // Without this grant the viewer cannot read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The viewer activity is not kept in the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
    }

    /**
     * Draws a label/value table and empties the rows for the next one.
     */
    private fun drawTwoColumnTable(pdf: PdfHelper, heading: String, rows: ArrayList<ArrayList<String>>) {
        pdf.drawTable(heading, rows.size, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0),
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)
        pdf.addLineSpacing(20)
        // Clearing here is what lets createPdf reuse one list for every table.
        rows.clear()
    }
}
