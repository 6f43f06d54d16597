/*
 * Shows one chemical's inventory detail: its name, actives, stock amount and units, the depots
 * list and a switchable list of its ingoing or outgoing tickets. It also exports a PDF report of
 * the chemical's tickets over a chosen date range. The chemical and a read-only flag arrive as
 * fragment arguments in onCreate. onStart then registers realtime database listeners on the
 * chemical, its tickets, the charged-out spray logs and plantings, and the chemical depots; these
 * fill in-memory lists and flags. Their value callbacks call checkInitialLoadComplete, which waits
 * until every source has reported, then clears initialLoad and calls reloadTable to refill both
 * adapters and the detail fields, and the PDF export reads the same in-memory ticket lists.
 */
package com.milenia.farmsimple.inventory.chemicals

import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentChemicalInventoryBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.DateRangeFragment
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.ChemicalDepot
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Holds the state for one chemical; its lists are filled only by the database listeners registered
 * in onStart, and the screen is rebuilt from them in reloadTable.
 */
class ChemicalInventoryDetailFragment : BaseFragment() {

    /**
     * Root reference; the ticket, spray log, planting and depot paths are built from it under
     * "subscribers/<subscription id>/", while the chemical itself is observed through its own URL.
     */
    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * _binding holds the view binding between onCreateView and onDestroyView; binding throws if
     * read outside that window, and reloadTable reads it through
     * setupChemicalDetails(binding.root).
     */
    private var _binding: FragmentChemicalInventoryBinding? = null
    private val binding get() = _binding!!

    /**
     * Set from ARG_CHEMICAL in onCreate; onStart, reloadTable and the listeners dereference it
     * with !!, so the argument must be supplied before the fragment starts. After the initial
     * load, the chemical child listener updates it in place.
     */
    private var chemical: Chemical? = null
    /**
     * Taken from ARG_READ_ONLY, and false when that argument is absent; it is forwarded to the
     * ticket detail screen.
     */
    private var readOnly: Boolean = false

    /**
     * The inventory amount last shown, held in the chemical's current inventory units after any
     * conversion in setupChemicalDetails.
     */
    private var currentInventory : Double = 0.0

    /**
     * Selects which ticket list reloadTable copies into the ticket adapter; the two switcher
     * buttons change it, and it only ever takes Ingoing or Outgoing here.
     */
    private var ticketsType : TicketType = TicketType.Ingoing

    /**
     * Every depot reported by the depot listener, with no repeated ids; reloadTable hands the
     * whole list to the depots adapter along with the chemical.
     */
    private val chemicalDepots = ArrayList<ChemicalDepot>()
    private var chemicalDepotsRecyclerView: RecyclerView? = null
    private val chemicalDepotsAdapter = ChemicalDepotRecyclerViewAdapter()

    /**
     * The read-only extra is true when this view is read-only or the ticket's linked activity
     * counts as charged out.
     */
    private val chemicalTicketsAdapter = ChemicalTicketsRecyclerViewAdapter(object : ChemicalInventoryDetailFragment.OnChemicalTicketListInteractionListener {
        // Called by the ticket adapter with the tapped ticket. The charged-out check runs at tap
        // time, so the same outgoing ticket opens read-only before the charged-out queries report
        // and may open editable afterwards.
        override fun onListInteractionListener(ticket: ChemicalTicket) {
            val isLinkedTicketCharged = linkedTicketActivityChargedOut(ticket)
            val chemicalTicketIntent = Intent(context, ChemicalTicketDetailActivity::class.java).apply {
                putExtra("chemical_ticket", ticket)
                putExtra("chemical_ticket_readonly", readOnly || isLinkedTicketCharged)
            }
            startActivity(chemicalTicketIntent)
        }
    })
    private var chemicalTicketsRecyclerView: RecyclerView? = null
    /**
     * Active tickets for this chemical, split by type by the ticket listener; an id is held at
     * most once per list. The lists feed both reloadTable and createPdf.
     */
    private val ingoingTickets = ArrayList<ChemicalTicket>()
    private val outgoingTickets = ArrayList<ChemicalTicket>()
    private val stocktakeTickets = ArrayList<ChemicalTicket>()
    /**
     * Ids gathered from the charged-out spray log and planting queries, shared by both listeners;
     * linkedTicketActivityChargedOut looks up an outgoing ticket's sprayLogId in it.
     */
    private val chargedOutIds = ArrayList<String>()
    /**
     * sprayLogsLoaded and plantingsLoaded become true on the first report of their query and are
     * reset in setupActivityObservers; the three *InitialLoad flags become false on the first
     * value event of their source.
     */
    private var sprayLogsLoaded = false
    private var plantingsLoaded = false
    private var chemicalInitialLoad = true
    private var ticketsInitialLoad = true
    private var chemicalDepotsInitialLoad = true
    /**
     * Stays true until checkInitialLoadComplete sees all five sources ready, and nothing sets it
     * back to true. While it is true, chemical child changes are ignored and outgoing tickets open
     * read-only.
     */
    private var initialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Example: arguments holding ARG_CHEMICAL and ARG_READ_ONLY = true set chemical and make
        // readOnly true; without ARG_READ_ONLY, readOnly stays false.
        arguments?.let {
            if (it.containsKey(ARG_CHEMICAL)) {
                // From API 33 the typed getParcelable overload is used; older releases only have
                // the untyped one.
                val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    it.getParcelable(ARG_CHEMICAL, Chemical::class.java)
                else
                    it.getParcelable<Chemical>(ARG_CHEMICAL)
                if (parcelable != null)
                    chemical = parcelable
            }
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        if (_binding == null)
            // Reuses a binding that is already held and inflates only when none exists;
            // onDestroyView clears it, so a recreated view inflates a fresh layout.
            _binding = FragmentChemicalInventoryBinding.inflate(inflater, container, false)
        val view = binding.root

        // Fills the detail fields from the argument chemical straight away, before any listener
        // has reported; reloadTable calls this again once loading completes.
        setupChemicalDetails(view)

        // Each switcher only acts when it changes the type. The adapter learns the new type, and
        // checkInitialLoadComplete rebuilds the list from the chosen tickets once all sources have
        // loaded; before that it does nothing. The two buttons then swap their highlighted and
        // plain styles.
        binding.ingoingTicketsSwitcher.setOnClickListener {
            if (ticketsType != TicketType.Ingoing) {
                ticketsType = TicketType.Ingoing
                chemicalTicketsAdapter.setTicketType(TicketType.Ingoing)
                checkInitialLoadComplete()
                binding.ingoingTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context,
                        R.color.colourFsWhite))
                binding.ingoingTicketsSwitcher.background = ContextCompat.getDrawable(binding.root.context,
                        R.drawable.text_background_primary_light)
                binding.outgoingTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context,
                        R.color.colourFsBlack))
                binding.outgoingTicketsSwitcher.background = null
            }
        }
        binding.outgoingTicketsSwitcher.setOnClickListener {
            if (ticketsType != TicketType.Outgoing) {
                ticketsType = TicketType.Outgoing
                chemicalTicketsAdapter.setTicketType(TicketType.Outgoing)
                checkInitialLoadComplete()
                binding.outgoingTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context,
                        R.color.colourFsWhite))
                binding.outgoingTicketsSwitcher.background = ContextCompat.getDrawable(binding.root.context,
                        R.drawable.text_background_primary_light)
                binding.ingoingTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context,
                        R.color.colourFsBlack))
                binding.ingoingTicketsSwitcher.background = null
            }
        }

        // Both lists start empty and stay empty until reloadTable runs.
        chemicalDepotsRecyclerView = binding.depotsList
        with(chemicalDepotsRecyclerView!!) {
            layoutManager = LinearLayoutManager(activity)
            adapter = chemicalDepotsAdapter
            chemicalDepotsAdapter.clearChemicalDepots()
        }

        chemicalTicketsRecyclerView = binding.chemicalTicketsList
        with(chemicalTicketsRecyclerView!!) {
            layoutManager = LinearLayoutManager(activity)
            adapter = chemicalTicketsAdapter
            chemicalTicketsAdapter.clearTickets()
        }

        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Registers every listener for this screen; each listener is also passed with its reference to
     * the base fragment's appendChildFirebaseObserver or appendValueFirebaseObserver.
     */
    override fun onStart() {
        super.onStart()

        // Observe changes to the chemical
        var mRef = FirebaseDatabase.getInstance().getReferenceFromUrl(this.chemical!!.url)
        // Child changes under the chemical node update the held chemical one child at a time. They
        // are skipped during the initial load, while the chemical is shown as it was passed in.
        val listener = object: ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                if (!initialLoad) {
                    // Chemical changed
                    chemical!!.updateFromSnapshot(snapshot)
                    checkInitialLoadComplete()
                }
            }
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        mRef.addChildEventListener(listener)
        this.appendChildFirebaseObserver(mRef, listener)

        // The value event on the same node marks the chemical as loaded; as a value listener it
        // also fires on later changes, each time calling checkInitialLoadComplete.
        val chemicalListener = object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                chemicalInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        mRef.addValueEventListener(chemicalListener)
        this.appendValueFirebaseObserver(mRef, chemicalListener)

        // Chemical tickets
        mRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/chemicalTickets")
        // Since this is a list we need to add a ChildEvent listener
        val ticketListener = object : ChildEventListener {
            // Only active tickets are collected. A ticket whose id is already in its type's list
            // is left as it is, so repeated add events do not duplicate it. Tickets of any other
            // type are ignored. Changing a list does not redraw the screen by itself; the value
            // listener on the same query fires on the change and leads to reloadTable.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val ticket = ChemicalTicket(dataSnapshot.key!!, dataSnapshot)
                if (ticket.status == TicketStatus.Active) {
                    // Should only be adding active tickets, ignore deleted ones
                    var itemPosition = -1
                    if (ticket.type == TicketType.Ingoing) {
                        // Check ingoing list
                        ingoingTickets.filter {
                            it.id == ticket.id
                        }.forEach {
                            itemPosition = ingoingTickets.indexOf(it)
                            return@forEach
                        }
                        if (itemPosition == -1) {
                            // Not in the list, add it
                            ingoingTickets.add(ticket)
                        }
                    }
                    else if (ticket.type == TicketType.Outgoing) {
                        // Check outgoing list
                        outgoingTickets.filter {
                            it.id == ticket.id
                        }.forEach {
                            itemPosition = outgoingTickets.indexOf(it)
                            return@forEach
                        }
                        if (itemPosition == -1) {
                            // Not in the list, add it
                            outgoingTickets.add(ticket)
                        }
                    }
                    else if (ticket.type == TicketType.Stocktake) {
                        // Check stocktake list
                        stocktakeTickets.filter {
                            it.id == ticket.id
                        }.forEach {
                            itemPosition = stocktakeTickets.indexOf(it)
                            return@forEach
                        }
                        if (itemPosition == -1) {
                            // Not in the list, add it
                            stocktakeTickets.add(ticket)
                        }
                    }
                }
            }

            // Changes only replace tickets already held in the list for the changed ticket's type,
            // or remove them when they are no longer active.
            // A changed ticket that is not found there is not added.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val ticket = ChemicalTicket(dataSnapshot.key!!, dataSnapshot)
                var itemPosition = -1
                if (ticket.type == TicketType.Ingoing) {
                    // Check ingoing list
                    ingoingTickets.filter {
                        it.id == ticket.id
                    }.forEach {
                        itemPosition = ingoingTickets.indexOf(it)
                        return@forEach
                    }
                    if (itemPosition > -1) {
                        // Need to update list
                        if (ticket.status == TicketStatus.Active) ingoingTickets[itemPosition] = ticket
                        else ingoingTickets.removeAt(itemPosition)
                    }
                }
                else if (ticket.type == TicketType.Outgoing) {
                    // Check outgoing list
                    outgoingTickets.filter {
                        it.id == ticket.id
                    }.forEach {
                        itemPosition = outgoingTickets.indexOf(it)
                        return@forEach
                    }
                    if (itemPosition > -1) {
                        // Need to update list
                        if (ticket.status == TicketStatus.Active) outgoingTickets[itemPosition] = ticket
                        else outgoingTickets.removeAt(itemPosition)
                    }
                }
                else if (ticket.type == TicketType.Stocktake) {
                    // Check stocktake list
                    stocktakeTickets.filter {
                        it.id == ticket.id
                    }.forEach {
                        itemPosition = stocktakeTickets.indexOf(it)
                        return@forEach
                    }
                    if (itemPosition > -1) {
                        // Need to update list
                        if (ticket.status == TicketStatus.Active) stocktakeTickets[itemPosition] = ticket
                        else stocktakeTickets.removeAt(itemPosition)
                    }
                }
            }

            // A removed ticket is deleted from the list for the type in its final snapshot; a
            // ticket not held there is ignored.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val ticket = ChemicalTicket(dataSnapshot.key!!, dataSnapshot)
                var itemPosition = -1
                if (ticket.type == TicketType.Ingoing) {
                    // Check ingoing list
                    ingoingTickets.filter {
                        it.id == ticket.id
                    }.forEach {
                        itemPosition = ingoingTickets.indexOf(it)
                        return@forEach
                    }
                    if (itemPosition > -1) {
                        // Need to update list
                        ingoingTickets.removeAt(itemPosition)
                    }
                }
                else if (ticket.type == TicketType.Outgoing) {
                    // Check outgoing list
                    outgoingTickets.filter {
                        it.id == ticket.id
                    }.forEach {
                        itemPosition = outgoingTickets.indexOf(it)
                        return@forEach
                    }
                    if (itemPosition > -1) {
                        // Need to update list
                        outgoingTickets.removeAt(itemPosition)
                    }
                }
                else if (ticket.type == TicketType.Stocktake) {
                    // Check stocktake list
                    stocktakeTickets.filter {
                        it.id == ticket.id
                    }.forEach {
                        itemPosition = stocktakeTickets.indexOf(it)
                        return@forEach
                    }
                    if (itemPosition > -1) {
                        // Need to update list
                        stocktakeTickets.removeAt(itemPosition)
                    }
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // The query keeps tickets whose chemicals/<chemical id> child is a number of at least 0.
        // Tickets without that child sort as null, before startAt(0.0), so tickets for other
        // chemicals are not delivered.
        mRef.orderByChild("chemicals/" + this.chemical!!.id).startAt(0.0).addChildEventListener(ticketListener)
        this.appendChildFirebaseObserver(mRef, ticketListener)

        val valueTicketListener = object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        // Uses the same query as the child listener, so its value event reports the same set of
        // tickets and marks the tickets as loaded.
        mRef.orderByChild("chemicals/" + this.chemical!!.id).startAt(0.0).addValueEventListener(valueTicketListener)
        this.appendValueFirebaseObserver(mRef, valueTicketListener)

        // Set up activity observers to check for activity charged outs
        setupActivityObservers()

        // Observer chemical depots
        setupChemicalDepotsObservers()
    }

    /**
     * Clears the shared id list and both loaded flags before registering. After a restart,
     * linkedTicketActivityChargedOut therefore returns true for outgoing tickets until both
     * queries report again.
     */
    private fun setupActivityObservers() {
        chargedOutIds.clear()
        sprayLogsLoaded = false
        plantingsLoaded = false

        // Spray Logs
        var mRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/sprayLogs")
        // Only nodes whose chargedOut child equals true are returned.
        var mQuery = mRef.orderByChild("chargedOut").equalTo(true)

        // Each listener owns a private id list that persists across its reports. On every report
        // that list is passed, with the shared chargedOutIds and the snapshot, to
        // replaceChargedOutIds.
        val sprayLogListener = object: ValueEventListener {
            private val sprayLogIds = ArrayList<String>()
            override fun onDataChange(snapshot: DataSnapshot) {
                sprayLogsLoaded = true
                replaceChargedOutIds(chargedOutIds, sprayLogIds, snapshot)
                checkInitialLoadComplete()
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        mQuery.addValueEventListener(sprayLogListener)
        this.appendValueFirebaseObserver(mRef, sprayLogListener)

        // Planting
        mRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/planting")
        mQuery = mRef.orderByChild("chargedOut").equalTo(true)
        val plantingListener = object: ValueEventListener {
            private val plantingIds = ArrayList<String>()
            override fun onDataChange(snapshot: DataSnapshot) {
                plantingsLoaded = true
                replaceChargedOutIds(chargedOutIds, plantingIds, snapshot)
                checkInitialLoadComplete()
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        mQuery.addValueEventListener(plantingListener)
        this.appendValueFirebaseObserver(mRef, plantingListener)
    }

    /**
     * Collects the depots of the whole subscription without filtering by chemical; the depots
     * adapter also receives the chemical in reloadTable. Only additions are handled, so a depot
     * keeps the data from its first add event.
     */
    private fun setupChemicalDepotsObservers() {
        val mRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/chemicalDepots")
        // Since this is a list we need to add a ChildEvent listener
        val depotListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val depot = ChemicalDepot(dataSnapshot.key!!, dataSnapshot)
                var itemPosition = -1
                chemicalDepots.filter {
                    it.id == depot.id
                }.forEach {
                    itemPosition = chemicalDepots.indexOf(it)
                    return@forEach
                }
                if (itemPosition == -1) {
                    // Not in the list, add it
                    chemicalDepots.add(depot)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        mRef.addChildEventListener(depotListener)
        this.appendChildFirebaseObserver(mRef, depotListener)

        // Marks the depots as loaded on the first value event; later depot changes also reach
        // checkInitialLoadComplete through it.
        val depotValueListener = object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                chemicalDepotsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        mRef.addValueEventListener(depotValueListener)
        this.appendValueFirebaseObserver(mRef, depotValueListener)
    }

    /**
     * Proceeds only when all five sources have reported. Example: if the chemical, tickets, depots
     * and spray logs have loaded but plantings have not, plantingsLoaded is false and nothing is
     * redrawn. Once every source is ready, each later call redraws.
     */
    private fun checkInitialLoadComplete() {
        if (!(chemicalInitialLoad || ticketsInitialLoad || !sprayLogsLoaded || !plantingsLoaded || chemicalDepotsInitialLoad)) {
            initialLoad = false
            reloadTable()
        }
    }

    /**
     * Rebuilds both lists from the in-memory data, then refreshes the detail fields. Depots are
     * set and sorted by the adapter, and tickets are copied from the list chosen by ticketsType
     * and then sorted. Stocktake tickets are never added here. It reads binding, so it needs a
     * live view.
     */
    fun reloadTable() {
        chemicalDepotsAdapter.clearChemicalDepots()
        chemicalDepotsAdapter.setChemicalDepots(chemicalDepots)
        // The adapter receives the chemical along with the depots.
        chemicalDepotsAdapter.setChemical(this.chemical!!)
        chemicalDepotsAdapter.sortChemicalDepots()
        chemicalDepotsAdapter.notifyDataSetChanged()

        chemicalTicketsAdapter.clearTickets()
        if (ticketsType == TicketType.Ingoing) {
            ingoingTickets.forEach {
                chemicalTicketsAdapter.addTicket(it)
            }
        }
        else if (ticketsType == TicketType.Outgoing) {
            outgoingTickets.forEach {
                chemicalTicketsAdapter.addTicket(it)
            }
       }
        chemicalTicketsAdapter.sortTickets()
        chemicalTicketsAdapter.notifyDataSetChanged()

        setupChemicalDetails(binding.root)
    }

    /**
     * Fills the name, actives, amount and units as disabled dark-grey fields, then shows or hides
     * the depot section. Any throwable, such as one from a missing view, is printed, and the
     * fields not yet reached keep their previous content.
     */
    private fun setupChemicalDetails(view: View) {
        try {
            if (this.chemical != null) {
                // Chemical name
                val nameTextView = view.findViewById<TextView>(R.id.chemical_name_text_view)
                var name = this.chemical!!.name
                // Example: an empty name with resistance group "3" is shown as "Unknown chemical
                // (3)".
                if (name.isEmpty()) name = "Unknown chemical"
                if (this.chemical!!.resistanceGroup.isNotEmpty()) {
                    name += " (" + this.chemical!!.resistanceGroup + ")"
                }
                nameTextView.text = name
                nameTextView.setTextColor(Color.DKGRAY)
                nameTextView.isEnabled = false
                // Actives
                val activesTextView = view.findViewById<TextView>(R.id.actives_text_view)
                val actives = if (this.chemical!!.actives.isEmpty()) "Not specified" else this.chemical!!.actives
                activesTextView.text = actives
                activesTextView.setTextColor(Color.DKGRAY)
                activesTextView.isEnabled = false
                // Amount
                var inventoryUnits = this.chemical!!.inventoryUnits()
                // The stored inventory is in inventoryUnits(). When the chemical's
                // currentInventoryUnits() differ, the amount is converted to them and those units
                // are shown, so the amount field and the unit label always agree.
                var amount = this.chemical!!.inventory
                if (inventoryUnits != this.chemical!!.currentInventoryUnits()) {
                    amount = inventoryUnits.convertAmount(amount, this.chemical!!.currentInventoryUnits())
                    inventoryUnits = this.chemical!!.currentInventoryUnits()
                }
                currentInventory = amount
                val inventoryTextView = view.findViewById<EditText>(R.id.amount_edit_text)
                inventoryTextView.setText(GeneralHelper.doubleToString(currentInventory))
                inventoryTextView.setTextColor(Color.DKGRAY)
                inventoryTextView.isEnabled = false
                // Units
                val unitsTextView = view.findViewById<TextView>(R.id.chemical_units_text_view)
                unitsTextView.text = inventoryUnits.string()
                unitsTextView.setTextColor(Color.DKGRAY)
                unitsTextView.isEnabled = false
                // Chemical depot
                if (GeneralHelper.enterpriseAvailable()) {
                    // The depot section shows only when GeneralHelper.enterpriseAvailable() is
                    // true. Within it, either the list or the "no depots" text shows, depending on
                    // whether the depots adapter holds any items; after reloadTable that count
                    // reflects chemicalDepots.
                    view.findViewById<LinearLayout>(R.id.chemical_depots_view).visibility = View.VISIBLE
                    if (chemicalDepotsAdapter.itemCount > 0) {
                        view.findViewById<View>(R.id.depots_list_separator).visibility = View.VISIBLE
                        view.findViewById<RecyclerView>(R.id.depots_list).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.no_chemical_depots_text_view).visibility = View.GONE
                    } else {
                        view.findViewById<RecyclerView>(R.id.depots_list).visibility = View.GONE
                        view.findViewById<View>(R.id.depots_list_separator).visibility = View.GONE
                        val tv = view.findViewById<TextView>(R.id.no_chemical_depots_text_view)
                        tv.visibility = View.VISIBLE
                        tv.setTextColor(Color.DKGRAY)
                    }
                } else {
                    view.findViewById<LinearLayout>(R.id.chemical_depots_view).visibility = View.GONE
                }
            }
        }
        catch (error: Throwable) {
            println(error.localizedMessage)
        }
    }

    /**
     * Once loading is done, an outgoing ticket counts as charged out when its sprayLogId appears
     * among the ids returned by either charged-out query.
     */
    private fun linkedTicketActivityChargedOut(ticket: ChemicalTicket): Boolean {
        // Determine whether a ticket's linked activity has been charged out or not.
        if (ticket.type == TicketType.Outgoing) {
            // Until the initial load completes, and after a restart until both charged-out
            // queries report again, chargedOutIds may be incomplete. An outgoing ticket is
            // therefore reported as charged out, so it opens read-only rather than editable.
            return if (!initialLoad && sprayLogsLoaded && plantingsLoaded) {
                // Check chargedOut from value listeners
                chargedOutIds.contains(ticket.sprayLogId)
            }
            else {
                // Default to true while waiting for the initial load
                true
            }
        }
        // Default to false for tickets that aren't outgoing
        return false
    }

    /**
     * Single-method callback carrying a new Double value.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(newValue: Double)
    }

    /** Shows a date range picker and exports a PDF report of the chemical's tickets in that range */
    fun exportButtonClicked() {
        // The dialog reports its start and end as Doubles, which createPdf treats as millisecond
        // timestamps by passing them to Date via toLong.
        val fragment = DateRangeFragment(object: DateRangeFragment.OnDateRangeChangeListener {
            override fun onDateRangeChange(startDate: Double, endDate: Double) {
                createPdf(startDate, endDate)
            }
        })
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Builds the report from the in-memory ticket lists, so only active tickets already loaded
     * appear, and nothing happens when no chemical is held. The layout is a four-row "Exported by"
     * table followed by ingoing, outgoing and stocktake sections. Each section is sorted by date
     * and holds one two-column table per ticket.
     */
    private fun createPdf(startDate: Double, endDate: Double) {
        if (this.chemical != null) {
            val pdfFile = PdfHelper()

            val curDate = Date()
            pdfFile.subscriberName = GeneralHelper.general.name
            pdfFile.pageHeader = "Chemical Report - ${this.chemical!!.name}"

            pdfFile.startNewPage()

            // Two columns, 100 and 430 wide, used by every table in the report.
            var colW = arrayListOf(100f, 430f)

            pdfFile.addLineSpacing(5)

            pdfFile.setFontSize(10)
            val table = ArrayList<ArrayList<String>>()
            table.add(arrayListOf("Subscriber", GeneralHelper.general.name))
            table.add(arrayListOf("User", GeneralHelper.user.name()))
            // The export date and time, in the device's default locale formats.
            table.add(arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(curDate)} at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(curDate)}"))
            table.add(arrayListOf("Report Period", "${DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(startDate.toLong()))} - ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(endDate.toLong()))}"))
            pdfFile.drawTable("Exported by", 4, 2, 20f, colW, 1f, arrayListOf(1,0),
                    arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                    arrayListOf(Color.BLACK, Color.BLACK),
                    false, table)

            pdfFile.addLineSpacing(16)
            table.clear()

            pdfFile.setFontSize(14)
            pdfFile.addStandardText(5, "Ingoing Tickets", 1)

            // ticket.date is multiplied by 1000 before it is compared with the range, so the
            // ticket date is held in seconds while the range is in milliseconds; both ends are
            // inclusive. Example: a date of 86400.0 becomes 86400000.0, which falls inside a range
            // from 0.0 to 86400000.0.
            val ingoingTickets = this.ingoingTickets.filter {
                val ticketEpoch = it.date * 1000
                ((startDate <= ticketEpoch) && (ticketEpoch <= endDate))
            }.sortedBy {
                it.date
            }
            var counter = 0
            if (ingoingTickets.isNotEmpty()) {
                for (ticket in ingoingTickets) {
                    table.add(arrayListOf("Date", ticket.dateTimeString()))
                    table.add(arrayListOf("Supplier", ticket.supplier))
                    table.add(arrayListOf("Docket No.", ticket.docketNo))
                    table.add(arrayListOf("Operator", ticket.operatorName))

                    // A ticket may list several chemicals, and only this chemical's line item
                    // supplies the batch numbers and amount. Without that item the row reads "Not
                    // Found" and no batch row is added.
                    val chemical = ticket.chemicals.find {
                        it.id == this.chemical!!.id
                    }
                    if (chemical != null) {
                        table.add(arrayListOf("Batch No.", chemical.batchNoStrings(ticket.batchNos)))

                        // Uses the same unit conversion as the detail view, so amounts in the
                        // report are in the units shown on screen.
                        var inventoryUnits = this.chemical!!.inventoryUnits()
                        var amount = chemical.amount
                        if (this.chemical!!.currentInventoryUnits() != inventoryUnits) {
                            amount = inventoryUnits.convertAmount(amount, this.chemical!!.currentInventoryUnits())
                            inventoryUnits = this.chemical!!.currentInventoryUnits()
                        }
                        table.add(arrayListOf("Amount", "${GeneralHelper.doubleToString(amount)} ${inventoryUnits.short()}"))
                    } else {
                        table.add(arrayListOf("Amount", "Not Found"))
                    }
                    if (ticket.notes.isNotEmpty())
                        table.add(arrayListOf("Notes", ticket.notes))

                    colW = arrayListOf(100f, 430f)
                    // The row count passed matches the rows just added. Example: an ingoing ticket
                    // that has this chemical and notes has seven rows; one without the chemical
                    // and without notes has five.
                    pdfFile.drawTable("", table.count(), 2, 20f, colW, 1f, arrayListOf(1,0),
                            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                            arrayListOf(Color.BLACK, Color.BLACK),
                            false, table)
                    pdfFile.addLineSpacing(16)
                    // The same table list is reused for every ticket, so clearing it keeps one
                    // ticket's rows out of the next ticket's table.
                    table.clear()
                    counter += 1
                }
                if (counter == 0) {
                    pdfFile.setFontSize(10)
                    pdfFile.addStandardText(5, "No Tickets in Date Range")
                }
            } else {
                pdfFile.setFontSize(10)
                pdfFile.addStandardText(5, "No Tickets in Date Range")
            }

            pdfFile.addLineSpacing(16)
            pdfFile.setFontSize(14)
            pdfFile.addStandardText(5, "Outgoing Tickets", 1)

            val outgoingTickets = this.outgoingTickets.filter {
                val ticketEpoch = it.date * 1000
                ((startDate <= ticketEpoch) && (ticketEpoch <= endDate))
            }.sortedBy {
                it.date
            }
            counter = 0
            if (outgoingTickets.isNotEmpty()) {
                for (ticket in outgoingTickets) {
                    table.add(arrayListOf("Date", ticket.dateTimeString()))
                    // The second row is labelled with the ticket's link type and holds
                    // sprayLogDescription as its value.
                    table.add(arrayListOf(ticket.linkType.string(), ticket.sprayLogDescription))
                    table.add(arrayListOf("Operator", ticket.operatorName))

                    val chemical = ticket.chemicals.find {
                        it.id == this.chemical!!.id
                    }
                    if (chemical != null) {
                        var inventoryUnits = this.chemical!!.inventoryUnits()
                        var amount = chemical.amount
                        if (this.chemical!!.currentInventoryUnits() != inventoryUnits) {
                            amount = inventoryUnits.convertAmount(amount, this.chemical!!.currentInventoryUnits())
                            inventoryUnits = this.chemical!!.currentInventoryUnits()
                        }
                        table.add(arrayListOf("Amount", "${GeneralHelper.doubleToString(amount)} ${inventoryUnits.short()}"))
                    } else {
                        table.add(arrayListOf("Amount", "Not Found"))
                    }
                    if (ticket.notes.isNotEmpty())
                        table.add(arrayListOf("Notes", ticket.notes))

                    colW = arrayListOf(100f, 430f)
                    pdfFile.drawTable("", table.count(), 2, 20f, colW, 1f, arrayListOf(1,0),
                            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                            arrayListOf(Color.BLACK, Color.BLACK),
                            false, table)
                    pdfFile.addLineSpacing(16)
                    table.clear()
                    counter += 1
                }
                if (counter == 0) {
                    pdfFile.setFontSize(10)
                    pdfFile.addStandardText(5, "No Tickets in Date Range")
                }
            } else {
                pdfFile.setFontSize(10)
                pdfFile.addStandardText(5, "No Tickets in Date Range")
            }


            pdfFile.addLineSpacing(16)
            pdfFile.setFontSize(14)
            pdfFile.addStandardText(5, "Stocktake Tickets", 1)
            val stocktakeTickets = this.stocktakeTickets.filter {
                val ticketEpoch = it.date * 1000
                ((startDate <= ticketEpoch) && (ticketEpoch <= endDate))
            }.sortedBy {
                it.date
            }
            counter = 0
            if (stocktakeTickets.isNotEmpty()) {
                for (ticket in stocktakeTickets) {
                    table.add(arrayListOf("Date", ticket.dateTimeString()))
                    table.add(arrayListOf("Operator", ticket.operatorName))

                    val chemical = ticket.chemicals.find {
                        it.id == this.chemical!!.id
                    }
                    if (chemical != null) {
                        table.add(arrayListOf("Batch No.", chemical.batchNoStrings(ticket.batchNos)))

                        var inventoryUnits = this.chemical!!.inventoryUnits()
                        var amount = chemical.amount
                        // A missing reported total is shown as 0. It is converted together with
                        // the amount so both rows use the same units. Stocktake tables have no
                        // notes row.
                        var reportedAmount = chemical.reportedTotal(ticket.reportedTotals) ?: 0.0
                        if (this.chemical!!.currentInventoryUnits() != inventoryUnits) {
                            amount = inventoryUnits.convertAmount(amount, this.chemical!!.currentInventoryUnits())
                            reportedAmount = inventoryUnits.convertAmount(reportedAmount, this.chemical!!.currentInventoryUnits())
                            inventoryUnits = this.chemical!!.currentInventoryUnits()
                        }
                        table.add(arrayListOf("Amount", "${GeneralHelper.doubleToString(amount)} ${inventoryUnits.short()}"))
                        table.add(arrayListOf("Reported Total", "${GeneralHelper.doubleToString(reportedAmount)} ${inventoryUnits.short()}"))
                    } else {
                        table.add(arrayListOf("Amount", "Not Found"))
                    }

                    colW = arrayListOf(100f, 430f)
                    pdfFile.drawTable("", table.count(), 2, 20f, colW, 1f, arrayListOf(1,0),
                            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                            arrayListOf(Color.BLACK, Color.BLACK),
                            false, table)
                    pdfFile.addLineSpacing(16)
                    table.clear()
                    counter += 1
                }
                if (counter == 0) {
                    pdfFile.setFontSize(10)
                    pdfFile.addStandardText(5, "No Tickets in Date Range")
                }
            } else {
                pdfFile.setFontSize(10)
                pdfFile.addStandardText(5, "No Tickets in Date Range")
            }

            // Each report goes to the same cache file name, so every export overwrites the
            // previous one.
            val filePath = File(requireActivity().cacheDir, "Chemical_Tickets.pdf")
            pdfFile.finishPage()
            pdfFile.writeToFile(filePath)

            val intent = Intent(Intent.ACTION_VIEW)
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // declared in the app manifest that covers the cache directory; otherwise
            // getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(requireContext(),
                    requireActivity().applicationContext.packageName.toString() + ".fileprovider",
                    filePath)
            intent.setDataAndType(uri, "application/pdf")
            // The viewer gets read access to the content URI only, and NO_HISTORY keeps the viewer
            // off the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }
    }

    /**
     * Implemented inline for the ticket adapter, which calls it with the tapped ticket.
     */
    interface OnChemicalTicketListInteractionListener {
        fun onListInteractionListener(ticket: ChemicalTicket)
    }

    /**
     * Argument keys read in onCreate; callers put the Chemical parcelable and the read-only
     * Boolean under these keys.
     */
    companion object {
        const val ARG_CHEMICAL = "chemical_details"
        const val ARG_READ_ONLY = "read_only"
    }
}
