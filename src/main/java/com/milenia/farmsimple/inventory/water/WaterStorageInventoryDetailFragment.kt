/*
 * Shows one water storage's details and its active tickets, keeps them current from the Firebase
 * Realtime Database, and handles adding, deleting, copying and PDF export of tickets. onStart
 * registers child listeners that keep three per-type ticket lists and the storage's own ticket
 * totals up to date, plus value listeners that mark when each query has delivered its first
 * snapshot. Once the storage, the destination-ticket query and the source-transfer query have all
 * reported, and on every later value event, reloadTable refills the adapter for the selected
 * Ingoing or Outgoing tab and redraws the header. Farm and storage lists cached by the same
 * listeners let the PDF export name the other end of each transfer.
 */
package com.milenia.farmsimple.inventory.water

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentWaterStorageInventoryBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.DateRangeFragment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.WaterStorage
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.inventory.WaterLinkType
import com.milenia.farmsimple.models.inventory.WaterTicket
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
 * The fragment instance outlives its views. The ticket lists, flags and adapter are fields, so
 * they carry over when the view is destroyed and inflated again.
 */
class WaterStorageInventoryDetailFragment : BaseFragment() {

    /**
     * Callback that ticketsAdapter receives at construction. The fragment's implementation opens
     * the ticket detail screen.
     */
    interface OnTicketListInteractionListener {
        fun onListInteractionListener(ticket: WaterTicket)
    }

    companion object {
        /**
         * Bundle keys read in onCreate. The storage is read as a Parcelable, the farm id and name
         * as strings, and the read-only flag as a boolean.
         */
        const val ARG_WATER_STORAGE = "water_storage"
        const val ARG_FARM_ID = "farm_id"
        const val ARG_FARM_NAME = "farm_name"
        const val ARG_READ_ONLY = "read_only"
    }

    /**
     * Non-null only between onCreateView and onDestroyView. The binding getter throws outside that
     * window, so listener callbacks that use binding need a live view.
     */
    private var _binding: FragmentWaterStorageInventoryBinding? = null
    private val binding get() = _binding!!

    /**
     * Root reference; every subscriber path below is built from it with
     * GeneralHelper.subscription.id.
     */
    private val db = FirebaseDatabase.getInstance().reference
    /**
     * Required in practice: onStart, the add button and the listeners all dereference it with !!,
     * so the ARG_WATER_STORAGE argument must be supplied.
     */
    private var waterStorage: WaterStorage? = null
    private var farmId: String = ""
    private var farmName: String = ""
    /**
     * When true, adding is disabled, swipes open no dialog and the detail screen is opened with
     * its read-only extra set.
     */
    private var readOnly: Boolean = false
    /**
     * Selects which list reloadTable shows and which dialog the add button opens. Only the two
     * switchers change it.
     */
    private var ticketsType = TicketType.Ingoing
    private var ticketsRecyclerView: RecyclerView? = null
    /**
     * Set in onCreateView to false when the water inventory feature is locked or the screen is
     * read-only. The switchers then leave the add button alone.
     */
    private var addTicketUnlocked = true
    /**
     * Created once with the fragment and reattached to each new RecyclerView in onCreateView.
     */
    private val ticketsAdapter = WaterStorageTicketsRecyclerViewAdapter(
        object : OnTicketListInteractionListener {
            override fun onListInteractionListener(ticket: WaterTicket) {
                val fragmentContext = this@WaterStorageInventoryDetailFragment.context

                // Passes the tapped ticket and this screen's read-only flag so the detail activity
                // applies the same restriction.
                val nextScreen = Intent(fragmentContext, WaterTicketDetailActivity::class.java)
                nextScreen.putExtra("water_ticket", ticket)
                nextScreen.putExtra("water_ticket_readonly", readOnly)
                startActivity(nextScreen)
            }
        }
    )
    /**
     * Fragment-side copies of the active tickets, one list per type, each kept free of duplicate
     * ids. Only ingoing and outgoing are shown in the list. Every add, change and removal here is
     * mirrored into waterStorage with addTicket, updateTicket or removeTicket.
     */
    private val ingoingTickets = arrayListOf<WaterTicket>()
    private val outgoingTickets = arrayListOf<WaterTicket>()
    private val transferTickets = arrayListOf<WaterTicket>()

    // Loading states, the table is rendered once all initial loads are done
    private var waterStorageInitialLoad = true
    private var ticketsInitialLoad = true
    private var transferTicketsInitialLoad = true
    /**
     * Stays true until all three loads above are done. Until then, onChildChanged on the storage
     * node is ignored. It is never set back to true, so a later onStart treats changes as live at
     * once.
     */
    private var initialLoad = true

    // Cached data for PDF export (populated by observers)
    var farms = arrayListOf<Farm>()
    /**
     * Filled only by onChildAdded, so a later rename or removal of a farm or storage is not
     * reflected in the export.
     */
    var waterStorages = arrayListOf<WaterStorage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each field is assigned only when its key is present, so missing keys keep the defaults:
        // empty farm id and name, and not read-only.
        arguments?.let {
            if (it.containsKey(ARG_WATER_STORAGE) == true) {
                // The typed getParcelable overload exists from API 33 onward. Older releases use
                // the deprecated untyped call.
                val value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_WATER_STORAGE, WaterStorage::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_WATER_STORAGE)
                }

                // A key that is present but holds null leaves the current waterStorage unchanged.
                if (value != null) {
                    this.waterStorage = value
                }
            }

            if (it.containsKey(ARG_FARM_ID) == true) {
                this.farmId = it.getString(ARG_FARM_ID, "")
            }

            if (it.containsKey(ARG_FARM_NAME) == true) {
                this.farmName = it.getString(ARG_FARM_NAME, "")
            }

            if (it.containsKey(ARG_READ_ONLY) == true) {
                this.readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // onDestroyView clears _binding, so each new view inflates a fresh binding. The null check
        // only avoids inflating twice within the same view's life.
        if (_binding == null) {
            _binding = FragmentWaterStorageInventoryBinding.inflate(inflater, container, false)
        }
        val root: View = binding.root

        // Fills the header from whatever the storage holds now, before any database data arrives.
        setupWaterStorageDetails(root)

        // Does nothing when Ingoing is already selected. Otherwise it switches the adapter filter
        // and the list contents, then restyles both switchers so only the selected one is
        // highlighted.
        binding.ingoingTicketsSwitcher.setOnClickListener {
            if (ticketsType != TicketType.Ingoing) {
                ticketsType = TicketType.Ingoing
                ticketsAdapter.setTicketType(TicketType.Ingoing)
                reloadTable()

                binding.ingoingTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                binding.ingoingTicketsSwitcher.background = ContextCompat.getDrawable(binding.root.context,
                    R.drawable.text_background_primary_light
                )

                binding.outgoingTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                binding.outgoingTicketsSwitcher.background = null

                // Adding an ingoing ticket also needs the user's water inventory permission, so
                // here the button can end up disabled.
                if (addTicketUnlocked) {
                    if (GeneralHelper.user.waterInventoryEnabled()) {
                        binding.addTicket.isEnabled = true
                        binding.addTicket.setTextColor(Color.BLUE)
                    } else {
                        binding.addTicket.isEnabled = false
                        binding.addTicket.setTextColor(Color.GRAY)
                    }
                }
            }
        }

        // Mirrors the ingoing switcher, except that outgoing tickets can be added without water
        // inventory permission. When addTicketUnlocked is true the button is always enabled.
        binding.outgoingTicketsSwitcher.setOnClickListener {
            if (ticketsType != TicketType.Outgoing) {
                ticketsType = TicketType.Outgoing
                ticketsAdapter.setTicketType(TicketType.Outgoing)
                reloadTable()

                binding.outgoingTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                binding.outgoingTicketsSwitcher.background = ContextCompat.getDrawable(binding.root.context,
                    R.drawable.text_background_primary_light
                )

                binding.ingoingTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                binding.ingoingTicketsSwitcher.background = null

                if (addTicketUnlocked) {
                    binding.addTicket.isEnabled = true
                    binding.addTicket.setTextColor(Color.BLUE)
                }
            }
        }

        // Feature locked: the add button is hidden and addTicketUnlocked is false, so neither
        // switcher will enable it later.
        if (GeneralHelper.checkIfFeatureUnlocked(Feature.InventoryWater, requireContext())) {
            addTicketUnlocked = !readOnly
            binding.addTicket.visibility = View.VISIBLE

            // Same rule as the switchers: enabled when not read-only and either the user has water
            // inventory permission or the Outgoing tab is selected.
            if (addTicketUnlocked && (GeneralHelper.user.waterInventoryEnabled() || ticketsType == TicketType.Outgoing)) {
                binding.addTicket.isEnabled = true
                binding.addTicket.setTextColor(Color.BLUE)
            } else {
                binding.addTicket.isEnabled = false
                binding.addTicket.setTextColor(Color.GRAY)
            }

            binding.addTicket.setOnClickListener {
                // Builds a new ticket from the storage and the signed-in user. The dialog owns it
                // from here; this fragment only sees it again through the ticket listeners.
                val ticket = WaterTicket()
                // Ticket dates are stored in seconds as a Double. For example, 1,234,567 ms
                // becomes 1234.567. The PDF filter multiplies them back by 1000.
                ticket.date = (Date().time.toDouble() / 1000)
                ticket.storageId = waterStorage!!.id
                ticket.storageName = waterStorage!!.name
                ticket.units = waterStorage!!.units()
                ticket.operatorId = GeneralHelper.user.id
                ticket.operatorName = GeneralHelper.user.name()

                // Transfer is never the selected type, so only these two branches can run.
                if (ticketsType == TicketType.Ingoing) {
                    ticket.type = TicketType.Ingoing
                    IngoingWaterTicketFragment.newInstance(ticket, false).show(requireActivity().supportFragmentManager, "dialog")
                } else if (ticketsType == TicketType.Outgoing) {
                    ticket.type = TicketType.Outgoing
                    OutgoingWaterTicketFragment.newInstance(ticket, false).show(requireActivity().supportFragmentManager, "dialog")
                }
            }
        } else {
            addTicketUnlocked = false
            binding.addTicket.isEnabled = false
            binding.addTicket.visibility = View.GONE
        }

        ticketsRecyclerView = binding.ticketsList
        ticketsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        ticketsRecyclerView!!.adapter = ticketsAdapter
        // The adapter outlives the view, so rows from an earlier view are cleared here. They are
        // filled again when reloadTable runs.
        ticketsAdapter.clearTickets()
        // Must run after ticketsRecyclerView is assigned, because the touch helper is attached to
        // that field.
        initSwipe()

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the adapter stops the old RecyclerView from keeping references through the
        // adapter, which the fragment keeps.
        _binding = null
        ticketsRecyclerView?.adapter = null
        ticketsRecyclerView = null
    }

    override fun onStart() {
        super.onStart()

        // Observer 1: Water Storage Updates
        val instance = FirebaseDatabase.getInstance()
        // The storage is observed at its own full URL, taken from the storage object, rather than
        // under db.
        val storageDb = instance.getReferenceFromUrl(waterStorage!!.url)
        val storageObserver = storageDb.addChildEventListener(object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Ignore initial childAdded events (we use ValueEventListener for initial load)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Before the first full load, child changes are left to the value snapshot and
                // reloadTable. After it, only the changed child's snapshot is passed to
                // updateFromSnapshot and the header is redrawn.
                if (!initialLoad) {
                    waterStorage!!.updateFromSnapshot(dataSnapshot)
                    setupWaterStorageDetails(binding.root)
                }
            }
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        })
        appendChildFirebaseObserver(storageDb, storageObserver)

        // Detect when water storage initial load is complete
        val storageValueObserver = storageDb.addValueEventListener(object : ValueEventListener {
            // A value listener fires once with the initial data and again on every later change.
            // So after all three loads, each storage change also triggers a full reloadTable.
            override fun onDataChange(p0: DataSnapshot) {
                waterStorageInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        })
        appendValueFirebaseObserver(storageDb, storageValueObserver)

        // Observer 2: Tickets
        setupTicketObservers()

        // Observer 3: Farms (cached for PDF export)
        setupFarmObservers()

        // Observer 4: Water Storage units (cached for PDF export)
        setupWaterStorageObservers()
    }

    /**
     * Set up ticket observers for this water storage.
     * Uses individual ChildEvents to keep the ticket lists up to date.
     */
    private fun setupTicketObservers() {
        // Load Tickets stored against this storage
        val ticketsDb = db.child("subscribers/${GeneralHelper.subscription.id}/waterTickets")

        // Observer 1: Tickets for this storage (individual ChildEvents)
        val ticketObserver = ticketsDb.orderByChild("storageId")
            .equalTo(waterStorage!!.id)
            .addChildEventListener(object : ChildEventListener {
                // Matches tickets whose storageId is this storage: ingoing, outgoing and transfers
                // into it. Only Active tickets are kept. The id checks keep lists and storage
                // totals from counting a ticket twice when the listener is added again on a later
                // onStart and replays existing children.
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val ticket = WaterTicket(dataSnapshot.key!!, dataSnapshot)
                    // Inactive tickets are skipped here. An inactive ticket that later becomes
                    // active only reaches the list on a later onChildAdded, because onChildChanged
                    // only updates ids already listed.
                    if (ticket.status == TicketStatus.Active) {
                        if (ticket.type == TicketType.Ingoing) {
                            // Check if ticket already exists to avoid duplicates
                            if (ingoingTickets.all { it.id != ticket.id }) {
                                ingoingTickets.add(ticket)
                                waterStorage!!.addTicket(ticket)
                            }
                        } else if (ticket.type == TicketType.Outgoing) {
                            // Check if ticket already exists to avoid duplicates
                            if (outgoingTickets.all { it.id != ticket.id }) {
                                outgoingTickets.add(ticket)
                                waterStorage!!.addTicket(ticket)
                            }
                        } else if (ticket.type == TicketType.Transfer) {
                            // Check if ticket already exists to avoid duplicates
                            if (transferTickets.all { it.id != ticket.id }) {
                                transferTickets.add(ticket)
                                waterStorage!!.addTicket(ticket)
                            }
                        }
                    }
                }

                // Looks the ticket up by the type in the new snapshot. If no listed ticket of that
                // type has this id (index -1), the change is ignored. Otherwise ticketChanged
                // replaces or drops it depending on its status.
                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    // Real-time starts immediately - process all changes
                    val ticket = WaterTicket(dataSnapshot.key!!, dataSnapshot)
                    if (ticket.type == TicketType.Ingoing) {
                        val index = ingoingTickets.indexOfFirst { it.id == ticket.id }
                        if (index > -1) {
                            ticketChanged(ingoingTickets, index, ticket)
                        }
                    } else if (ticket.type == TicketType.Outgoing) {
                        val index = outgoingTickets.indexOfFirst { it.id == ticket.id }
                        if (index > -1) {
                            ticketChanged(outgoingTickets, index, ticket)
                        }
                    } else if (ticket.type == TicketType.Transfer) {
                        val index = transferTickets.indexOfFirst { it.id == ticket.id }
                        if (index > -1) {
                            ticketChanged(transferTickets, index, ticket)
                        }
                    }
                }

                // Deletes happen wherever the id is found. Tickets of any other type fall through
                // to the empty else branch.
                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    // Real-time starts immediately
                    val ticket = WaterTicket(dataSnapshot.key!!, dataSnapshot)
                    when (ticket.type) {
                        TicketType.Ingoing -> {
                            val index = ingoingTickets.indexOfFirst { it.id == ticket.id }
                            if (index > -1) {
                                ingoingTickets.removeAt(index)
                                waterStorage!!.removeTicket(ticket)
                            }
                        }
                        TicketType.Outgoing -> {
                            val index = outgoingTickets.indexOfFirst { it.id == ticket.id }
                            if (index > -1) {
                                outgoingTickets.removeAt(index)
                                waterStorage!!.removeTicket(ticket)
                            }
                        }
                        TicketType.Transfer -> {
                            val index = transferTickets.indexOfFirst { it.id == ticket.id }
                            if (index > -1) {
                                transferTickets.removeAt(index)
                                waterStorage!!.removeTicket(ticket)
                            }
                        }
                        else -> {

                        }
                    }
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    // Not used for tickets
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })

        // Registered against the unfiltered waterTickets path, while the listener itself was added
        // on the storageId query.
        appendChildFirebaseObserver(ticketsDb, ticketObserver)

        // Add separate ValueEventListener to detect initial load complete
        val ticketValueObserver = ticketsDb.orderByChild("storageId").equalTo(waterStorage!!.id).addValueEventListener(object : ValueEventListener {
            // Value events for a query arrive after the child events of the same update, so the
            // lists are already current when this starts a reload.
            override fun onDataChange(p0: DataSnapshot) {
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        })
        appendValueFirebaseObserver(ticketsDb, ticketValueObserver)

        // Load Transfer Tickets where this storage is the source
        val transferTicketsDb = db.child("subscribers/${GeneralHelper.subscription.id}/waterTickets")

        // Second source of transfers: those whose fromStorageId is this storage. They share
        // transferTickets with the first query, and its id check keeps a ticket matched by both
        // queries from being listed or counted twice.
        val transferTicketObserver = transferTicketsDb
            .orderByChild("fromStorageId")
            .equalTo(waterStorage!!.id)
            .addChildEventListener(object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val ticket = WaterTicket(dataSnapshot.key!!, dataSnapshot)
                    // Only Active transfers are taken. Other ticket types from this storage are
                    // left to the storageId query.
                    if (ticket.status == TicketStatus.Active && ticket.type == TicketType.Transfer) {
                        // Check if ticket already exists to avoid duplicates
                        if (transferTickets.all { it.id != ticket.id }) {
                            transferTickets.add(ticket)
                            waterStorage!!.addTicket(ticket)
                        }
                    }
                }

                // Handled like the storageId query but limited to transfers; unknown ids are
                // ignored.
                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val ticket = WaterTicket(dataSnapshot.key!!, dataSnapshot)
                    if (ticket.type == TicketType.Transfer) {
                        val index = transferTickets.indexOfFirst { it.id == ticket.id }
                        if (index > -1) {
                            ticketChanged(transferTickets, index, ticket)
                        }
                    }
                }

                // The index check means a transfer already removed through the other query is not
                // removed from the storage totals a second time.
                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    val ticket = WaterTicket(dataSnapshot.key!!, dataSnapshot)
                    if (ticket.type == TicketType.Transfer) {
                        val index = transferTickets.indexOfFirst { it.id == ticket.id }
                        if (index > -1) {
                            transferTickets.removeAt(index)
                            waterStorage!!.removeTicket(ticket)
                        }
                    }
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                override fun onCancelled(databaseError: DatabaseError) {}
            })

        appendChildFirebaseObserver(transferTicketsDb, transferTicketObserver)

        // Observer for initial load complete detection
        val transferTicketValueObserver = transferTicketsDb
            .orderByChild("fromStorageId")
            .equalTo(waterStorage!!.id)
            .addValueEventListener(object : ValueEventListener {
                // The third of the three flags that checkInitialLoadComplete waits for.
                override fun onDataChange(p0: DataSnapshot) {
                    transferTicketsInitialLoad = false
                    checkInitialLoadComplete()
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
        appendValueFirebaseObserver(transferTicketsDb, transferTicketValueObserver)
    }

    /**
     * A changed ticket stays in its list while it is active. One that is no longer active leaves
     * the list and the storage's totals.
     */
    private fun ticketChanged(tickets: ArrayList<WaterTicket>, index: Int, ticket: WaterTicket) {
        // index must be valid for tickets; both callers pass a position found by indexOfFirst on
        // that same list.
        if (ticket.status == TicketStatus.Active) {
            tickets[index] = ticket
            waterStorage!!.updateTicket(ticket)
        } else {
            tickets.removeAt(index)
            waterStorage!!.removeTicket(ticket)
        }
    }

    /**
     * Set up farm observers for PDF export.
     */
    private fun setupFarmObservers() {
        // Load all farms (for PDF export lookups)
        val farmsDb = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        // Farms are only added, with duplicate ids skipped. They are used to put a farm name in
        // front of storage names in transfer rows.
        val farmObserver = farmsDb.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Create Farm object from snapshot
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)

                // Check if farm already exists to avoid duplicates
                if (farms.all { it.id != farm.id }) {
                    farms.add(farm)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        })

        appendChildFirebaseObserver(farmsDb, farmObserver)
    }

    /**
     * Set up water storage observers for PDF export.
     */
    private fun setupWaterStorageObservers() {
        // Load all water storages (for PDF export lookups)
        val storagesDb = db.child("subscribers/${GeneralHelper.subscription.id}/waterStorage")
        // Every storage of the subscriber, including this one. The PDF looks up the other end of a
        // transfer here by id.
        val storagesObserver = storagesDb.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Create WaterStorage object from snapshot
                val storage = WaterStorage(dataSnapshot.key!!, dataSnapshot)

                // Check if storage already exists to avoid duplicates
                if (waterStorages.all { it.id != storage.id }) {
                    waterStorages.add(storage)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        })

        appendChildFirebaseObserver(storagesDb, storagesObserver)
    }

    /**
     * Check if all data loads are complete and render if ready.
     */
    private fun checkInitialLoadComplete() {
        // The first call that finds all three flags false clears initialLoad. Because the flags
        // are never set back to true, every later value event from any of the three listeners
        // reloads again.
        if (!waterStorageInitialLoad && !ticketsInitialLoad && !transferTicketsInitialLoad) {
            // All data loaded - render UI once
            initialLoad = false
            reloadTable()  // Render once with all data
        }
    }

    /**
     * Rebuilds the adapter from the fragment's lists instead of applying single changes. It is
     * called by the switchers and after load and value events. It needs a live binding because it
     * ends by redrawing the header.
     */
    fun reloadTable() {
        ticketsAdapter.clearTickets()

        // Only two tabs exist. Transfers feed the storage totals and the PDF but are never shown
        // in this list.
        if (ticketsType == TicketType.Ingoing) {
            for (ticket in ingoingTickets) {
                ticketsAdapter.addTicket(ticket)
            }
        } else if (ticketsType == TicketType.Outgoing) {
            for (ticket in outgoingTickets) {
                ticketsAdapter.addTicket(ticket)
            }
        }

        // Sorted after all adds so the order does not depend on the order the database delivered
        // the tickets.
        ticketsAdapter.sortTickets()
        ticketsAdapter.notifyDataSetChanged()

        // Totals may have changed through addTicket, updateTicket or removeTicket, so the header
        // is redrawn with every reload.
        setupWaterStorageDetails(binding.root)
    }

    private fun setupWaterStorageDetails(view: View) {
        // Any error while filling the header, for example a missing view id, is printed and the
        // rest of the header is skipped.
        try {
            val waterStorage = this.waterStorage
            if (waterStorage != null) {
                // Name
                val nameTextView = view.findViewById<TextView>(R.id.name_text_view)

                // Farm name "North" and storage "Tank 1" give "North - Tank 1". An empty farm name
                // gives just "Tank 1".
                var name = if (farmName.isNotEmpty()) "$farmName - " else ""
                name += waterStorage.name

                nameTextView.text = name
                nameTextView.setTextColor(Color.DKGRAY)
                nameTextView.isEnabled = false

                // Total Capacity
                val capacityTextView = view.findViewById<TextView>(R.id.capacity_text_view)
                // Capacity and current amount are both shown in currentUnits(), so the two figures
                // use the same unit.
                val capacityValueText = "${GeneralHelper.doubleToString(waterStorage.capacity())} ${waterStorage.currentUnits().string()}"
                capacityTextView.text = capacityValueText

                // Current Amount
                val amountTextView = view.findViewById<TextView>(R.id.amount_text_view)
                // The percentage text uses the NoChecks value, while the progress bar below uses
                // calcUsedCapacity, so the two can differ.
                val progressPercent = waterStorage.calcUsedCapacityNoChecks()
                val amountValueText = "${GeneralHelper.doubleToString(waterStorage.currentUsed())} ${waterStorage.currentUnits().string()}"
                amountTextView.text = amountValueText

                // Colour from the storage
                amountTextView.setTextColor(ResourcesCompat.getColor(this@WaterStorageInventoryDetailFragment.resources, waterStorage.colour(), null))

                // Used Capacity Percentage
                val capacityPercentTextView = view.findViewById<TextView>(R.id.capacity_percentage_text_view)
                // One decimal place, for example 73.95 is shown as something like "74.0% full"
                // depending on doubleToString's rounding.
                capacityPercentTextView.text = "${GeneralHelper.doubleToString(progressPercent, 1)}% full"
                capacityPercentTextView.setTextColor(ResourcesCompat.getColor(this@WaterStorageInventoryDetailFragment.resources, waterStorage.colour(), null))

                // Capacity Progress Bar
                val progress = view.findViewById<ProgressBar>(R.id.capacity_progress_bar)
                // toInt truncates: 73.9 becomes 73 on the bar.
                progress.progress = waterStorage.calcUsedCapacity().toInt()
            }
        } catch (e: Throwable) {
            // Printed to standard output only; nothing is shown to the user.
            System.out.print(e.localizedMessage)
        }
    }

    /**
     * Left swipe asks to delete a ticket and right swipe asks to copy it. Dragging to reorder is
     * off, because the drag flags are 0 and onMove returns false.
     */
    private fun initSwipe() {
        val simpleCallback = object: ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // No row is ever moved to a new position.
                return false
            }

            // The item is redrawn in place because ItemTouchHelper would otherwise leave the
            // swiped row off screen. The ticket is only acted on after the user confirms in a
            // dialog.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Without water inventory access, or on a read-only screen, a swipe opens no dialog.
                // The swiped row is redrawn in place either way.
                ticketsAdapter.notifyItemChanged(viewHolder.absoluteAdapterPosition)
                if (GeneralHelper.user.waterInventoryEnabled() && !readOnly) {
                    // Read after notifyItemChanged; getTicket may return null, and a null ticket
                    // opens nothing.
                    val position = viewHolder.absoluteAdapterPosition
                    val ticket = ticketsAdapter.getTicket(position)

                    if (ticket != null) {
                        if (direction == ItemTouchHelper.LEFT) {
                            val dialogBuilder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                            val type = ticket.type

                            // Transfer tickets never appear in this list, so they return here
                            // without a dialog.
                            when (type) {
                                TicketType.Ingoing -> {
                                    dialogBuilder.setTitle("Delete Ingoing Ticket")
                                    dialogBuilder.setMessage("Are you sure you wish to delete this ingoing ticket?\n\nThis action cannot be undone")
                                }
                                TicketType.Outgoing -> {
                                    dialogBuilder.setTitle("Delete Outgoing Ticket")
                                    dialogBuilder.setMessage("Are you sure you wish to delete this outgoing ticket?\n\nThis action cannot be undone")
                                }
                                else -> {
                                    return
                                }
                            }

                            // Removes the ticket from the storage totals, then deletes it from the
                            // database. The ticket listeners then see the removal and drop it from
                            // their list.
                            dialogBuilder.setPositiveButton("Delete") { dialog, _ ->
                                this@WaterStorageInventoryDetailFragment.waterStorage!!.removeTicket(ticket)

                                // Delete child
                                val ticketDb = db.child("subscribers/${GeneralHelper.subscription.id}/waterTickets/${ticket.id}")
                                ticketDb.removeValue()

                                dialog.dismiss()
                            }

                            dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }

                            val alert = dialogBuilder.create()
                            alert.show()
                        } else if (direction == ItemTouchHelper.RIGHT) {
                            // Copying keeps the type, amounts, storage and notes. It gives the
                            // copy a new date and location and clears its job link.
                            val dialogBuilder = AlertDialog.Builder(context, R.style.SwipeCopyDialogTheme)

                            dialogBuilder.setTitle("Copy Ticket")
                            dialogBuilder.setMessage("Are you sure you wish to copy this ticket?")

                            dialogBuilder.setPositiveButton("Copy") { dialog, _ ->
                                val newTicket = ticket.copy()
                                // Clearing url makes the copy independent of the original's
                                // database location before a new one is assigned.
                                newTicket.url = ""
                                newTicket.date = (Date().time.toDouble() / 1000)
                                newTicket.linkType = WaterLinkType.NoLink
                                newTicket.jobId = ""
                                newTicket.jobDescription = ""

                                val pushDb = db.child("subscribers/${GeneralHelper.subscription.id}/waterTickets")

                                // push() makes a new unique child under waterTickets, and
                                // toString() gives that location's full URL.
                                newTicket.url = pushDb.push().toString()

                                // If the committed copy is active and matches this storage, it
                                // comes back through onChildAdded like any other ticket.
                                newTicket.commit()

                                dialog.dismiss()
                            }

                            dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }

                            val alert = dialogBuilder.create()
                            alert.show()
                        }
                    }
                }
            }

            // Paints a coloured strip with an icon behind the row as it is swiped. The icon is a
            // square one third of the row's height, inset one icon width from the edge.
            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                // Only super.onChildDraw moves the row. When the user lacks water inventory
                // access, the screen is read-only, or copy is not allowed, the row is not drawn as
                // moving at all.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && GeneralHelper.user.waterInventoryEnabled() && !readOnly) {
                    val itemView: View = viewHolder.itemView
                    // A 90 px row gives a 30 px square icon, 30 px from the top, bottom and edge.
                    val height = (itemView.bottom.toFloat() - itemView.top.toFloat()) / 3
                    val width = height
                    val paint = Paint()

                    // Negative dX means movement to the left, which is the delete direction.
                    if (dX < 0) {
                        // Left Swipe
                        paint.color = ResourcesCompat.getColor(this@WaterStorageInventoryDetailFragment.resources, R.color.swipe_delete, null)
                        // The strip grows from the right edge by |dX|, for example from right-120
                        // to right when dX is -120.
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, paint)

                        // With right = 1080 and width = 30 this is a square from x 1020 to 1050.
                        val iconDest = RectF(itemView.right.toFloat() - (2 * width), itemView.top.toFloat() + width, itemView.right - width, itemView.bottom.toFloat() - width)
                        val icon = BitmapFactory.decodeResource(this@WaterStorageInventoryDetailFragment.resources, R.drawable.ic_delete)
                        c.drawBitmap(icon, null, iconDest, paint)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    } else {
                        // Right Swipe
                        // Only draw when the user is allowed to copy
                        if (!GeneralHelper.subscriptionCheckedStatus() || (GeneralHelper.subscriptionCheckedStatus() && GeneralHelper.checkIfFeatureUnlocked(Feature.InventoryWater, context!!))) {
                            // Reached when the subscription has not been checked yet, or when the
                            // water inventory feature is unlocked.
                            paint.color = ResourcesCompat.getColor(this@WaterStorageInventoryDetailFragment.resources, R.color.swipe_copy, null)
                            // Mirrors the delete strip from the left edge, widening with positive
                            // dX.
                            val background = RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left.toFloat() + dX, itemView.bottom.toFloat())
                            c.drawRect(background, paint)

                            val iconDest = RectF(itemView.left.toFloat() + width, itemView.top.toFloat() + width, itemView.left.toFloat() + (2 * width), itemView.bottom.toFloat() - width)
                            val icon = BitmapFactory.decodeResource(this@WaterStorageInventoryDetailFragment.resources, R.drawable.ic_copy)
                            c.drawBitmap(icon, null, iconDest, paint)

                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        // Attaches to the current view's RecyclerView. A new helper is made each time onCreateView
        // runs.
        itemTouchHelper.attachToRecyclerView(this.ticketsRecyclerView)
    }

    /**
     * Public, so whatever hosts the export button can start the export. The chosen range is passed
     * straight to createPdf.
     */
    fun exportButtonClicked() {
        val dateRangeFragment = DateRangeFragment(object : DateRangeFragment.OnDateRangeChangeListener {
            override fun onDateRangeChange(startDate: Double, endDate: Double) {
                createPdf(startDate, endDate)
            }
        })

        dateRangeFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * startDate and endDate are used as epoch milliseconds: they are formatted through Date(Long)
     * and compared against ticket seconds times 1000. It does nothing when no storage is set.
     * Tickets come from the storage's own lists, so they match what the listeners have added so
     * far.
     */
    private fun createPdf(startDate: Double, endDate: Double) {
        if (waterStorage != null) {
            val pdfHelper = PdfHelper()

            // Header Info
            pdfHelper.subscriberName = GeneralHelper.general.name
            pdfHelper.pageHeader = "Water Storage Report - ${waterStorage!!.name}"

            // A page must be started before any text or tables are added. finishPage closes it
            // before the file is written.
            pdfHelper.startNewPage()

            pdfHelper.addLineSpacing(5)

            // Standard Info
            pdfHelper.setFontSize(10)

            // One reusable list of label/value rows. It is cleared after each table so the next
            // table starts empty.
            val stdInfo = arrayListOf<ArrayList<String>>()
            stdInfo.add(arrayListOf("Subscriber", GeneralHelper.general.name))
            stdInfo.add(arrayListOf("User", GeneralHelper.user.name()))

            val date = Date()
            // Both parts use the device locale, giving a long date followed by a short time.
            val dateString = "${DateFormat.getDateInstance(DateFormat.LONG).format(date)} at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(date)}"
            stdInfo.add(arrayListOf("Date", dateString))

            // The same millisecond values are used for the header text and for the ticket filters
            // below.
            val reportRangeString = "${DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date((startDate).toLong()))} - ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(endDate.toLong()))}"
            stdInfo.add(arrayListOf("Report Period", reportRangeString))

            // The two-column layout here, 100 and 430 wide with left alignment, is repeated for
            // every ticket table so all tables line up.
            pdfHelper.drawTable("Exported by", stdInfo.size, 2, 20.0f, arrayListOf(100.0f, 430.0f), 1.0f, arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK), false, stdInfo)
            pdfHelper.addLineSpacing(16)
            stdInfo.clear()

            pdfHelper.setFontSize(14)
            pdfHelper.addStandardText(5,"Ingoing Tickets", 1)

            // Inclusive range in milliseconds. A ticket dated 1000.5 s becomes 1,000,500 ms and is
            // kept when that lies between startDate and endDate. Tickets are printed oldest first.
            var ingoing = waterStorage!!.ingoingTickets.filter { it.date * 1000 in startDate..endDate }
            ingoing = ingoing.sortedBy { it.date }

            if (ingoing.isNotEmpty()) {
                var count = 0
                for (ticket in ingoing) {
                    stdInfo.add(arrayListOf("Date", ticket.dateTimeString()))
                    stdInfo.add(arrayListOf("Operator", ticket.operatorName))
                    stdInfo.add(arrayListOf("Amount", "${GeneralHelper.doubleToString(ticket.amount)} ${ticket.units.string()}"))
                    stdInfo.add(arrayListOf("Notes", ticket.notes))
                    pdfHelper.drawTable("", stdInfo.size, 2, 20.0f, arrayListOf(100.0f, 430.0f), 1.0f, arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK), false, stdInfo)
                    pdfHelper.addLineSpacing(16)
                    stdInfo.clear()
                    count++
                }

                if (count == 0) {
                    pdfHelper.setFontSize(10)
                    pdfHelper.addStandardText(5,"No Tickets in Date Range")
                }
            } else {
                pdfHelper.setFontSize(10)
                pdfHelper.addStandardText(5,"No Tickets in Date Range")
            }

            // The outgoing and transfer sections repeat this pattern with their own lists.
            pdfHelper.addLineSpacing(16)

            pdfHelper.setFontSize(14)
            pdfHelper.addStandardText(5,"Outgoing Tickets", 1)

            var outgoing = waterStorage!!.outgoingTickets.filter { it.date * 1000 in startDate..endDate }
            outgoing = outgoing.sortedBy { it.date }

            if (outgoing.isNotEmpty()) {
                var count = 0
                for (ticket in outgoing) {
                    stdInfo.add(arrayListOf("Date", ticket.dateTimeString()))
                    stdInfo.add(arrayListOf("Operator", ticket.operatorName))
                    stdInfo.add(arrayListOf("Amount", "${GeneralHelper.doubleToString(ticket.amount)} ${ticket.units.string()}"))
                    stdInfo.add(arrayListOf("Notes", ticket.notes))
                    pdfHelper.drawTable("", stdInfo.size, 2, 20.0f, arrayListOf(100.0f, 430.0f), 1.0f, arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK), false, stdInfo)
                    pdfHelper.addLineSpacing(16)
                    stdInfo.clear()
                    count++
                }

                if (count == 0) {
                    pdfHelper.setFontSize(10)
                    pdfHelper.addStandardText(5,"No Tickets in Date Range")
                }
            } else {
                pdfHelper.setFontSize(10)
                pdfHelper.addStandardText(5,"No Tickets in Date Range")
            }

            pdfHelper.addLineSpacing(16)

            pdfHelper.setFontSize(14)
            pdfHelper.addStandardText(5,"Transfer Tickets", 1)

            // Transfer rows add From and To fields, because this storage may be either end.
            var transfers = waterStorage!!.transferTickets.filter { it.date * 1000 in startDate..endDate }
            transfers = transfers.sortedBy { it.date }

            if (transfers.isNotEmpty()) {
                var count = 0

                for (ticket in transfers) {
                    var fromStorageName = ""
                    var toStorageName = ""

                    // Determine the from storage name (what storage transfer came from)
                    if (ticket.fromStorageId != waterStorage!!.id) {
                        // Prefers the cached storage and its farm name. If the storage is not in
                        // the cache, it falls back to the name saved on the ticket, then to
                        // "Unknown Water Storage".
                        val fromStorage = waterStorages.firstOrNull { it.id == ticket.fromStorageId }
                        if (fromStorage != null) {
                            val farm = farms.firstOrNull { it.id == fromStorage.farmId }
                            val farmNamePrefix = farm?.name?.let { "$it - " } ?: ""
                            fromStorageName = farmNamePrefix + fromStorage.name
                        } else {
                            fromStorageName = if (ticket.fromStorageName.isNotEmpty()) ticket.fromStorageName else "Unknown Water Storage"
                        }
                    } else {
                        // This storage's end is marked "(this)" and prefixed with the farm name
                        // passed in the arguments rather than a cached lookup.
                        fromStorageName = "${if (farmName.isNotEmpty()) "$farmName - " else ""}${waterStorage!!.name} (this)"
                    }

                    // Same lookup for the destination, keyed by storageId and falling back to
                    // storageName.
                    if (ticket.storageId != waterStorage!!.id) {
                        val toStorage = waterStorages.firstOrNull { it.id == ticket.storageId }
                        if (toStorage != null) {
                            val farm = farms.firstOrNull { it.id == toStorage.farmId }
                            val farmNamePrefix = farm?.name?.let { "$it - " } ?: ""
                            toStorageName = farmNamePrefix + toStorage.name
                        } else {
                            toStorageName = if (ticket.storageName.isNotEmpty()) ticket.storageName else "Unknown Water Storage"
                        }
                    } else {
                        toStorageName = "${if (farmName.isNotEmpty()) "$farmName - " else ""}${waterStorage!!.name} (this)"
                    }

                    stdInfo.add(arrayListOf("Date", ticket.dateTimeString()))
                    stdInfo.add(arrayListOf("Operator", ticket.operatorName))
                    stdInfo.add(arrayListOf("From Storage", fromStorageName))
                    stdInfo.add(arrayListOf("To Storage", toStorageName))
                    stdInfo.add(arrayListOf("Amount", "${GeneralHelper.doubleToString(ticket.amount)} ${ticket.units.string()}"))
                    stdInfo.add(arrayListOf("Notes", ticket.notes))

                    pdfHelper.drawTable("", stdInfo.size, 2, 20.0f, arrayListOf(100.0f, 430.0f), 1.0f, arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK), false, stdInfo)
                    pdfHelper.addLineSpacing(16)
                    stdInfo.clear()
                    count++
                }

                if (count == 0) {
                    pdfHelper.setFontSize(10)
                    pdfHelper.addStandardText(5,"No Tickets in Date Range")
                }
            } else {
                pdfHelper.setFontSize(10)
                pdfHelper.addStandardText(5,"No Tickets in Date Range")
            }

            // A fixed name in the app's cache directory, so each export overwrites the previous
            // file.
            val file = File(requireActivity().cacheDir, "WaterStorage_Tickets.pdf")

            pdfHelper.finishPage()

            // Written only after the page is finished, so the file has the complete content.
            pdfHelper.writeToFile(file)

            // Display file to user
            val uri = FileProvider.getUriForFile(requireContext(), "${requireActivity().applicationContext.packageName}.fileprovider", file)
            // FileProvider.getUriForFile needs a provider declared in the manifest with this
            // "<package>.fileprovider" authority and a path covering the cache directory.
            val target = Intent(Intent.ACTION_VIEW)
            target.setDataAndType(uri,"application/pdf")
            // Without this flag the viewing app could not read the content URI.
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // The viewer is not kept in the back stack once the user leaves it.
            target.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(target)
        }
    }
}
