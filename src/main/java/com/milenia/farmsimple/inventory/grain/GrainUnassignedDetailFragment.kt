/*
 * Shows status-0 grain tickets that have no silo assigned, split into ingoing, outgoing and
 * transfer tabs, and exports the same set as a PDF report. onStart attaches Firebase listeners for
 * the subscriber's tickets and for each farm's paddocks and silos. Child listeners keep three
 * in-memory ticket lists in step, while value listeners clear load flags. Once every flag is
 * clear, checkInitialLoadComplete calls reloadTable, which refills the shared adapter from the
 * current tab's list, and each later value event repeats that refresh. A left swipe on a row
 * removes the ticket record, a right swipe commits a copy under a new key, and onStop detaches the
 * listeners.
 */
package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentGrainUnassignedBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.models.SiloUnits
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketOperator
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper.Factory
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
 * Every listener attached in onStart or setupFarmObservers is also passed with its reference to
 * appendChildFirebaseObserver or appendValueFirebaseObserver from BaseFragment, and onStop calls
 * removeAllFirebaseObservers, so attaching and detaching stay paired across start/stop cycles.
 */
class GrainUnassignedDetailFragment : BaseFragment(){

    /**
     * Root database reference. Every path used here is built under subscribers/<subscription id>
     * from Factory.subscription, so that id must be set before onStart or a swipe action runs.
     */
    private val db = FirebaseDatabase.getInstance().reference

    /**
     * Set from ARG_READ_ONLY in onCreate. It stays false when there are no arguments or the key is
     * missing.
     */
    private var readOnly: Boolean = false
    /**
     * The selected tab. reloadTable uses it to choose which list to copy into the adapter, and the
     * add button uses it to choose which dialog to open. The switcher listeners change it only
     * when a different tab is clicked.
     */
    private var ticketsType: TicketType = TicketType.Ingoing
    /**
     * One adapter instance lives as long as the fragment, so it outlasts onDestroyView and is
     * attached again to each new list view. Tapping a row opens TicketDetailActivity with the
     * ticket under the "grain_ticket" extra, so Ticket must be a type that putExtra accepts.
     */
    private val ticketsAdapter = SiloTicketsRecyclerViewAdapter(object : SiloTicketsRecyclerViewAdapter.OnListInteractionListener {
        override fun onListInteractionListener(ticket: Ticket) {
            val detailReadIntent = Intent(context, TicketDetailActivity::class.java)
            detailReadIntent.putExtra("grain_ticket", ticket)
            startActivity(detailReadIntent)
        }
    })

    /**
     * Assigned in onCreateView before initSwipe runs, because initSwipe attaches its
     * ItemTouchHelper to this field.
     */
    private var ticketsRecyclerView: RecyclerView? = null

    private var _binding: FragmentGrainUnassignedBinding? = null
    /**
     * Non-null accessor that throws between onDestroyView and the next onCreateView. Database
     * callbacks can call reloadTable while no view exists, which is why reloadTable checks
     * _binding before it touches the view.
     */
    private val binding get() = _binding!!

    /**
     * Each list holds every status-0 ticket of its type, including tickets that do have a silo.
     * The unassigned filter is applied only in reloadTable and createPdf. onStart clears the
     * lists, and the ticket child listener fills them.
     */
    private val ingoingTickets: ArrayList<Ticket> = arrayListOf()
    private val outgoingTickets: ArrayList<Ticket> = arrayListOf()
    private val transferTickets: ArrayList<Ticket> = arrayListOf()
    /**
     * Farms with their paddocks and silos. They drive the per-farm load flags and supply silo
     * names for the transfer report. The list is not cleared on restart; the farm listener
     * replaces an entry that has the same id.
     */
    private val farms: ArrayList<Farm> = arrayListOf()

    /**
     * Each flag stays true until the first onDataChange on its reference, and
     * checkInitialLoadComplete does nothing while either flag is set. onStart resets
     * ticketsInitialLoad but not farmsInitialLoad.
     */
    private var farmsInitialLoad: Boolean = true
    private var ticketsInitialLoad: Boolean = true
    private var initialLoad: Boolean = true

    companion object {

        const val ARG_READ_ONLY: String = "read_only"

        /**
         * Passes readOnly through the arguments bundle, so the value comes back with the
         * fragment's arguments when the system recreates it.
         */
        fun newInstance(readOnly: Boolean): GrainUnassignedDetailFragment = GrainUnassignedDetailFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_READ_ONLY, readOnly)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    /**
     * Builds the view and wires the tab switchers, the add button, the list and the swipe
     * handling. Ticket data arrives later through the listeners attached in onStart.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates only when no binding exists. onDestroyView clears it, so a recreated view
        // always gets a fresh inflation.
        if (_binding == null) _binding = FragmentGrainUnassignedBinding.inflate(inflater, container, false)

        setupDetails(binding.root)

        // Each of the three switchers ignores a click on the tab that is already selected.
        // Otherwise it sets ticketsType, passes it to the adapter and rebuilds the rows through
        // reloadTable. It then restyles all three switchers so that only the chosen one has white
        // text on the primary-light background.
        binding.ingoingSiloTicketsSwitcher.setOnClickListener {
            if (ticketsType != TicketType.Ingoing) {
                ticketsType = TicketType.Ingoing
                ticketsAdapter.setTicketType(ticketsType)

                reloadTable()

                binding.ingoingSiloTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                binding.ingoingSiloTicketsSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
                binding.outgoingSiloTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                binding.outgoingSiloTicketsSwitcher.background = null
                binding.transferSiloTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                binding.transferSiloTicketsSwitcher.background = null
            }
        }
        binding.outgoingSiloTicketsSwitcher.setOnClickListener {
            if (ticketsType != TicketType.Outgoing) {
                ticketsType = TicketType.Outgoing
                ticketsAdapter.setTicketType(ticketsType)

                reloadTable()

                binding.outgoingSiloTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                binding.outgoingSiloTicketsSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
                binding.ingoingSiloTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                binding.ingoingSiloTicketsSwitcher.background = null
                binding.transferSiloTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                binding.transferSiloTicketsSwitcher.background = null
            }
        }
        binding.transferSiloTicketsSwitcher.setOnClickListener {
            if (ticketsType != TicketType.Transfer) {
                ticketsType = TicketType.Transfer
                ticketsAdapter.setTicketType(ticketsType)

                reloadTable()

                binding.ingoingSiloTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                binding.ingoingSiloTicketsSwitcher.background = null
                binding.outgoingSiloTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                binding.outgoingSiloTicketsSwitcher.background = null
                binding.transferSiloTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                binding.transferSiloTicketsSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
            }
        }

        // The add button appears only when the grain inventory feature is unlocked for this
        // context and the user has grain inventory enabled. In any other case it is hidden and
        // disabled, so no new ticket can start here.
        if ((Factory.checkIfFeatureUnlocked(Feature.InventoryGrain, requireContext())) && Factory.user.grainInventoryEnabled()) {
            binding.addTicket.isEnabled = true
            binding.addTicket.visibility = View.VISIBLE
            binding.addTicket.setOnClickListener {
                val ticket = Ticket()
                // The date is stored as seconds since the epoch, with milliseconds kept as the
                // fraction. For example, a Date().time of 1500 becomes 1.5.
                ticket.date = Date().time.toDouble() / 1000
                // The creating user is recorded as the ticket's first operator, by id and name.
                ticket.appendOperator(TicketOperator(Factory.user.id, Factory.user.name()))
                // The dialog type follows the selected tab and is shown on the activity's fragment
                // manager. Any TicketType value other than the three tabs opens nothing.
                when (ticketsType) {
                    TicketType.Ingoing -> {
                        ticket.type = TicketType.Ingoing
                        val dialog = IngoingGrainDetailFragment.newInstance(ticket, false)
                        dialog.show(requireActivity().supportFragmentManager, "dialog")
                    }
                    TicketType.Outgoing -> {
                        ticket.type = TicketType.Outgoing
                        val dialog = OutgoingGrainDetailFragment.newInstance(ticket, false)
                        dialog.show(requireActivity().supportFragmentManager, "dialog")
                    }
                    TicketType.Transfer -> {
                        ticket.type = TicketType.Transfer
                        val dialog = TransferGrainDetailFragment.newInstance(ticket, false)
                        dialog.show(requireActivity().supportFragmentManager, "dialog")
                    }
                    else -> {}
                }
            }
        }
        else {
            binding.addTicket.isEnabled = false
            binding.addTicket.visibility = View.GONE
        }

        binding.let {
            ticketsRecyclerView = it.siloTicketsList
            with(it.siloTicketsList) {
                layoutManager = LinearLayoutManager(activity)
                adapter = ticketsAdapter

                // The list starts empty and hidden while the progress bar shows. reloadTable swaps
                // them back once every load flag has cleared.
                ticketsAdapter.clearTickets()

                it.ticketsProgressBar.visibility = View.VISIBLE
                it.siloTicketsList.visibility = View.GONE
            }
        }

        // Must run after ticketsRecyclerView is assigned above, because that field is the view the
        // swipe helper attaches to.
        initSwipe()

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the view binding is released. The adapter, the ticket lists and the farms stay in
        // the fragment for the next onCreateView.
        _binding = null
    }

    /**
     * Detaches every observer added in onStart; onStart re-registers them and reloads.
     */
    override fun onStop() {
        super.onStop()
        removeAllFirebaseObservers()
    }

    /**
     * Attaches the farm listeners first and then the ticket listeners. The table is rebuilt only
     * after both kinds of initial load have reported through their value listeners.
     */
    override fun onStart() {
        super.onStart()
        // The lists are emptied because attaching the child listener again replays every matching
        // ticket. ticketsInitialLoad is reset so the table is not rebuilt until a value event
        // follows that replay.
        ingoingTickets.clear()
        outgoingTickets.clear()
        transferTickets.clear()
        ticketsInitialLoad = true
        setupFarmObservers()

        val ticketsRef = db.child("subscribers/${Factory.subscription.id}/tickets")

        val ticketChildEventListener = object: ChildEventListener {
            // Sends the ticket to the list for its type, and tickets of any other type are
            // dropped. Nothing is redrawn here; the value listener below triggers reloadTable
            // after the batch of child events.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val key = dataSnapshot.key!!
                val ticket = Ticket(key, dataSnapshot)
                if (ticket.type == TicketType.Ingoing) {
                    // The lists are cleared when the fragment starts, and re-attaching the
                    // listener replays every matching child. Skipping ids already present keeps
                    // repeated adds from creating duplicates.
                    for (t in ingoingTickets) {
                        if (t.id == ticket.id) {
                            return
                        }
                    }
                    ingoingTickets.add(ticket)
                    return
                }
                else if (ticket.type == TicketType.Outgoing) {
                    for (t in outgoingTickets) {
                        if (t.id == ticket.id) {
                            return
                        }
                    }
                    outgoingTickets.add(ticket)
                    return
                }
                else if (ticket.type == TicketType.Transfer) {
                    for (t in transferTickets) {
                        if (t.id == ticket.id) {
                            return
                        }
                    }
                    transferTickets.add(ticket)
                    return
                }
            }
            // Replaces the entry with the same id in the list for the ticket's current type. If no
            // entry in that list matches, the change is ignored.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val key = dataSnapshot.key!!
                val ticket = Ticket(key, dataSnapshot)
                if (ticket.type == TicketType.Ingoing) {
                    var idx = -1
                    for ((index, t) in ingoingTickets.withIndex()) {
                        if (t.id == ticket.id) {
                            idx = index
                            break
                        }
                    }
                    if (idx > -1) ingoingTickets[idx] = ticket
                    return
                }
                else if (ticket.type == TicketType.Outgoing) {
                    var idx = -1
                    for ((index, t) in outgoingTickets.withIndex()) {
                        if (t.id == ticket.id) {
                            idx = index
                            break
                        }
                    }
                    if (idx > -1) outgoingTickets[idx] = ticket
                    return
                }
                else if (ticket.type == TicketType.Transfer) {
                    var idx = -1
                    for ((index, t) in transferTickets.withIndex()) {
                        if (t.id == ticket.id) {
                            idx = index
                            break
                        }
                    }
                    if (idx > -1) transferTickets[idx] = ticket
                    return
                }
            }
            // Fires for deleted tickets and also for tickets whose status changes away from 0,
            // because they drop out of the query. The entry with the same id is removed from the
            // list for its type.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val key = dataSnapshot.key!!
                val ticket = Ticket(key, dataSnapshot)
                if (ticket.type == TicketType.Ingoing) {
                    var idx = -1
                    for ((index, t) in ingoingTickets.withIndex()) {
                        if (t.id == ticket.id) {
                            idx = index
                            break
                        }
                    }
                    if (idx > -1) ingoingTickets.removeAt(idx)
                    return
                }
                else if (ticket.type == TicketType.Outgoing) {
                    var idx = -1
                    for ((index, t) in outgoingTickets.withIndex()) {
                        if (t.id == ticket.id) {
                            idx = index
                            break
                        }
                    }
                    if (idx > -1) outgoingTickets.removeAt(idx)
                    return
                }
                else if (ticket.type == TicketType.Transfer) {
                    var idx = -1
                    for ((index, t) in transferTickets.withIndex()) {
                        if (t.id == ticket.id) {
                            idx = index
                            break
                        }
                    }
                    if (idx > -1) transferTickets.removeAt(idx)
                    return
                }
            }
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Only tickets whose status child equals 0 are delivered. The value query below uses the
        // same filter, so the child events and the value events describe the same set of tickets.
        val ticketsQuery = ticketsRef.orderByChild("status").equalTo(0.0)
        ticketsQuery.addChildEventListener(ticketChildEventListener)
        appendChildFirebaseObserver(ticketsRef, ticketChildEventListener)
        val ticketValueEventListener = object : ValueEventListener {
            // The first call ends the tickets' initial load. Firebase raises value events after
            // the child events for the same data, so the lists are already up to date when this
            // fires. Every later call also reaches reloadTable once all flags are clear, and that
            // is how edits reach the screen.
            override fun onDataChange(snapshot: DataSnapshot) {
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(error: DatabaseError) {
            }
        }
        val ticketsValueQuery = ticketsRef.orderByChild("status").equalTo(0.0)
        ticketsValueQuery.addValueEventListener(ticketValueEventListener)
        appendValueFirebaseObserver(ticketsRef, ticketValueEventListener)
    }

    /**
     * Gate for rebuilding the table. It returns while the first value event for farms or tickets
     * is still pending, or while any farm in the list still waits on its paddocks or silos.
     * Example: farms and tickets have loaded, but one of two farms still has silosInitialLoad set,
     * so it returns. When that farm's silos value event arrives, it falls through and reloads.
     * After that it reloads on every value event.
     */
    fun checkInitialLoadComplete() {
        if (farmsInitialLoad || ticketsInitialLoad) return

        for (farm in farms) {
            if (farm.paddocksInitialLoad) return
            if (farm.silosInitialLoad) return
        }

        initialLoad = false
        reloadTable()
    }

    /**
     * Watches the farms node. Each added farm gets its own paddock and silo listeners at farm.url,
     * so the number of listeners grows with the number of farms. Every listener is registered
     * through the append observer methods so that onStop can remove it.
     */
    private fun setupFarmObservers() {
        val farmsRef = db.child("subscribers/${Factory.subscription.id}/farms")

        val farmChildEventListener = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val key = dataSnapshot.key!!
                val farm = Farm(key, dataSnapshot)
                var idx = -1
                for ((index, f) in farms.withIndex()) {
                    if (f.id == farm.id) {
                        idx = index
                        break
                    }
                }
                // A farm already in the list from an earlier start is replaced by the new object,
                // whose paddocks and silos are loaded again below.
                if (idx > -1) farms[idx] = farm else farms.add(farm)

                // getReferenceFromUrl needs farm.url to point into this same database instance.
                val paddocksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")
                val paddocksChildEventListener = object: ChildEventListener {
                    // Only additions are applied to the farm. Paddock changes, removals and moves
                    // have no effect here.
                    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        farm.addPaddock(dataSnapshot)
                    }
                    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
                    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                val paddocksQuery = paddocksRef.orderByChild("name")
                paddocksQuery.addChildEventListener(paddocksChildEventListener)
                appendChildFirebaseObserver(paddocksRef, paddocksChildEventListener)
                val paddocksValueEventListener = object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // Clears this farm's paddock flag, then checks the gate again so that this
                        // farm no longer holds back the rebuild.
                        farm.paddocksInitialLoad = false
                        checkInitialLoadComplete()
                    }
                    override fun onCancelled(error: DatabaseError) {
                    }
                }
                paddocksRef.addValueEventListener(paddocksValueEventListener)
                appendValueFirebaseObserver(paddocksRef, paddocksValueEventListener)

                // The silos loaded here are what Factory.getSiloIdSilo searches when createPdf
                // names the from and to silos of transfer tickets.
                val silosRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("silos")
                val silosChildEventListener = object: ChildEventListener {
                    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        farm.addSilo(dataSnapshot)
                    }
                    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
                    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                val silosQuery = silosRef.orderByChild("name")
                silosQuery.addChildEventListener(silosChildEventListener)
                appendChildFirebaseObserver(silosRef, silosChildEventListener)
                val silosValueEventListener = object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // Clears this farm's silo flag, then checks the gate again. Both of a
                        // farm's flags must be cleared before the table is rebuilt.
                        farm.silosInitialLoad = false
                        checkInitialLoadComplete()
                    }
                    override fun onCancelled(error: DatabaseError) {
                    }
                }
                silosRef.addValueEventListener(silosValueEventListener)
                appendValueFirebaseObserver(silosRef, silosValueEventListener)
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        val activeFarmsQuery = farmsRef.orderByChild("name")
        activeFarmsQuery.addChildEventListener(farmChildEventListener)
        appendChildFirebaseObserver(farmsRef, farmChildEventListener)
        val farmsValueEventListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // This value event comes after the initial child adds, so every initial farm is
                // already in the list. Its paddock and silo flags are therefore visible to the
                // gate when the gate is checked.
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(error: DatabaseError) {
            }
        }
        farmsRef.addValueEventListener(farmsValueEventListener)
        appendValueFirebaseObserver(farmsRef, farmsValueEventListener)
    }

    /**
     * Rebuilds the adapter from scratch on each call: it clears the adapter, adds the current
     * tab's unassigned tickets, sorts them and then notifies. Ingoing and transfer tickets count
     * as unassigned when siloId is empty. Outgoing Normal tickets need an empty siloId,
     * MultipleSilos tickets need an empty ticketSilos, and outgoing tickets of any other subtype
     * are never listed.
     */
    fun reloadTable() {
        ticketsAdapter.clearTickets()
        when (ticketsType) {
            TicketType.Ingoing -> {
                for (ticket in ingoingTickets.filter { it.siloId.isEmpty() }) {
                    ticketsAdapter.addTicket(ticket)
                }
            }
            TicketType.Outgoing -> {
                for (ticket in outgoingTickets.filter {
                                                        (it.subType == TicketSubType.Normal && it.siloId.isEmpty()) ||
                                                        (it.subType == TicketSubType.MultipleSilos && it.ticketSilos.isEmpty())
                                                      }) {
                    ticketsAdapter.addTicket(ticket)
                }
            }
            TicketType.Transfer -> {
                for (ticket in transferTickets.filter { it.siloId.isEmpty() }) {
                    ticketsAdapter.addTicket(ticket)
                }
            }
            else -> {}
        }
        // The adapter does the sorting, so the order in which tickets arrived from the database
        // does not affect the display.
        ticketsAdapter.sortTickets()
        ticketsAdapter.notifyDataSetChanged()

        // The adapter is always refreshed. The view changes run only when a binding exists,
        // because this method also runs from database callbacks after the view is gone.
        if (_binding != null) {
            binding.ticketsProgressBar.visibility = View.GONE
            binding.siloTicketsList.visibility = View.VISIBLE
        }
        else {
            return
        }
        setupDetails(binding.root)
    }

    /**
     * Sets the fixed header text, greys it and disables it. It runs when the view is created and
     * again after every reload.
     */
    private fun setupDetails(rootView: View) {
        val nameTextView: TextView = rootView.findViewById(R.id.unassigned_name_text_view) as TextView
        nameTextView.text = "Unassigned Tickets"
        nameTextView.setTextColor(Color.DKGRAY)
        nameTextView.isEnabled = false
    }

    private fun initSwipe() {
        // Allows swipes to the left and right and no drag, since onMove returns false.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Users without grain inventory get no action. onChildDraw also skips drawing for
                // them, so the row does not appear to move.
                if (!Factory.user.grainInventoryEnabled()) {
                    return
                }

                val position = viewHolder.adapterPosition
                val ticket = ticketsAdapter.getTicket(position)
                // The swiped row is redrawn in place at once, because nothing is removed locally.
                // A confirmed delete reaches the list only through the ticket listeners and the
                // value event that follows.
                ticketsAdapter.notifyDataSetChanged()

                if (ticket != null) {
                    // A left swipe asks for confirmation and then removes the ticket record by its
                    // id under the subscriber's tickets node.
                    if (direction == ItemTouchHelper.LEFT) {
                        val alertDialogBuilder  = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        if (ticket.type == TicketType.Ingoing) {
                            alertDialogBuilder.setTitle("Delete Ingoing Ticket")
                            alertDialogBuilder.setMessage("Are you sure you wish to delete this ingoing ticket?\n\nThis action cannot be undone")
                        }
                        else if (ticket.type == TicketType.Outgoing) {
                            alertDialogBuilder.setTitle("Delete Outgoing Ticket")
                            alertDialogBuilder.setMessage("Are you sure you wish to delete this outgoing ticket?\n\nThis action cannot be undone")
                        }
                        alertDialogBuilder.setPositiveButton("Delete") { dialog, _ ->
                            // Remove the record
                            db.child("subscribers/${Factory.subscription.id}/tickets/${ticket.id}").removeValue()
                            dialog.dismiss()
                        }
                        alertDialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                            dialog.dismiss()
                        }
                        val alertDialog = alertDialogBuilder.create()
                        alertDialog.show()
                    }
                    else if (direction == ItemTouchHelper.RIGHT) {
                        // A right swipe duplicates the ticket. The copy gets a fresh date in
                        // seconds, and its number, gross weight, amount and end-point amount are
                        // zeroed, with archived silos and change logs emptied. Every other field
                        // keeps whatever copy() gives it.
                        val alertDialogBuilder  = AlertDialog.Builder(context, R.style.SwipeCopyDialogTheme)
                        alertDialogBuilder.setTitle("Copy Ticket")
                        alertDialogBuilder.setMessage("Are you sure you wish to copy this ticket?")
                        alertDialogBuilder.setPositiveButton("Copy") { dialog, _ ->
                            val newTicket = ticket.copy()
                            newTicket.date = Date().time.toDouble() / 1000
                            newTicket.number = 0
                            newTicket.grossWeight = 0.0
                            newTicket.amount = 0.0
                            newTicket.endPointAmount = 0.0
                            newTicket.archivedSilos.clear()
                            newTicket.changeLogs.clear()

                            // push() creates a new child key locally. The copy's url is set to
                            // that reference before commit(), so the copy does not point at the
                            // source ticket's location.
                            val ticketRef = db.child("subscribers/${Factory.subscription.id}/tickets").push()
                            newTicket.url = ticketRef.toString()
                            newTicket.commit()

                            dialog.dismiss()
                        }
                        alertDialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                            dialog.dismiss()
                        }
                        val alertDialog = alertDialogBuilder.create()
                        alertDialog.show()
                    }
                }
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean { return false }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    if (Factory.user.grainInventoryEnabled()) {
                        val itemView: View = viewHolder.itemView
                        // The icon size is a third of the row height. Example: a 90 px row gives a
                        // width of 30, so the delete icon sits in a 30 by 30 box that is 30 px in
                        // from the right edge and 30 px from the top and bottom. The copy icon
                        // mirrors this on the left.
                        val height: Float = (itemView.bottom.toFloat() - itemView.top.toFloat()) / 3
                        val width: Float = height
                        val paint = Paint()
                        // A negative dX means a left swipe. The delete background runs from right
                        // + dX to the right edge, so it grows as the row moves.
                        if (dX < 0) {
                            paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            val rectangle = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                            c.drawRect(rectangle, paint)
                            val icon_dest = RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width)
                            val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            c.drawBitmap(icon, null, icon_dest, paint)
                            // super.onChildDraw is what moves the row, so it is called only in the
                            // branches that draw a background.
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                        else {
                            // The copy background and the row movement appear when the
                            // subscription status has not been checked or when the feature is
                            // unlocked. In any other case, a right swipe draws nothing.
                            if ((!Factory.subscriptionCheckedStatus() || Factory.checkIfFeatureUnlocked(Feature.InventoryGrain, context!!))) {
                                paint.color = ResourcesCompat.getColor(resources, R.color.swipe_copy, null)
                                val rectangle = RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left + dX, itemView.bottom.toFloat())
                                c.drawRect(rectangle, paint)
                                val icon_dest = RectF(itemView.left + width, itemView.top + width, itemView.left + 2 * width, itemView.bottom - width)
                                val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_copy)
                                c.drawBitmap(icon, null, icon_dest, paint)
                                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                            }
                        }
                    }
                }
            }
        }
        val itemTouchhelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchhelper.attachToRecyclerView(ticketsRecyclerView)
    }

    /**
     * Builds a report of all three types at once, whatever tab is selected, using the same
     * unassigned filters as reloadTable on the lists as currently loaded. The report starts with
     * an "Exported by" table. Each type follows, with a numbered block for each ticket or "None"
     * when it has no tickets, and the report ends with a totals table.
     */
    fun createPdf() {
        // Create the PDF helper
        val pdf = PdfHelper()

        // Add the header
        pdf.subscriberName = Factory.general.name
        pdf.pageHeader = "Unassigned Tickets Report"

        pdf.startNewPage()

        // Add an empty line before the Exported by table
        pdf.addLineSpacing(5)

        pdf.setFontSize(14)

        val table1Data: ArrayList<ArrayList<String>> = ArrayList()

        // Add the exported by table
        table1Data.add(arrayListOf("Subscriber", Factory.general.name))
        table1Data.add(arrayListOf("User", Factory.user.name()))

        val now = Date()
        val dateTime = DateFormat.getDateInstance(DateFormat.LONG).format(now) + " at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(now)
        table1Data.add(arrayListOf("Date", dateTime))

        // The column widths add up to 530 (100 + 430), the same total as the ticket tables (70 +
        // 195 + 70 + 195) and the totals table (330 + 200). Each per-column list holds one entry
        // per column.
        val table1Column1Width = 100.0f
        val table1Column2Width = 430.0f
        val table1Columns = 2
        val table1ColumnsWidths = arrayListOf(table1Column1Width, table1Column2Width)
        val table1Border = 1.0f
        val table1BordersOn = arrayListOf(1, 0)
        val table1Alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
        val table1TextColour = Color.BLACK
        val table1ColourInverted = false
        val table1Spacing = 20.0f
        val table1TextColours = arrayListOf(table1TextColour, table1TextColour)

        pdf.drawTable("Exported by", table1Data.size, table1Columns, table1Spacing, table1ColumnsWidths, table1Border, table1BordersOn, table1Alignments, table1TextColours, table1ColourInverted, table1Data)

        // Add an empty line before the next data table
        pdf.addLineSpacing(20)

        // table1Data is reused for every ticket's table and cleared after each draw, so no rows
        // carry over between tickets.
        table1Data.clear()

        pdf.setFontSize(14)
        pdf.addStandardText(3, "Ingoing Tickets", 1)
        pdf.setFontSize(10)

        var ingoingNumber = 0
        var ingoingTotal = 0.0
        // Uses the same filter as the ingoing tab. The amounts summed here become the Ingoing
        // total.
        for (ticket in ingoingTickets.filter { it.siloId.isEmpty() }) {
            ingoingNumber++
            pdf.addStandardText(1, "Ingoing Ticket $ingoingNumber", 1)

            // Add the normal details
            val cultivar = Factory.getCultivar(ticket.cultivarId, Factory.cultivars)
            // The cultivar shows as "Unknown" when its id is not found in Factory.cultivars.
            var cultivarString = "Unknown"
            if (cultivar != null) {
                cultivarString = cultivar.name
            }
            table1Data.add(arrayListOf("Identifier", ticket.buildIdentifier(), "Cultivar", cultivarString))
            if (ticket.operators.isEmpty()) {
                table1Data.add(arrayListOf("Date/Time", ticket.dateString(), "Operators", "None"))
            }
            else {
                table1Data.add(arrayListOf("Date/Time", ticket.dateString(), "Operators", ticket.getOperatorNames()))
            }

            ingoingTotal += ticket.amount

            // Traits go two per row; an odd last trait shares its row with the amount
            var amountAdded = false
            if (ticket.traits.isNotEmpty()) {
                val traitData: ArrayList<ArrayList<String>> = ArrayList()
                for (trait in ticket.traits) {
                    // The casts assume the trait value's runtime type matches valueIsString(). A
                    // mismatch throws ClassCastException and stops the report.
                    if (trait.type.valueIsString()) {
                        traitData.add(arrayListOf(trait.type.short(), (trait.value as String) + " " + trait.type.units()))
                    }
                    else {
                        traitData.add(arrayListOf(trait.type.short(), Factory.doubleToString(trait.value as Double) + " " + trait.type.units()))
                    }
                }

                var index = 0
                // Example with 3 traits: at index 0 the row is (t0, t1); at index 2, 2 + 2 > 3, so
                // the row is (t2, Amount) and amountAdded is set. With 2 traits, both fit in one
                // row and the amount gets a row of its own below, with blank left cells.
                while (index < traitData.size) {
                    if (index + 2 > traitData.size) {
                        table1Data.add(arrayListOf(traitData[index][0], traitData[index][1], "Amount", Factory.doubleToString(ticket.amount) + " " + SiloUnits.Tonnes.short()))
                        amountAdded = true
                        index++
                    }
                    else {
                        table1Data.add(arrayListOf(traitData[index][0], traitData[index][1], traitData[index+1][0], traitData[index+1][1]))
                        index += 2
                    }
                }
            }
            if (!amountAdded) {
                table1Data.add(arrayListOf("", "", "Amount", Factory.doubleToString(ticket.amount) + " " + SiloUnits.Tonnes.short()))
            }

            val table2Column1Width = 70f
            val table2Column2Width = 195f
            val table2Column3Width = 70f
            val table2Column4Width = 195f
            val table2Columns = 4
            val table2ColumnsWidths = arrayListOf(table2Column1Width, table2Column2Width, table2Column3Width, table2Column4Width)
            val table2Border = 1.0f
            val table2BordersOn = arrayListOf(1, 0, 1, 0)
            val table2Alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
            val table2TextColour = Color.BLACK
            val table2ColourInverted = false
            val table2Spacing = 20.0f
            val table2TextColours = arrayListOf(table2TextColour, table2TextColour, table2TextColour, table2TextColour)

            pdf.drawTable("", table1Data.size, table2Columns, table2Spacing, table2ColumnsWidths, table2Border, table2BordersOn, table2Alignments, table2TextColours, table2ColourInverted, table1Data)

            // Add an empty line before the next data table
            pdf.addLineSpacing(10)

            table1Data.clear()
        }

        // When the section has no tickets, it prints "None" in place of the extra spacing.
        if (ingoingNumber > 0) {
            pdf.addLineSpacing(10)
        }
        else {
            pdf.addStandardText(20, "None")
        }

        var outgoingNumber = 0
        var outgoingTotal = 0.0
        pdf.setFontSize(14)
        pdf.addStandardText(3, "Outgoing Tickets", 1)
        pdf.setFontSize(10)

        // Uses the same outgoing filter as reloadTable, including the subtype rules.
        for (ticket in outgoingTickets.filter {
            (it.subType == TicketSubType.Normal && it.siloId.isEmpty()) ||
            (it.subType == TicketSubType.MultipleSilos && it.ticketSilos.isEmpty())
        }) {
            outgoingNumber++
            pdf.addStandardText(1, "Outgoing Ticket $outgoingNumber", 1)

            // Add the normal details
            val cultivar = Factory.getCultivar(ticket.cultivarId, Factory.cultivars)
            var cultivarString = "Unknown"
            if (cultivar != null) {
                cultivarString = cultivar.name
            }
            table1Data.add(arrayListOf("Identifier", ticket.buildIdentifier(), "Cultivar", cultivarString))
            if (ticket.operators.isEmpty()) {
                table1Data.add(arrayListOf("Date/Time", ticket.dateString(), "Operators", "None"))
            }
            else {
                table1Data.add(arrayListOf("Date/Time", ticket.dateString(), "Operators", ticket.getOperatorNames()))
            }

            // Outgoing amounts are summed separately and subtracted in the Balance row.
            outgoingTotal += ticket.amount

            // Traits go two per row; an odd last trait shares its row with the amount
            var amountAdded = false
            if (ticket.traits.isNotEmpty()) {
                val traitData: ArrayList<ArrayList<String>> = ArrayList()
                for (trait in ticket.traits) {
                    if (trait.type.valueIsString()) {
                        traitData.add(arrayListOf(trait.type.short(), (trait.value as String) + " " + trait.type.units()))
                    }
                    else {
                        traitData.add(arrayListOf(trait.type.short(), Factory.doubleToString(trait.value as Double) + " " + trait.type.units()))
                    }
                }

                var index = 0
                while (index < traitData.size) {
                    if (index + 2 > traitData.size) {
                        table1Data.add(arrayListOf(traitData[index][0], traitData[index][1], "Amount", Factory.doubleToString(ticket.amount) + " " + SiloUnits.Tonnes.short()))
                        amountAdded = true
                        index++
                    }
                    else {
                        table1Data.add(arrayListOf(traitData[index][0], traitData[index][1], traitData[index+1][0], traitData[index+1][1]))
                        index += 2
                    }
                }
            }
            if (!amountAdded) {
                table1Data.add(arrayListOf("", "", "Amount", Factory.doubleToString(ticket.amount) + " " + SiloUnits.Tonnes.short()))
            }

            val table2Column1Width = 70f
            val table2Column2Width = 195f
            val table2Column3Width = 70f
            val table2Column4Width = 195f
            val table2Columns = 4
            val table2ColumnsWidths = arrayListOf(table2Column1Width, table2Column2Width, table2Column3Width, table2Column4Width)
            val table2Border = 1.0f
            val table2BordersOn = arrayListOf(1, 0, 1, 0)
            val table2Alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
            val table2TextColour = Color.BLACK
            val table2ColourInverted = false
            val table2Spacing = 20.0f
            val table2TextColours = arrayListOf(table2TextColour, table2TextColour, table2TextColour, table2TextColour)

            pdf.drawTable("", table1Data.size, table2Columns, table2Spacing, table2ColumnsWidths, table2Border, table2BordersOn, table2Alignments, table2TextColours, table2ColourInverted, table1Data)

            // Add an empty line before the next data table
            pdf.addLineSpacing(10)

            table1Data.clear()
        }

        if (outgoingNumber > 0) {
            pdf.addLineSpacing(10)
        }
        else {
            pdf.addStandardText(20, "None")
        }

        var transferNumber = 0
        var transferTotal = 0.0
        pdf.setFontSize(14)
        pdf.addStandardText(3, "Transfer Tickets", 1)
        pdf.setFontSize(10)

        // Uses the same filter as the transfer tab.
        for (ticket in transferTickets.filter { it.siloId.isEmpty() }) {
            transferNumber++
            pdf.addStandardText(1, "Transfer Ticket $transferNumber", 1)

            // Add the normal details
            val cultivar = Factory.getCultivar(ticket.cultivarId, Factory.cultivars)
            var cultivarString = "Unknown"
            if (cultivar != null) {
                cultivarString = cultivar.name
            }
            table1Data.add(arrayListOf("Identifier", ticket.buildIdentifier(), "Cultivar", cultivarString))
            // Resolving silo names needs farms whose silos have loaded. An empty id prints "None",
            // and an id with no matching loaded silo prints "Unknown". The filter keeps only
            // tickets with an empty siloId, so To Silo always prints "None" here.
            val fromSilo = if (ticket.fromSiloId.isEmpty()) "None" else Factory.getSiloIdSilo(ticket.fromSiloId, farms)?.name ?: "Unknown"
            val toSilo = if (ticket.siloId.isEmpty()) "None" else Factory.getSiloIdSilo(ticket.siloId, farms)?.name ?: "Unknown"
            table1Data.add(arrayListOf("From Silo", fromSilo, "To Silo", toSilo))
            if (ticket.operators.isEmpty()) {
                table1Data.add(arrayListOf("Date/Time", ticket.dateString(), "Operators", "None"))
            }
            else {
                table1Data.add(arrayListOf("Date/Time", ticket.dateString(), "Operators", ticket.getOperatorNames()))
            }

            transferTotal += ticket.amount

            // Traits go two per row; an odd last trait shares its row with the amount
            var amountAdded = false
            if (ticket.traits.isNotEmpty()) {
                val traitData: ArrayList<ArrayList<String>> = ArrayList()
                for (trait in ticket.traits) {
                    if (trait.type.valueIsString()) {
                        traitData.add(arrayListOf(trait.type.short(), (trait.value as String) + " " + trait.type.units()))
                    }
                    else {
                        traitData.add(arrayListOf(trait.type.short(), Factory.doubleToString(trait.value as Double) + " " + trait.type.units()))
                    }
                }

                var index = 0
                while (index < traitData.size) {
                    if (index + 2 > traitData.size) {
                        table1Data.add(arrayListOf(traitData[index][0], traitData[index][1], "Amount", Factory.doubleToString(ticket.amount) + " " + SiloUnits.Tonnes.short()))
                        amountAdded = true
                        index++
                    }
                    else {
                        table1Data.add(arrayListOf(traitData[index][0], traitData[index][1], traitData[index+1][0], traitData[index+1][1]))
                        index += 2
                    }
                }
            }
            if (!amountAdded) {
                table1Data.add(arrayListOf("", "", "Amount", Factory.doubleToString(ticket.amount) + " " + SiloUnits.Tonnes.short()))
            }

            val table2Column1Width = 70f
            val table2Column2Width = 195f
            val table2Column3Width = 70f
            val table2Column4Width = 195f
            val table2Columns = 4
            val table2ColumnsWidths = arrayListOf(table2Column1Width, table2Column2Width, table2Column3Width, table2Column4Width)
            val table2Border = 1.0f
            val table2BordersOn = arrayListOf(1, 0, 1, 0)
            val table2Alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
            val table2TextColour = Color.BLACK
            val table2ColourInverted = false
            val table2Spacing = 20.0f
            val table2TextColours = arrayListOf(table2TextColour, table2TextColour, table2TextColour, table2TextColour)

            pdf.drawTable("", table1Data.size, table2Columns, table2Spacing, table2ColumnsWidths, table2Border, table2BordersOn, table2Alignments, table2TextColours, table2ColourInverted, table1Data)

            // Add an empty line before the next data table
            pdf.addLineSpacing(10)

            table1Data.clear()
        }

        if (transferNumber > 0) {
            pdf.addLineSpacing(10)
        }
        else {
            pdf.addStandardText(20, "None")
        }

        // Draw the totals table
        val table3Column1Width = 330f
        val table3Column2Width = 200f
        val table3Columns = 2
        val table3ColumnsWidths = arrayListOf(table3Column1Width, table3Column2Width)
        val table3Border = 1.0f
        val table3BordersOn = arrayListOf(1, 0)
        val table3Alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.RIGHT)
        val table3TextColour = Color.BLACK
        val table3ColourInverted = false
        val table3Spacing = 20.0f
        val table3TextColours = arrayListOf(table3TextColour, table3TextColour)

        // Balance is ingoing minus outgoing plus transfer; for example, totals of 10, 4 and 2 give
        // 8. The totals are printed as plain numbers with no unit.
        val table3Data = arrayListOf(arrayListOf("Ingoing", Factory.doubleToString(ingoingTotal)),
                                        arrayListOf("Outgoing", Factory.doubleToString(outgoingTotal)),
                                        arrayListOf("Transfer", Factory.doubleToString(transferTotal)),
                                        arrayListOf("Balance", Factory.doubleToString(ingoingTotal - outgoingTotal + transferTotal)))

        pdf.drawTable("Totals", table3Data.size, table3Columns, table3Spacing, table3ColumnsWidths, table3Border, table3BordersOn, table3Alignments, table3TextColours, table3ColourInverted, table3Data)

        // Create the File
        val file = File(requireActivity().cacheDir, "Unassigned_Tickets_Report.pdf")

        // Finish the current page
        pdf.finishPage()

        // Save the PDF
        pdf.writeToFile(file)

        // Launch an Intent to view the PDF
        val uri = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", file)
        // The file has a fixed name in the cache directory, so each export overwrites the previous
        // one. The FileProvider authority is the package name plus ".fileprovider" and must match
        // a provider declared for the app. The read-URI grant lets the chosen viewer open the
        // file, and NO_HISTORY keeps the viewer out of the back stack.
        val intent = Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent)
    }

    /**
     * A single callback that carries the tapped Ticket.
     */
    interface OnGrainUnassignedTicketListInteractionListener {
        fun onListInteractionListener(ticket: Ticket)
    }

}
