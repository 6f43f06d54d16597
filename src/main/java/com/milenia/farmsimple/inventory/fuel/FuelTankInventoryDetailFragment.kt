/*
 * Shows one fuel tank's details and its fuel tickets, lets the user add, delete and copy tickets
 * by button and swipe, and exports the tank's tickets to a PDF. onCreate reads the tank, farm and
 * read-only arguments, onCreateView builds the switchers, add button, list and swipe handling, and
 * onStart attaches Firebase listeners for the tank, its tickets, all farms with their tanks, and
 * six activity collections filtered to charged-out records. Each value listener sets its own
 * loaded flag and calls checkInitialLoadComplete, which only once every flag is set and every
 * farm's tanks are loaded gives the farms to the adapter, clears initialLoad and fills the list
 * through reloadTable. Until then, outgoing tickets linked to an activity open read-only and
 * cannot be deleted, because the charged-out ids are not yet known.
 */
package com.milenia.farmsimple.inventory.fuel

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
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
import com.milenia.farmsimple.databinding.FragmentFuelTankInventoryBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.DateRangeFragment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FuelTank
import com.milenia.farmsimple.models.assets.FuelType
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.TicketLinkType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.Feature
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
import java.util.Calendar
import java.util.Date

/**
 * Fragment that keeps a local mirror of Firebase data for a single fuel tank, shares its ticket
 * lists with the listener classes it passes itself to, and drives a
 * FuelTankTicketsRecyclerViewAdapter from whichever ticket type is selected.
 */
class FuelTankInventoryDetailFragment : BaseFragment() {
    // Firebase
    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference

    // Fuel tank
    internal var fuelTank: FuelTank? = null
    /**
     * Farm id and name come only from the arguments; the id is stamped on new tickets and the name
     * prefixes the tank name in the header.
     */
    private var farmId = ""
    private var farmName = ""
    /**
     * Selected list tab; it starts as Outgoing and, being a fragment field, keeps its value when
     * the view is destroyed and rebuilt.
     */
    private var ticketsType = TicketType.Outgoing
    /**
     * The click listener opens FuelTicketDetailActivity for the tapped ticket, passing the ticket
     * as a Parcelable and a read-only flag worked out from the charged-out state.
     */
    private val fuelTankTicketsAdapter = FuelTankTicketsRecyclerViewAdapter(object : OnFuelTankTicketListInteractionListener {
        override fun onListInteractionListener(ticket: FuelTicket) {
            // True for an outgoing ticket linked to an activity whose id is charged out, and also
            // for any such linked outgoing ticket while the initial load is still running.
            val readOnly = linkedTicketActivityChargedOut(ticket)
            val fragment = Intent(context, FuelTicketDetailActivity::class.java)
            // putExtra returns the same Intent, so apply adds the read-only extra to the intent
            // that is then started.
            fragment.putExtra("fuel_ticket", ticket as Parcelable).apply {
                putExtra("fuel_ticket_readonly", readOnly)
            }
            startActivity(fragment)
        }
    })

    // Farms
    private val farms = ArrayList<Farm>()

    // Tickets
    internal val ingoingTickets = ArrayList<FuelTicket>()
    /**
     * These ticket lists are only read in this class; reloadTable copies one of them into the
     * adapter according to ticketsType.
     */
    internal val outgoingTickets = ArrayList<FuelTicket>()
    internal val stocktakeTickets = ArrayList<FuelTicket>()
    internal val transferTickets = ArrayList<FuelTicket>()
    /**
     * Flattened union of every source's charged-out activity keys, rebuilt from
     * chargedOutIdsBySource on each activity update and checked against ticket.linkId.
     */
    private val chargedOutIds = ArrayList<String>()
    /**
     * Keys per activity source name, so one source's update replaces only its own entry before the
     * union is rebuilt.
     */
    private val chargedOutIdsBySource = HashMap<String, List<String>>()

    // Initial load waiting
    private var fuelTankLoaded = false
    /**
     * Together with fuelTankLoaded, these ten flags gate checkInitialLoadComplete; each is set by
     * exactly one value listener and nothing runs until all are true.
     */
    private var farmsLoaded = false
    private var ticketsLoaded = false
    private var transferTicketsLoaded = false
    private var sprayLogsLoaded = false
    private var plantingsLoaded = false
    private var spreadingLoaded = false
    private var harvestsLoaded = false
    private var maintenancesLoaded = false
    private var irrigationLoaded = false
    /**
     * True from the start of each observer setup until checkInitialLoadComplete passes; while
     * true, tank field changes are ignored and linked outgoing tickets are treated as charged out.
     */
    private var initialLoad = true

    // Add ticket
    private var addTicketUnlocked = true

    /**
     * Read from ARG_READ_ONLY; false when the argument is absent.
     */
    private var readOnly = false

    // Views
    private var fuelTicketsRecyclerView: RecyclerView? = null
    /**
     * Backing field for the view binding; it is non-null only between onCreateView and
     * onDestroyView.
     */
    private var _binding: FragmentFuelTankInventoryBinding? = null
    /**
     * Throws if read while no view exists, so callers outside the view lifetime must not touch it.
     */
    private val binding get() = _binding!!

    /**
     * Reads the arguments once; each field keeps its default when its key is missing, and fuelTank
     * stays null if the parcelable cannot be read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_FUEL_TANK)) {
                // From Android 13 the typed getParcelable overload is used; older versions fall
                // back to the untyped call.
                val input = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_FUEL_TANK, FuelTank::class.java)
                } else {
                    it.getParcelable(ARG_FUEL_TANK)
                }
                if (input != null) {
                    fuelTank = input
                }
            }
            if (it.containsKey(ARG_FARM_ID)) {
                // The string template always yields a non-null String for the field, whatever
                // getString returns.
                farmId = "${it.getString(ARG_FARM_ID)}"
            }
            if (it.containsKey(ARG_FARM_NAME)) {
                farmName = "${it.getString(ARG_FARM_NAME)}"
            }
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    /**
     * Builds the view, wires the three type switchers and the add button, and installs the list
     * and swipe handler; the list is left empty until the initial load completes.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        if (_binding == null) {
            _binding = FragmentFuelTankInventoryBinding.inflate(inflater, container, false)
        }
        val view = binding.root

        // Fuel tank details
        setupFuelTankDetails(view)

        // fuelTank must have been supplied in the arguments; without it this line throws before
        // any view setup.
        fuelTankTicketsAdapter.setFuelTankId(fuelTank!!.id)

        // Setup ticket type switchers
        binding.ingoingFuelTicketsSwitcher.setOnClickListener {
            // Clicking the already selected switcher does nothing, so the list is reloaded and
            // restyled only on a real change of type.
            if (ticketsType != TicketType.Ingoing) {
                ticketsType = TicketType.Ingoing
                fuelTankTicketsAdapter.setTicketType(TicketType.Ingoing)
                // reloadTable runs before the restyling, so the list already shows ingoing tickets
                // when the colours change.
                reloadTable()

                binding.ingoingFuelTicketsSwitcher.setTextColor(
                    ContextCompat.getColor(
                        binding.root.context, R.color.colourFsWhite
                    )
                )
                binding.ingoingFuelTicketsSwitcher.background = ContextCompat.getDrawable(
                    binding.root.context, R.drawable.text_background_primary_light
                )

                binding.outgoingFuelTicketsSwitcher.setTextColor(
                    ContextCompat.getColor(
                        binding.root.context, R.color.colourFsBlack
                    )
                )
                binding.outgoingFuelTicketsSwitcher.background = null

                binding.transferFuelTicketsSwitcher.setTextColor(
                    ContextCompat.getColor(
                        binding.root.context, R.color.colourFsBlack
                    )
                )
                binding.transferFuelTicketsSwitcher.background = null

                // When the feature is locked, addTicketUnlocked is false and the button stays
                // disabled and hidden whatever tab is chosen.
                if (addTicketUnlocked) {
                    // Ingoing and transfer tickets may only be added when the user has fuel
                    // inventory enabled; outgoing tickets skip this check.
                    if (GeneralHelper.user.fuelInventoryEnabled()) {
                        binding.addTicket.isEnabled = true
                        binding.addTicket.setTextColor(Color.BLUE)
                    } else {
                        binding.addTicket.isEnabled = false
                        binding.addTicket.setTextColor(Color.GRAY)
                    }
                }
            }
        }
        binding.outgoingFuelTicketsSwitcher.setOnClickListener {
            if (ticketsType != TicketType.Outgoing) {
                ticketsType = TicketType.Outgoing
                fuelTankTicketsAdapter.setTicketType(TicketType.Outgoing)
                reloadTable()

                binding.outgoingFuelTicketsSwitcher.setTextColor(
                    ContextCompat.getColor(
                        binding.root.context, R.color.colourFsWhite
                    )
                )
                binding.outgoingFuelTicketsSwitcher.background = ContextCompat.getDrawable(
                    binding.root.context, R.drawable.text_background_primary_light
                )

                binding.ingoingFuelTicketsSwitcher.setTextColor(
                    ContextCompat.getColor(
                        binding.root.context, R.color.colourFsBlack
                    )
                )
                binding.ingoingFuelTicketsSwitcher.background = null

                binding.transferFuelTicketsSwitcher.setTextColor(
                    ContextCompat.getColor(
                        binding.root.context, R.color.colourFsBlack
                    )
                )
                binding.transferFuelTicketsSwitcher.background = null

                // Unlike the other two tabs, outgoing always re-enables the add button when the
                // feature is unlocked, without checking the user's fuel inventory setting.
                if (addTicketUnlocked) {
                    binding.addTicket.isEnabled = true
                    binding.addTicket.setTextColor(Color.BLUE)
                }
            }
        }
        binding.transferFuelTicketsSwitcher.setOnClickListener {
            if (ticketsType != TicketType.Transfer) {
                ticketsType = TicketType.Transfer
                fuelTankTicketsAdapter.setTicketType(TicketType.Transfer)
                reloadTable()

                binding.transferFuelTicketsSwitcher.setTextColor(
                    ContextCompat.getColor(
                        binding.root.context, R.color.colourFsWhite
                    )
                )
                binding.transferFuelTicketsSwitcher.background = ContextCompat.getDrawable(
                    binding.root.context, R.drawable.text_background_primary_light
                )

                binding.ingoingFuelTicketsSwitcher.setTextColor(
                    ContextCompat.getColor(
                        binding.root.context, R.color.colourFsBlack
                    )
                )
                binding.ingoingFuelTicketsSwitcher.background = null

                binding.outgoingFuelTicketsSwitcher.setTextColor(
                    ContextCompat.getColor(
                        binding.root.context, R.color.colourFsBlack
                    )
                )
                binding.outgoingFuelTicketsSwitcher.background = null

                if (addTicketUnlocked) {
                    if (GeneralHelper.user.fuelInventoryEnabled()) {
                        binding.addTicket.isEnabled = true
                        binding.addTicket.setTextColor(Color.BLUE)
                    } else {
                        binding.addTicket.isEnabled = false
                        binding.addTicket.setTextColor(Color.GRAY)
                    }
                }
            }
        }

        // Check feature unlock status
        if (GeneralHelper.checkIfFeatureUnlocked(Feature.InventoryFuel, requireContext())) {
            addTicketUnlocked = true

            // Add Ticket
            binding.addTicket.visibility = View.VISIBLE
            // Initial button state mirrors the switcher rules: disabled only when the user lacks
            // fuel inventory and the current tab is not Outgoing, for example after returning to a
            // view left on the Ingoing tab.
            if (!GeneralHelper.user.fuelInventoryEnabled() && ticketsType != TicketType.Outgoing) {
                binding.addTicket.isEnabled = false
                binding.addTicket.setTextColor(Color.GRAY)
            } else {
                binding.addTicket.isEnabled = true
                binding.addTicket.setTextColor(Color.BLUE)
            }

            // On click method for add fuel ticket btn
            binding.addTicket.setOnClickListener {
                // Create new fuel ticket
                val fuelTicket = FuelTicket()
                // Ticket dates are seconds since the epoch as a Double, so 1,234,567 ms becomes
                // 1234.567.
                fuelTicket.date = Date().time.toDouble() / 1000
                // A tank with no type falls back to Diesel for the new ticket.
                fuelTicket.fuelType = fuelTank?.type() ?: FuelType.Diesel
                fuelTicket.operatorId = GeneralHelper.user.id
                fuelTicket.operatorName = GeneralHelper.user.name()

                // Open appropriate add fuel ticket dialog fragment
                when (ticketsType) {
                    // Ingoing and outgoing tickets are bound to this tank through fuelTankId,
                    // while a transfer ticket records this tank as its source through
                    // fromFuelTankId and leaves the destination to the dialog.
                    TicketType.Ingoing -> {
                        fuelTicket.type = TicketType.Ingoing
                        fuelTicket.farmId = farmId
                        fuelTicket.fuelTankId = fuelTank!!.id
                        IngoingFuelDetailFragment.newInstance(fuelTicket, false)
                            .show(requireActivity().supportFragmentManager, "dialog")
                    }
                    TicketType.Outgoing -> {
                        fuelTicket.type = TicketType.Outgoing
                        fuelTicket.farmId = farmId
                        fuelTicket.fuelTankId = fuelTank!!.id
                        OutgoingFuelTicketFragment.newInstance(fuelTicket, readOnly = false)
                            .show(requireActivity().supportFragmentManager, "dialog")
                    }
                    TicketType.Transfer -> {
                        fuelTicket.type = TicketType.Transfer
                        fuelTicket.fromFarmId = farmId
                        fuelTicket.fromFuelTankId = fuelTank!!.id
                        TransferFuelTicketFragment.newInstance(fuelTicket, false, true)
                            .show(requireActivity().supportFragmentManager, "dialog")
                    }
                    else -> {}
                }
            }
        } else {
            addTicketUnlocked = false
            binding.addTicket.isEnabled = false
            binding.addTicket.visibility = View.GONE
        }

        // Setup recyclerview
        fuelTicketsRecyclerView = binding.fuelTankTicketsList
        // fuelTicketsRecyclerView is set just above, so the non-null assertions here cannot fail.
        fuelTicketsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        fuelTicketsRecyclerView!!.adapter = fuelTankTicketsAdapter
        // Clears rows left from a previous view; they return only when checkInitialLoadComplete or
        // a tab switch calls reloadTable.
        fuelTankTicketsAdapter.clearTickets()

        // Setup swipe operations
        initSwipe()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view tree; any later binding access throws until
        // onCreateView runs again.
        _binding = null
    }

    /**
     * Attaches all observers each time the fragment starts; each listener is passed with its
     * reference to the base fragment's append methods.
     */
    override fun onStart() {
        super.onStart()

        // Setup fuel tank observer
        val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(fuelTank!!.url)
        val tankChildListener = object : ChildEventListener {
            override fun onCancelled(snapshot: DatabaseError) {}

            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {}

            // Each changed field of the tank arrives as its own child snapshot; it is applied and
            // the header redrawn only after the initial load, so early changes do not race the
            // first render.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {
                if (!initialLoad) {
                    fuelTank!!.updateFromSnapshot(snapshot)
                    setupFuelTankDetails(binding.root)
                }
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {}

            override fun onChildMoved(snapshot: DataSnapshot, previousChildKey: String?) {}
        }
        ref.addChildEventListener(tankChildListener)
        appendChildFirebaseObserver(ref, tankChildListener)
        // Fires once with the current tank value and on later changes; only the first call
        // matters, setting fuelTankLoaded for the load gate.
        val tankListener = ref.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {}

            override fun onDataChange(snapshot: DataSnapshot) {
                fuelTankLoaded = true
                checkInitialLoadComplete()
            }
        })
        appendValueFirebaseObserver(ref, tankListener)

        // Setup fuel tickets observers
        setupFuelTicketObservers()

        // Setup farm observers
        setupFarmObservers()

        // Setup activity observers
        setupActivityObservers()
    }

    /**
     * Registers two query pairs on the same fuelTickets node: one for tickets whose fuelTankId is
     * this tank and one for tickets whose fromFuelTankId is this tank, so a transfer out of the
     * tank is seen as well as one into it.
     */
    private fun setupFuelTicketObservers() {
        // Cut-off one year before now, converted to seconds to match ticket dates; an instant at
        // 31,536,000,000 ms becomes 31,536,000.0.
        val oneYearTimestamp = (Calendar.getInstance().apply {
            add(Calendar.YEAR, -1)
        }.timeInMillis / 1000).toDouble()

        // Outgoing/Ingoing tickets
        val rootAll = db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets")
        // The child listener receives the cut-off and this fragment, so it can work with the
        // fragment's ticket lists and call back into it.
        val ticketChildListener = FuelTicketChildEventListener(oneYearTimestamp, this)
        rootAll.orderByChild("fuelTankId").equalTo(fuelTank!!.id).addChildEventListener(ticketChildListener)
        appendChildFirebaseObserver(rootAll, ticketChildListener)

        // The value listener on the same query only marks the incoming-side tickets as loaded; it
        // does not read the snapshot.
        val ticketsListener = rootAll.orderByChild("fuelTankId").equalTo(fuelTank!!.id)
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    ticketsLoaded = true
                    checkInitialLoadComplete()
                }

                override fun onCancelled(error: DatabaseError) {}

            })
        appendValueFirebaseObserver(rootAll, ticketsListener)

        // from fuelTanks tickets
        val fromTicketChildListener = FuelTicketFromChildEventListener(oneYearTimestamp, this)
        rootAll.orderByChild("fromFuelTankId").equalTo(fuelTank!!.id).addChildEventListener(fromTicketChildListener)
        appendChildFirebaseObserver(rootAll, fromTicketChildListener)

        val transferTicketsListener = rootAll.orderByChild("fromFuelTankId").equalTo(fuelTank!!.id)
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    transferTicketsLoaded = true
                    checkInitialLoadComplete()
                }

                override fun onCancelled(error: DatabaseError) {}

            }) // add these to track for the initial load status
        appendValueFirebaseObserver(rootAll, transferTicketsListener)
    }

    /**
     * Observes every farm of the subscription, ordered by name, and for each new farm also
     * observes its fuel tanks so tank names can be resolved for transfers and the adapter.
     */
    private fun setupFarmObservers() {
        val rootAll = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        val farmChildListener = object : ChildEventListener {
            override fun onCancelled(snapshot: DatabaseError) {}

            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                // The snapshot key becomes the farm id; a snapshot without a key would throw here.
                val farm = Farm(snapshot.key!!, snapshot)

                // Check farm is not already in list of farms
                val i = farms.indexOfFirst { it.id == farm.id }

                // Don't add farm if already in list of farms
                if (i != -1) {
                    // A farm already in the list is skipped, so re-delivered children never add a
                    // second set of tank listeners.
                    return
                }
                farms.add(farm)

                // Observer fuelTanks of farm
                val rootFuelTanks =
                    FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("fuelTanks")
                val fuelTankChildListener = FarmFuelTankChildEventListener(farm)
                // Tank child events are ordered by name and handled by a listener bound to this
                // farm.
                rootFuelTanks.orderByChild("name").addChildEventListener(fuelTankChildListener)
                appendChildFirebaseObserver(rootFuelTanks, fuelTankChildListener)

                // This value listener also receives the fragment, which lets it take part in the
                // load gate through the farm's fuelTanksInitialLoad state.
                val tanksListener = rootFuelTanks.addValueEventListener(
                    FarmFuelTankValueEventListener(farm, this@FuelTankInventoryDetailFragment)
                )
                appendValueFirebaseObserver(rootFuelTanks, tanksListener)
            }

            // Changes, removals and moves of farms are ignored, so the farms list only grows while
            // the fragment is started.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {}

            override fun onChildMoved(snapshot: DataSnapshot, previousChildKey: String?) {}
        }
        rootAll.orderByChild("name").addChildEventListener(farmChildListener)
        appendChildFirebaseObserver(rootAll, farmChildListener)

        // Marks the farms node as loaded for the gate; the farm list itself is built by the child
        // listener above.
        val farmsLoadedListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                farmsLoaded = true
                checkInitialLoadComplete()
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        rootAll.addValueEventListener(farmsLoadedListener)
        appendValueFirebaseObserver(rootAll, farmsLoadedListener)
    }

    /**
     * The six activity flags and the charged-out ids are reset here so the load gate waits for
     * fresh results each time observers are set up in onStart. initialLoad is set back to true
     * until they arrive.
     */
    private fun setupActivityObservers() {
        initialLoad = true
        chargedOutIds.clear()
        chargedOutIdsBySource.clear()
        sprayLogsLoaded = false
        plantingsLoaded = false
        spreadingLoaded = false
        harvestsLoaded = false
        maintenancesLoaded = false
        irrigationLoaded = false

        // Each activity source is queried for records whose chargedOut is true, and its key set
        // becomes that source's charged-out ids.
        val rootSprayLogs = db.child("subscribers/${GeneralHelper.subscription.id}/sprayLogs")
        val sprayLogsListener = rootSprayLogs.orderByChild("chargedOut").equalTo(true)
            .addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {}

                override fun onDataChange(snapshot: DataSnapshot) {
                    sprayLogsLoaded = true
                    // The source name is the map key, so each collection overwrites only its own
                    // entry on every update.
                    setChargedOutIds("sprayLogs", snapshot)
                    checkInitialLoadComplete()
                }
            })
        appendValueFirebaseObserver(rootSprayLogs, sprayLogsListener)

        val rootPlantings = db.child("subscribers/${GeneralHelper.subscription.id}/planting")
        val plantingsListener = rootPlantings.orderByChild("chargedOut").equalTo(true)
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    plantingsLoaded = true
                    setChargedOutIds("planting", snapshot)
                    checkInitialLoadComplete()
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        appendValueFirebaseObserver(rootPlantings, plantingsListener)

        val rootFertilisings = db.child("subscribers/${GeneralHelper.subscription.id}/fertilising")
        val spreadingListener = rootFertilisings.orderByChild("chargedOut").equalTo(true)
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    spreadingLoaded = true
                    setChargedOutIds("fertilising", snapshot)
                    checkInitialLoadComplete()
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        appendValueFirebaseObserver(rootFertilisings, spreadingListener)

        val rootHarvests = db.child("subscribers/${GeneralHelper.subscription.id}/harvest")
        val harvestsListener = rootHarvests.orderByChild("chargedOut").equalTo(true)
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    harvestsLoaded = true
                    setChargedOutIds("harvest", snapshot)
                    checkInitialLoadComplete()
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        appendValueFirebaseObserver(rootHarvests, harvestsListener)

        val rootMaintenance = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaintenance")
        val maintenancesListener = rootMaintenance.orderByChild("chargedOut").equalTo(true)
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    maintenancesLoaded = true
                    setChargedOutIds("paddockMaintenance", snapshot)
                    checkInitialLoadComplete()
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        appendValueFirebaseObserver(rootMaintenance, maintenancesListener)

        val rootIrrigation = db.child("subscribers/${GeneralHelper.subscription.id}/irrigation")
        val irrigationListener = rootIrrigation.orderByChild("chargedOut").equalTo(true)
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    irrigationLoaded = true
                    setChargedOutIds("irrigation", snapshot)
                    checkInitialLoadComplete()
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        appendValueFirebaseObserver(rootIrrigation, irrigationListener)
    }

    /**
     * Replaces one source's ids and rebuilds the union; for example sprayLogs [a, b] and harvest
     * [c] give three ids, and a later sprayLogs update of [b] leaves b and c. An id present in two
     * sources appears twice, and order follows HashMap iteration.
     */
    private fun setChargedOutIds(source: String, snapshot: DataSnapshot) {
        // Every child of a query snapshot has a key, so the assertion holds for these snapshots.
        chargedOutIdsBySource[source] = snapshot.children.map { it.key!! }
        chargedOutIds.clear()
        chargedOutIdsBySource.values.forEach { chargedOutIds.addAll(it) }
    }

    /**
     * Called from every value listener and from outside, so it runs many times; it returns early
     * until the tank, both ticket queries, farms and all six activity sources have delivered at
     * least once.
     */
    internal fun checkInitialLoadComplete() {
        if (!fuelTankLoaded || !ticketsLoaded || !transferTicketsLoaded || !farmsLoaded || !sprayLogsLoaded || !plantingsLoaded || !spreadingLoaded || !harvestsLoaded || !maintenancesLoaded || !irrigationLoaded) {
            return
        }
        // Even with every flag set, the gate also waits for each known farm's tanks; with no farms
        // the loop passes at once.
        for (farm in farms) {
            if (farm.fuelTanksInitialLoad) {
                return
            }
        }
        // Once the gate passes, every later call repeats these steps, so each update from any
        // value listener refreshes the farms in the adapter and rebuilds the list.
        fuelTankTicketsAdapter.setFarms(farms)
        initialLoad = false
        reloadTable()
    }

    /**
     * Rebuilds the adapter contents from the list matching ticketsType, sorts them and redraws;
     * any other type leaves the adapter empty.
     */
    fun reloadTable() {
        fuelTankTicketsAdapter.clearTickets()
        when (ticketsType) {
            TicketType.Ingoing -> {
                for (ticket in ingoingTickets) {
                    fuelTankTicketsAdapter.addTicket(ticket)
                }
            }
            TicketType.Outgoing -> {
                for (ticket in outgoingTickets) {
                    fuelTankTicketsAdapter.addTicket(ticket)
                }
            }
            TicketType.Transfer -> {
                for (ticket in transferTickets) {
                    fuelTankTicketsAdapter.addTicket(ticket)
                }
            }
            else -> {
            }
        }
        fuelTankTicketsAdapter.sortTickets()
        // A full refresh is needed because the adapter contents were cleared and rebuilt rather
        // than changed item by item.
        fuelTankTicketsAdapter.notifyDataSetChanged()
        // Also refreshes the tank header, so amounts shown stay in step with the tickets listed;
        // this uses binding and so needs a live view.
        setupFuelTankDetails(binding.root)
    }

    /**
     * Fills the header from fuelTank, mixing binding fields and lookups in the given view; any
     * error, including a missing view, is caught and printed so the screen keeps running.
     */
    private fun setupFuelTankDetails(view: View) {
        try {
            if (fuelTank != null) {
                binding.fuelTankNameTextView.apply {
                    // With a farm name the title reads "Farm - Tank", otherwise just the tank
                    // name.
                    text = ((if (farmName.isNotEmpty()) "$farmName - " else "") + fuelTank!!.name)
                    setTextColor(Color.DKGRAY)
                    // The name view is disabled and greyed, so it only displays the tank name.
                    isEnabled = false
                }
                binding.fuelTypeTextView.text = fuelTank!!.type().string()
                view.findViewById<TextView>(R.id.fuel_tank_capacity_text_view).text =
                    ("${fuelTank!!.capacity} ") + fuelTank!!.units().string()
                // Percentage text uses calcUsedCapacityNoChecks with one decimal, while the
                // progress bar uses calcUsedCapacity truncated to an Int, so 67.8 shows as "67.8%
                // full" and a bar at 67.
                val fuelFullPercent = fuelTank!!.calcUsedCapacityNoChecks()
                view.findViewById<TextView>(R.id.textViewFuelAmount).apply {
                    // Current amount is requested in the tank's own units and followed by those
                    // units' name.
                    text =
                        ("${GeneralHelper.doubleToString(fuelTank!!.getCurrentUsed(fuelTank!!.units()))} ") + fuelTank!!.units()
                            .string()
                    // Amount and percentage share the colour resource the tank chooses from its
                    // state.
                    setTextColor(
                        ResourcesCompat.getColor(
                            resources, fuelTank!!.colour(), null
                        )
                    )
                }
                view.findViewById<TextView>(R.id.textViewFuelCapacityPercentage).apply {
                    text = "${GeneralHelper.doubleToString(fuelFullPercent, 1)}% full"
                    setTextColor(
                        ResourcesCompat.getColor(
                            resources, fuelTank!!.colour(), null
                        )
                    )
                }
                view.findViewById<ProgressBar>(R.id.fuel_tank_capacity_progress_bar).progress =
                    fuelTank!!.calcUsedCapacity().toInt()
            }
        } catch (t: Throwable) {
            print(t)
        }
    }

    /**
     * Left swipe offers delete and right swipe offers copy; both are shown and acted on only when
     * the user has fuel inventory enabled.
     */
    private fun initSwipe() {
        // Drag flags are 0, so rows can be swiped but not reordered, which onMove also refuses.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Without fuel inventory the swipe does nothing, and the row is not redrawn.
                if (!GeneralHelper.user.fuelInventoryEnabled()) {
                    return
                }
                // The adapter position maps the swiped row back to its ticket; a null ticket skips
                // both actions.
                val position = viewHolder.absoluteAdapterPosition
                val ticket = fuelTankTicketsAdapter.getTicket(position)
                // Redrawing the list brings the swiped row back into place whatever the user
                // chooses in the dialog.
                fuelTankTicketsAdapter.notifyDataSetChanged()
                if (ticket != null) {
                    when (direction) {
                        ItemTouchHelper.LEFT -> {
                            val alertDialogBuilder = AlertDialog.Builder(
                                context, R.style.SwipeDialogTheme
                            )
                            // canDelete decides whether the dialog gets a Delete button at all; it
                            // starts true and only outgoing and unknown types can turn it off.
                            var canDelete = true
                            when (ticket.type) {
                                TicketType.Ingoing -> {
                                    alertDialogBuilder.setTitle("Delete Ingoing Ticket")
                                    alertDialogBuilder.setMessage("Are you sure you wish to delete this ingoing ticket?\n\nThis action cannot be undone")
                                }
                                TicketType.Outgoing -> {
                                    alertDialogBuilder.setTitle("Delete Outgoing Ticket")

                                    // Check activity has been linked to this ticket
                                    if (ticket.linkType != TicketLinkType.NoLink) {
                                        if (!initialLoad) {
                                            if (chargedOutIds.contains(ticket.linkId)) {
                                                canDelete = false
                                                alertDialogBuilder.setMessage("Cannot delete a ticket linked to a ${ticket.linkType.string()} which has been charged out\n\nPlease contact FarmSimple if you think this is an error")
                                            }
                                        } else {
                                            canDelete = false
                                            alertDialogBuilder.setMessage("Activity Records could not be loaded\n\nPlease try again in better coverage")
                                        }
                                    }

                                    // When deletion is still allowed, this confirmation replaces
                                    // any earlier message.
                                    if (canDelete) {
                                        alertDialogBuilder.setMessage("Are you sure you wish to delete this outgoing ticket?\n\nThis action cannot be undone")
                                    }
                                }
                                TicketType.Transfer -> {
                                    alertDialogBuilder.setTitle("Delete Transfer Ticket")
                                    alertDialogBuilder.setMessage("Are you sure you wish to delete this transfer ticket?\n\nThis action cannot be undone")
                                }
                                else -> {
                                    alertDialogBuilder.setTitle("Error")
                                    alertDialogBuilder.setMessage("Something has gone wrong")
                                    canDelete = false
                                }
                            }
                            // Without a delete option the dialog only offers cancel
                            if (canDelete) {
                                alertDialogBuilder.setPositiveButton("Delete")
                                { dialog, _ ->
                                    // Remove fuel ticket from subscriber's fuel tickets
                                    db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets/${ticket.id}")
                                        .removeValue()

                                    dialog.dismiss()
                                }
                            }
                            alertDialogBuilder.setNegativeButton("Cancel")
                            { dialog, _ ->
                                dialog.dismiss()
                            }
                            val alertDialog = alertDialogBuilder.create()
                            alertDialog.show()
                        }
                        // Transfer and other types return before any dialog is built.
                        ItemTouchHelper.RIGHT -> { // Only ingoing and outgoing tickets can be copied
                            if (ticket.type != TicketType.Ingoing && ticket.type != TicketType.Outgoing) {
                                return
                            }
                            val alertDialogBuilder =
                                AlertDialog.Builder(context, R.style.SwipeCopyDialogTheme)
                            alertDialogBuilder.setTitle("Copy Ticket")
                            alertDialogBuilder.setMessage("Are you sure you wish to copy this ticket?")
                            alertDialogBuilder.setPositiveButton("Copy")
                            { dialog, _ ->
                                // Copy fuel ticket
                                val copiedTicket = ticket.copy()
                                copiedTicket.date = Date().time.toDouble() / 1000
                                copiedTicket.docketNo = ""
                                copiedTicket.hours = 0.0
                                copiedTicket.milage = 0.0

                                // Create unique ID
                                val rootNew =
                                    db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets")
                                // push creates a new unique child key, and its full reference
                                // string becomes the copy's url before commit is called on it.
                                val newItem = rootNew.push()
                                copiedTicket.url = newItem.toString()

                                // Create in firebase
                                copiedTicket.commit()

                                dialog.dismiss()
                            }
                            alertDialogBuilder.setNegativeButton("Cancel")
                            { dialog, _ ->
                                dialog.dismiss()
                            }
                            val alertDialog = alertDialogBuilder.create()
                            alertDialog.show()
                        }
                        else -> return
                    }
                }
            }

            // Paints a coloured strip and icon behind the row as it is swiped; returning without
            // calling super leaves the row undrawn in its moved position.
            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    if (!GeneralHelper.user.fuelInventoryEnabled()) {
                        return
                    }
                    val itemView = viewHolder.itemView
                    // Icon size and insets derive from the row height: a 90 px row gives padding
                    // 30, so the icon is a 30 by 30 box inset 30 px from the top, bottom and edge.
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val padding = height / 3f
                    val paint = Paint()

                    // Negative dX means a left swipe; with dX of -200 the red strip runs from 200
                    // px left of the right edge to the edge.
                    if (dX < 0) { // Swipe left for delete
                        paint.color = ResourcesCompat.getColor(
                            resources, R.color.swipe_delete, null
                        ) // Swipe actions color

                        // Draw background
                        c.drawRect(
                            RectF(
                                itemView.right + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            ), paint
                        )

                        // Draw icon
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        c.drawBitmap(
                            icon, null, RectF(
                                itemView.right.toFloat() - (padding * 2),
                                itemView.top.toFloat() + padding,
                                itemView.right.toFloat() - padding,
                                itemView.bottom.toFloat() - padding
                            ), paint
                        )
                        super.onChildDraw(
                            c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive
                        )
                    } else { // Swipe right for copy
                        // No copy background is drawn on the transfer tab, matching onSwiped,
                        // which ignores right swipes on transfer tickets.
                        if (ticketsType == TicketType.Transfer) {
                            return
                        }
                        // When the subscription status has been checked and the fuel feature is
                        // locked, the copy background is not drawn.
                        if (GeneralHelper.subscriptionCheckedStatus() && !GeneralHelper.checkIfFeatureUnlocked(
                                Feature.InventoryFuel, context!!
                            )
                        ) {
                            return
                        }
                        // For a right swipe dX is positive, so the strip runs from the left edge
                        // to left plus dX.
                        paint.color = ResourcesCompat.getColor(
                            resources, R.color.swipe_copy, null
                        ) // Swipe actions color

                        // Draw background
                        c.drawRect(
                            RectF(
                                itemView.left.toFloat(),
                                itemView.top.toFloat(),
                                itemView.left + dX,
                                itemView.bottom.toFloat()
                            ), paint
                        )

                        // Draw icon
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_copy)
                        c.drawBitmap(
                            icon, null, RectF(
                                itemView.left.toFloat() + padding,
                                itemView.top.toFloat() + padding,
                                itemView.left.toFloat() + (padding * 2),
                                itemView.bottom.toFloat() - padding
                            ), paint
                        )
                        super.onChildDraw(
                            c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive
                        )
                    }
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        // Must run after fuelTicketsRecyclerView is assigned in onCreateView.
        itemTouchHelper.attachToRecyclerView(fuelTicketsRecyclerView)
    }

    /**
     * Returns true only for outgoing tickets with a link: true when the linked id is charged out,
     * and always true while the initial load is still running; every other ticket gives false.
     */
    private fun linkedTicketActivityChargedOut(ticket: FuelTicket): Boolean {
        return if (ticket.type == TicketType.Outgoing && ticket.linkType != TicketLinkType.NoLink) {
            if (!initialLoad) {
                chargedOutIds.contains(ticket.linkId)
            } else {
                true
            }
        } else {
            false
        }
    }

    /**
     * Public entry point that asks for a date range and builds the PDF once one is chosen; it is
     * not called within this class.
     */
    fun exportButtonClicked() {
        // Prompt user for desired date range to export
        val dateRange = DateRangeFragment(object : DateRangeFragment.OnDateRangeChangeListener {
            override fun onDateRangeChange(startDate: Double, endDate: Double) {
                createPdf(startDate, endDate)
            }
        })
        dateRange.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Builds a PDF with a header table and four sections, then opens it in an external viewer;
     * nothing happens if fuelTank is null. startDate and endDate are epoch milliseconds, as their
     * use in Date shows.
     */
    private fun createPdf(startDate: Double, endDate: Double) {
        // Create pdf based on fuel tank details
        if (fuelTank != null) {
            val pdf = PdfHelper()
            val todaysDate = Date()
            pdf.subscriberName = GeneralHelper.general.name
            pdf.pageHeader = "Fuel Tank Report - ${fuelTank!!.name}"
            pdf.startNewPage()

            // Write export details
            pdf.addLineSpacing(5)
            pdf.setFontSize(10)
            val exportDetailsArray = ArrayList<ArrayList<String>>()
            // Header rows are label and value pairs in a two-column table; the list is cleared and
            // reused for every ticket table after it.
            exportDetailsArray.add(arrayListOf("Subscriber", GeneralHelper.general.name))
            exportDetailsArray.add(arrayListOf("User", GeneralHelper.user.name()))
            exportDetailsArray.add(
                arrayListOf(
                    "Date",
                    (DateFormat.getDateInstance(DateFormat.LONG)
                        .format(todaysDate) + " at " + DateFormat.getTimeInstance(DateFormat.SHORT)
                        .format(todaysDate))
                )
            )
            exportDetailsArray.add(
                arrayListOf(
                    "Report Period",
                    (DateFormat.getDateInstance(DateFormat.MEDIUM)
                        .format(Date(startDate.toLong())) + " - " + DateFormat.getDateInstance(
                        DateFormat.MEDIUM
                    )
                        .format(Date(endDate.toLong())))
                )
            )
            // Every table in this report is drawn with these same layout arguments, with the
            // header table titled "Exported by" and the ticket tables untitled.
            pdf.drawTable(
                "Exported by",
                exportDetailsArray.size,
                2,
                20F,
                arrayListOf(100F, 430F),
                1F,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK),
                false,
                exportDetailsArray
            )
            pdf.addLineSpacing(16)
            exportDetailsArray.clear()

            // Ingoing tickets section
            pdf.setFontSize(14)
            pdf.addStandardText(5, "Ingoing Tickets", 1)
            // Tickets come from the tank object, not the fragment lists; dates in seconds are
            // scaled to milliseconds and kept when inside the inclusive range, so a date of
            // 86,400.0 becomes 86,400,000 and then sorts oldest first.
            val ingoingTickets =
                fuelTank!!.getIngoingTickets().filter { it.date * 1000 in startDate..endDate }
                    .sortedBy { it.date }
            if (ingoingTickets.isNotEmpty()) {
                var ticketCount = 0
                for (ticket in ingoingTickets) {
                    exportDetailsArray.add(arrayListOf("Date", ticket.dateTimeString()))
                    exportDetailsArray.add(arrayListOf("Supplier", ticket.supplier))
                    exportDetailsArray.add(arrayListOf("Docket No.", ticket.docketNo))
                    exportDetailsArray.add(arrayListOf("Operator", ticket.operatorName))
                    exportDetailsArray.add(
                        arrayListOf(
                            "Amount",
                            GeneralHelper.doubleToString(ticket.amount) + " " + ticket.units.string()
                        )
                    )
                    exportDetailsArray.add(arrayListOf("Notes", ticket.notes))
                    pdf.drawTable(
                        "",
                        exportDetailsArray.size,
                        2,
                        20F,
                        arrayListOf(100F, 430F),
                        1F,
                        arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK),
                        false,
                        exportDetailsArray
                    )
                    pdf.addLineSpacing(16)
                    exportDetailsArray.clear()
                    ticketCount++
                }
                if (ticketCount == 0) {
                    pdf.setFontSize(10)
                    pdf.addStandardText(5, "No Tickets in Date Range")
                }
            } else {
                pdf.setFontSize(10)
                pdf.addStandardText(5, "No Tickets in Date Range")
            }

            pdf.addLineSpacing(16)
            pdf.setFontSize(14)
            pdf.addStandardText(5, "Outgoing Tickets", 1)
            val outgoingTickets =
                fuelTank!!.getOutgoingTickets().filter { it.date * 1000 in startDate..endDate }
                    .sortedBy { it.date }
            if (outgoingTickets.isNotEmpty()) {
                var ticketCount = 0
                for (ticket in outgoingTickets) {
                    exportDetailsArray.add(arrayListOf("Date", ticket.dateTimeString()))
                    // Equipment is looked up by id in GeneralHelper.equipment; an empty id prints
                    // "None selected" and an id with no match prints "Not found".
                    if (ticket.equipmentId.isNotEmpty()) {
                        val equipment =
                            GeneralHelper.equipment.firstOrNull { it.id == ticket.equipmentId }
                        if (equipment != null) {
                            exportDetailsArray.add(arrayListOf("Equipment", equipment.description()))
                        } else {
                            exportDetailsArray.add(arrayListOf("Equipment", "Not found"))
                        }
                    } else {
                        exportDetailsArray.add(arrayListOf("Equipment", "None selected"))
                    }
                    exportDetailsArray.add(arrayListOf("Hours", GeneralHelper.doubleToString(ticket.hours)))
                    exportDetailsArray.add(
                        arrayListOf(
                            "Mileage",
                            GeneralHelper.doubleToString(ticket.milage) + " " + ticket.milageUnits.string()
                        )
                    )
                    exportDetailsArray.add(arrayListOf("Operator", ticket.operatorName))
                    exportDetailsArray.add(
                        arrayListOf(
                            "Amount",
                            GeneralHelper.doubleToString(ticket.amount) + " " + ticket.units.string()
                        )
                    )
                    exportDetailsArray.add(arrayListOf("Notes", ticket.notes))
                    pdf.drawTable(
                        "",
                        exportDetailsArray.size,
                        2,
                        20F,
                        arrayListOf(100F, 430F),
                        1F,
                        arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK),
                        false,
                        exportDetailsArray
                    )
                    pdf.addLineSpacing(16)
                    exportDetailsArray.clear()
                    ticketCount++
                }
                if (ticketCount == 0) {
                    pdf.setFontSize(10)
                    pdf.addStandardText(5, "No Tickets in Date Range")
                }
            } else {
                pdf.setFontSize(10)
                pdf.addStandardText(5, "No Tickets in Date Range")
            }

            pdf.addLineSpacing(16)
            pdf.setFontSize(14)
            pdf.addStandardText(5, "Transfer Tickets", 1)
            val transferTickets =
                fuelTank!!.getTransferTickets().filter { it.date * 1000 in startDate..endDate }
                    .sortedBy { it.date }
            if (transferTickets.isNotEmpty()) {
                var ticketCount = 0
                for (ticket in transferTickets) {
                    // Date
                    exportDetailsArray.add(arrayListOf("Date", ticket.dateTimeString()))

                    // Operator
                    exportDetailsArray.add(arrayListOf("Operator", ticket.operatorName))

                    // Get from fuel tank name and farm as required
                    if (ticket.fromFuelTankId != fuelTank!!.id) {
                        var fromFuelTankName = ""
                        val farm = farms.firstOrNull { it.id == ticket.fromFarmId }
                        if (farm != null) {
                            fromFuelTankName += farm.name + " : "
                            val fromFuelTank =
                                farm.fuelTanks.firstOrNull { it.id == ticket.fromFuelTankId }
                            fromFuelTankName += fromFuelTank?.name ?: "Unknown"
                        } else {
                            val fromFuelTank = GeneralHelper.getFuelTankFromFarms(
                                ticket.fromFuelTankId, farms
                            )
                            fromFuelTankName = fromFuelTank?.name ?: "Unknown"
                        }
                        exportDetailsArray.add(arrayListOf("From Fuel Tank", fromFuelTankName))
                    } else {
                        exportDetailsArray.add(arrayListOf("From Fuel Tank", fuelTank!!.name + " (this)"))
                    }

                    // Get to fuel tank name and farm as required
                    if (ticket.fuelTankId != fuelTank!!.id) {
                        var toFuelTankName = ""
                        val farm = farms.firstOrNull { it.id == ticket.farmId }
                        if (farm != null) {
                            toFuelTankName += farm.name + " : "
                            val toFuelTank =
                                farm.fuelTanks.firstOrNull { it.id == ticket.fuelTankId }
                            toFuelTankName += toFuelTank?.name ?: "Unknown"
                        } else {
                            val toFuelTank =
                                GeneralHelper.getFuelTankFromFarms(ticket.fuelTankId, farms)
                            toFuelTankName = toFuelTank?.name ?: "Unknown"
                        }
                        exportDetailsArray.add(arrayListOf("To Fuel Tank", toFuelTankName))
                    } else {
                        exportDetailsArray.add(arrayListOf("To Fuel Tank", fuelTank!!.name + " (this)"))
                    }

                    // Amount
                    exportDetailsArray.add(
                        arrayListOf(
                            "Amount",
                            GeneralHelper.doubleToString(ticket.amount) + " " + ticket.units.string()
                        )
                    )

                    // Draw table
                    pdf.drawTable(
                        "",
                        exportDetailsArray.size,
                        2,
                        20F,
                        arrayListOf(100F, 430F),
                        1F,
                        arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK),
                        false,
                        exportDetailsArray
                    )
                    pdf.addLineSpacing(16)
                    exportDetailsArray.clear()
                    ticketCount++
                }
                if (ticketCount == 0) {
                    pdf.setFontSize(10)
                    pdf.addStandardText(5, "No Tickets in Date Range")
                }
            } else {
                pdf.setFontSize(10)
                pdf.addStandardText(5, "No Tickets in Date Range")
            }

            pdf.addLineSpacing(16)
            pdf.setFontSize(14)
            pdf.addStandardText(5, "Stocktake Tickets", 1)
            val stocktakeTickets =
                fuelTank!!.getStocktakeTickets().filter { it.date * 1000 in startDate..endDate }
                    .sortedBy { it.date }
            if (stocktakeTickets.isNotEmpty()) {
                var ticketCount = 0
                for (ticket in stocktakeTickets) {
                    exportDetailsArray.add(arrayListOf("Date", ticket.dateTimeString()))
                    exportDetailsArray.add(arrayListOf("Operator", ticket.operatorName))
                    exportDetailsArray.add(
                        arrayListOf(
                            "Amount",
                            GeneralHelper.doubleToString(ticket.amount) + " " + ticket.units.string()
                        )
                    )
                    // A reported total of -1.0 is printed as "Unknown" rather than as a number.
                    if (ticket.reportedTotal == -1.0) {
                        exportDetailsArray.add(arrayListOf("Reported Total", "Unknown"))
                    } else {
                        exportDetailsArray.add(
                            arrayListOf(
                                "Reported Total",
                                GeneralHelper.doubleToString(ticket.reportedTotal) + " " + ticket.units.string()
                            )
                        )
                    }
                    pdf.drawTable(
                        "",
                        exportDetailsArray.size,
                        2,
                        20F,
                        arrayListOf(100F, 430F),
                        1F,
                        arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK),
                        false,
                        exportDetailsArray
                    )
                    pdf.addLineSpacing(16)
                    exportDetailsArray.clear()
                    ticketCount++
                }
                if (ticketCount == 0) {
                    pdf.setFontSize(10)
                    pdf.addStandardText(5, "No Tickets in Date Range")
                }
            } else {
                pdf.setFontSize(10)
                pdf.addStandardText(5, "No Tickets in Date Range")
            }

            // The file has a fixed name in the cache directory, so each export overwrites the
            // previous report.
            val file = File(requireActivity().cacheDir, "Fuel_Tank_Report.pdf")
            pdf.finishPage()
            pdf.writeToFile(file)

            // Create intent
            val uri: Uri = FileProvider.getUriForFile(
                requireContext(),
                requireActivity().applicationContext.packageName + ".fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/pdf")
            // The read grant lets the receiving viewer open the content URI, and NO_HISTORY keeps
            // the viewer out of the back stack once left.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

            // If no installed app handles application/pdf, startActivity throws
            // ActivityNotFoundException.
            startActivity(intent)
        }
    }

    /**
     * Implemented by the anonymous listener handed to the adapter, which calls it with the ticket
     * of the tapped row.
     */
    interface OnFuelTankTicketListInteractionListener {
        fun onListInteractionListener(ticket: FuelTicket)
    }

    /**
     * Argument keys read in onCreate; a caller must supply ARG_FUEL_TANK, while the other three
     * fall back to empty strings or false.
     */
    companion object {
        const val ARG_FUEL_TANK = "fuel_tank"
        const val ARG_FARM_ID = "farm_id"
        const val ARG_FARM_NAME = "farm_name"
        const val ARG_READ_ONLY = "read_only"
    }
}
