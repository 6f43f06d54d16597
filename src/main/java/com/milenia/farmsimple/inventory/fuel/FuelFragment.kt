/*
 * Shows the fuel inventory as a tabbed list: fuel tanks grouped by farm name, ingoing, outgoing
 * and transfer tickets grouped by calendar day, and per-fuel-type totals. Firebase listeners
 * attached in onStart fill the farms, their tanks, the tickets and the ids of charged-out activity
 * records. Data changes end in reloadTable, which rebuilds the shared sectioned adapter through
 * createSections and sortRecords. Nothing is drawn until checkInitialLoadComplete sees every
 * source answer and clears initialLoad. Search swaps the tabs for a filter list and feeds rows
 * through filteredItems, while swipes on ticket rows copy or delete tickets after a confirming
 * dialog.
 */
package com.milenia.farmsimple.inventory.fuel

import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentFuelListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.general.SearchFilterRecyclerViewAdapter
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FuelTank
import com.milenia.farmsimple.models.assets.FuelTankStatus
import com.milenia.farmsimple.models.assets.FuelTotal
import com.milenia.farmsimple.models.assets.FuelType
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.TicketLinkType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * The hosting activity must implement OnListFragmentInteractionListener, which onAttach enforces.
 * It must also be a MainActivity, because every FAB call casts requireActivity() to that class.
 */
class FuelFragment : BaseFragment() {

    companion object {
        /**
         * Takes no arguments. All of the shown data is read from the database after the fragment
         * starts.
         */
        fun newInstance() = FuelFragment()
    }

    private var _binding: FragmentFuelListBinding? = null
    /**
     * Reading this after onDestroyView has nulled the backing field throws, so binding access from
     * late database callbacks only works where a caller catches it.
     */
    private val binding get() = _binding!!

    /**
     * Set in onAttach and cleared in onDetach. Every call goes through ?., so requests to open a
     * tank or ticket are dropped while the fragment is detached.
     */
    private var mListener: OnListFragmentInteractionListener? = null

    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * One adapter serves every list tab. createSections clears its sectionsMap and refills it for
     * the selected tab only, so it holds either farm sections or day sections, never both; the
     * casts in the add methods depend on this.
     */
    private var adapter = FsSectionedRecyclerViewAdapter()
    private lateinit var recyclerView: RecyclerView
    private var fuelTankSections = ArrayList<FuelTankInventorySection>()
    private var ticketSections = ArrayList<FuelTicketSection>()

    /**
     * Kept across view recreation, so onCreateView can reselect the same tab and reloadTable knows
     * which list to reopen an item from.
     */
    private var selectedFuelTab = FuelInventorySortType.FuelTank
    private var farms = ArrayList<Farm>()
    private var ingoingTickets = ArrayList<FuelTicket>()
    private var outgoingTickets = ArrayList<FuelTicket>()
    private var transferTickets = ArrayList<FuelTicket>()
    /**
     * Ids of activity records whose chargedOut field is true, collected from six collections. An
     * outgoing ticket whose linkId is in this list is shown read-only and cannot be deleted.
     */
    private var chargedOutIds = ArrayList<String>()
    /**
     * One total per fuel type, created in onCreateView. checkInitialLoadComplete fills them with
     * tanks, and the Totals tab shows them.
     */
    private var fuelTotals = ArrayList<FuelTotal>()
    /**
     * Stays true until every data source has answered. While it is true, reloadTable and
     * sortRecords do nothing, and any linked outgoing ticket counts as charged out.
     */
    private var initialLoad = true
    /**
     * These two flags stay true until the first value event of the farms and tickets locations
     * arrives. checkInitialLoadComplete waits for both.
     */
    private var farmsInitialLoad = true
    private var ticketsInitialLoad = true
    /**
     * Each flag is set by one charged-out activity listener. setupActivityObservers clears all six
     * on every start.
     */
    private var irrigationLoaded = false
    private var maintenancesLoaded = false
    private var harvestsLoaded = false
    private var spreadingLoaded = false
    private var plantingsLoaded = false
    private var sprayLogsLoaded = false

    /**
     * Read from shared preferences, defaulting to true. When false, tanks whose status is Archived
     * are left out of the tank sections.
     */
    private var showArchivedFuelTanks = true
    /**
     * True from opening the search view until it closes. While true, createSections builds rows
     * from filteredItems instead of the full lists.
     */
    private var searching = false
    /**
     * True once a filter has been locked in, including NoFilter on the first keystroke. It decides
     * whether a tap on the filter list sets a filter or clears it.
     */
    private var filtering = false
    private var filterQuery = ""
    private var fuelFilter = FuelFilter()
    /**
     * On the tank tab this holds Farm copies that carry only their matching tanks. On a ticket tab
     * it holds the matching FuelTicket objects. createSections casts the list to one of these two
     * types according to the tab.
     */
    private var filteredItems = ArrayList<Any>()

    private lateinit var totalsRecyclerView: RecyclerView
    private var totalsAdapter = FuelTotalsRecyclerViewAdapter(object : FuelTotalsRecyclerViewAdapter.OnTotalsInteractionListener {
        // Opens the detail screen for the tapped fuel type's total. If no total exists for that
        // type, the tap does nothing.
        override fun onTotalsInteractionListener(fuelType: FuelType) {
            val fuelTotal = fuelTotals.firstOrNull { it.fuelType == fuelType }
            if (fuelTotal != null) {
                val intent = Intent(context, FuelTotalDetailActivity::class.java)
                intent.putExtra("fuel_total", fuelTotal)
                startActivity(intent)
            }
        }
    })

    private lateinit var searchFilterRecyclerView: RecyclerView
    private var searchFilterAdapter = SearchFilterRecyclerViewAdapter(object : SearchFilterRecyclerViewAdapter.OnListInteractionListener {
        // The index is the id that resetFuelFilter gave each row. NoFilter and the other filter
        // types use their own ordinal, and each fuel type uses FuelType's ordinal plus its
        // position in FuelType.values().
        override fun onListInteraction(index: Int) {
            // A tap while a filter is locked in clears it. The tap resets the filter, offers every
            // choice again and hides the results until the next pick or keystroke.
            if (filtering) {
                fuelFilter.type = FuelFilterType.NoFilter
                fuelFilter.fuelType = null
                resetFuelFilter()
                recyclerView.visibility = View.GONE
                filtering = false
            } else {
                // Ids from FuelType's ordinal upward are fuel-type rows. For example, if
                // FuelType's ordinal were 1, index 3 gives typeIndex 2, and the loop counts down
                // to the third FuelType value.
                if (index >= FuelFilterType.FuelType.ordinal) {
                    fuelFilter.type = FuelFilterType.FuelType
                    var typeIndex = index - FuelFilterType.FuelType.ordinal
                    for (type in FuelType.values()) {
                        if (typeIndex == 0) {
                            fuelFilter.fuelType = type
                            break
                        } else { typeIndex -= 1 }
                    }
                } else {
                    // Ids below the fuel-type range map straight to a filter type. NoFilter is
                    // used when the companion valueOf finds no match and returns null.
                    fuelFilter.type = FuelFilterType.Companion.valueOf(index) ?: FuelFilterType.NoFilter
                    fuelFilter.fuelType = null
                }
                // Once a choice is made, the list shrinks to that one row and the results are
                // refiltered with the last query typed.
                setFuelFilter(fuelFilter)
                recyclerView.visibility = View.VISIBLE
                filterFuel(filterQuery)
                filtering = true
            }
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates only when no binding exists. onDestroyView clears the binding, so each
        // recreated view gets a fresh one.
        if (_binding == null) {
            _binding = FragmentFuelListBinding.inflate(inflater, container, false)
        }

        showArchivedFuelTanks = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
            .getBoolean("showArchivedFuelTanksInventory", true)

        // Tab positions are compared with FuelInventorySortType ordinals, so the tab order in the
        // layout must match the enum order for the right list to show.
        binding.fuelTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    FuelInventorySortType.FuelTank.ordinal -> {
                        selectedFuelTab = FuelInventorySortType.FuelTank
                        binding.fuelItemList.visibility  = View.VISIBLE
                        binding.totalsList.visibility = View.GONE
                        // createSections also sets the FAB for the tab: visible on Transfer,
                        // hidden on the others.
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                    FuelInventorySortType.Ingoing.ordinal -> {
                        selectedFuelTab = FuelInventorySortType.Ingoing
                        binding.fuelItemList.visibility  = View.VISIBLE
                        binding.totalsList.visibility = View.GONE
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                    FuelInventorySortType.Outgoing.ordinal -> {
                        selectedFuelTab = FuelInventorySortType.Outgoing
                        binding.fuelItemList.visibility  = View.VISIBLE
                        binding.totalsList.visibility = View.GONE
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                    FuelInventorySortType.Transfer.ordinal -> {
                        selectedFuelTab = FuelInventorySortType.Transfer
                        binding.fuelItemList.visibility  = View.VISIBLE
                        binding.totalsList.visibility = View.GONE
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                    // The Totals tab hides the item list and refills the totals adapter from
                    // fuelTotals. Each total recomputes its tank amounts first, so the figures
                    // shown match the tanks currently attached to it.
                    FuelInventorySortType.Totals.ordinal -> {
                        selectedFuelTab = FuelInventorySortType.Totals
                        binding.fuelItemList.visibility  = View.GONE
                        binding.totalsList.visibility = View.VISIBLE

                        totalsAdapter.clearFuelTotals()
                        for (fuelTotal in fuelTotals) {
                            fuelTotal.computeFuelTankAmounts()
                            totalsAdapter.addFuelTotal(fuelTotal)
                        }
                        totalsAdapter.notifyDataSetChanged()

                        val activity = requireActivity() as MainActivity
                        activity.setFabVisibility(View.GONE)
                    }
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) { }
            override fun onTabReselected(tab: TabLayout.Tab?) { }
        })
        recyclerView = binding.fuelItemList
        recyclerView.layoutManager = LinearLayoutManager(binding.root.context)
        recyclerView.adapter = adapter
        totalsRecyclerView = binding.totalsList
        totalsRecyclerView.layoutManager = LinearLayoutManager(binding.root.context)
        totalsRecyclerView.adapter = totalsAdapter
        totalsRecyclerView.visibility = View.GONE

        searchFilterRecyclerView = binding.searchFilterList
        searchFilterRecyclerView.layoutManager = LinearLayoutManager(binding.root.context)
        searchFilterRecyclerView.adapter = searchFilterAdapter
        searchFilterRecyclerView.visibility = View.GONE

        // Selects the tab remembered in selectedFuelTab, so a recreated view returns to the list
        // the user left.
        binding.fuelTabLayout.getTabAt(selectedFuelTab.ordinal)?.select()

        // Attaches a new swipe helper to the list that was just inflated. The swipe callback reads
        // selectedFuelTab at swipe time, not when the helper is attached.
        initSwipe()

        // Make fab with correct colours for view
        val activity = requireActivity() as MainActivity
        activity.setFabColour(R.color.fuel_colour)

        // On a first creation, the lists and totals are reset and the progress view is shown. The
        // rows appear later, when checkInitialLoadComplete clears initialLoad and calls
        // reloadTable.
        if (initialLoad) {
            farms.clear()
            fuelTankSections.clear()
            ticketSections.clear()

            fuelTotals.clear()
            // Only these four fuel types get a total. Tanks of any other type find no match in
            // checkInitialLoadComplete and are counted in no total.
            for (fuelType in arrayOf(FuelType.Diesel, FuelType.Unleaded, FuelType.Aviation, FuelType.AdBlue)) {
                fuelTotals.add(FuelTotal(fuelType))
            }

            adapter.sectionsMap.clear()
            filteredItems.clear()
            initialLoad = true
            farmsInitialLoad = true
            ticketsInitialLoad = true

            binding.fuelProgress.visibility  = View.VISIBLE
            recyclerView.visibility = View.GONE

            val activity = requireActivity() as MainActivity
            activity.setFabVisibility(View.GONE)
        } else {
            // When the data is already loaded, for example when a view is recreated from the back
            // stack, the rows are rebuilt straight away from the lists held in memory.
            reloadTable()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host cannot receive tank or ticket taps, instead of silently
        // dropping them later.
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onStart() {
        super.onStart()

        // Listeners are attached on every start. setupActivityObservers also sets initialLoad back
        // to true, so the table waits again until all sources have answered.
        setupFarmObservers()
        setupTicketObservers()
        setupActivityObservers()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.main_jobs, menu)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager

        val searchView = menu.findItem(R.id.feature_search).actionView as SearchView
        // Links the search view to the activity's searchable configuration. Query text is still
        // handled by the listener below, not by a search intent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        searchView.setOnSearchClickListener {
            startSearch()

            // Hide FAB
            val activity = requireActivity() as MainActivity
            activity.setFabVisibility(View.GONE)
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returns true so a submit is treated as handled. Filtering already happens on every
            // text change.
            override fun onQueryTextSubmit(query: String?): Boolean { return true }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each keystroke refilters the current tab with the full text typed so far.
                searchQuery(newText)
                return true
            }
        })
        // Closing the search view restores the tabs and the full list. The FAB comes back only on
        // the Transfer tab for a user with fuel inventory enabled.
        searchView.setOnCloseListener {
            stopSearch()

            // Show FAB again
            if (GeneralHelper.user.fuelInventoryEnabled() && selectedFuelTab == FuelInventorySortType.Transfer) {
                val activity = requireActivity() as MainActivity
                activity.setFabVisibility(View.VISIBLE)
            }

            // Returning false lets the SearchView carry out its normal close behaviour.
            false
        }
    }

    fun showingTransferTickets() = selectedFuelTab == FuelInventorySortType.Transfer

    /**
     * Fills the filter list with one NoFilter row and then one row per FuelType. The ids given to
     * the rows are the ones onListInteraction decodes.
     */
    fun resetFuelFilter() {
        binding.searchFilterHeaderText.text = "Filter search by"
        // One FuelFilter object is changed in place between rows. Its image, string and colour are
        // read at each addFilterItem call, so every row gets the values for its own type.
        val filterItem = FuelFilter()
        searchFilterAdapter.clearFilterItems()

        filterItem.type = FuelFilterType.NoFilter
        filterItem.fuelType = null
        searchFilterAdapter.addFilterItem(FuelFilterType.NoFilter.ordinal, filterItem.image(), filterItem.string(),
            filterItem.colour())

        filterItem.type = FuelFilterType.FuelType
        for ((i, type) in FuelType.values().withIndex()) {
            filterItem.fuelType = type
            // Ids run from FuelFilterType.FuelType's ordinal upward in FuelType.values() order.
            // For example, the first fuel type gets that ordinal and the second gets the ordinal
            // plus one.
            searchFilterAdapter.addFilterItem(filterItem.type.ordinal + i, filterItem.image(), filterItem.string(),
                filterItem.colour())
        }

        searchFilterAdapter.notifyDataSetChanged()
    }

    /**
     * Shows only the chosen filter. The id passed is just the filter type's ordinal, but filtering
     * is true whenever this row is shown, so any tap on it clears the filter, whatever the id.
     */
    fun setFuelFilter(filter: FuelFilter) {
        binding.searchFilterHeaderText.text = "Search filtered by"
        searchFilterAdapter.clearFilterItems()
        searchFilterAdapter.addFilterItem(filter.type.ordinal, filter.image(), filter.string(), filter.colour())
        searchFilterAdapter.notifyDataSetChanged()
    }

    /**
     * Hides the tabs and results and shows every filter choice. The filter is set back to NoFilter
     * and filtering is set to false, so the first keystroke or tap decides the filter.
     */
    private fun startSearch() {
        binding.fuelTabView.visibility = View.GONE
        recyclerView.visibility = View.GONE
        binding.searchFilterHeader.visibility = View.VISIBLE
        resetFuelFilter()
        searchFilterRecyclerView.visibility = View.VISIBLE
        searchFilterAdapter.notifyDataSetChanged()
        fuelFilter.type = FuelFilterType.NoFilter
        fuelFilter.fuelType = null
        filtering = false
        searching = true
    }

    /**
     * With searching false, reloadTable rebuilds from the full lists. filteredItems is not cleared
     * here, but createSections does not read it again until the next search.
     */
    private fun stopSearch() {
        binding.fuelTabView.visibility = View.VISIBLE
        recyclerView.visibility = View.VISIBLE
        binding.searchFilterHeader.visibility = View.GONE
        searchFilterRecyclerView.visibility = View.GONE
        searching = false
        reloadTable()
    }

    /**
     * Stores the query so a later filter tap can reapply it. On the first keystroke it locks in
     * the current filter, which is NoFilter unless one was tapped.
     */
    fun searchQuery(query: String) {
        filterQuery = query

        if (!filtering) {
            setFuelFilter(fuelFilter)
            filtering = true
        }

        filterFuel(query)
        recyclerView.visibility = View.VISIBLE
    }

    /**
     * Rebuilds filteredItems for the selected tab. On the Totals tab nothing is added, and the
     * list stays empty.
     */
    fun filterFuel(query: String) {
        filteredItems.clear()

        if (selectedFuelTab == FuelInventorySortType.FuelTank) {
            filterFuelTanks(query)
        } else if (selectedFuelTab == FuelInventorySortType.Ingoing || selectedFuelTab == FuelInventorySortType.Outgoing
            || selectedFuelTab == FuelInventorySortType.Transfer) {
            filterTickets(query)
        }

        reloadTable()
    }

    /**
     * A farm's copy collects the tanks that pass both the text match and the fuel-type filter. A
     * farm is included only when at least one tank is left.
     */
    private fun filterFuelTanks(query: String) {
        for (farm in farms) {
            var validFarm = farm.copy()

            // Farm name matches, so add all matching fuel tanks from this farm
            if (farm.name.contains(query, true)) {
                for (fuelTank in farm.fuelTanks) {
                    if (fuelFilter.type == FuelFilterType.NoFilter) {
                        validFarm.fuelTanks.add(fuelTank)
                    } else if (fuelTank.type() == fuelFilter.fuelType) {
                        validFarm.fuelTanks.add(fuelTank)
                    }
                }

                if (validFarm.fuelTanks.size > 0) { filteredItems.add(validFarm) }

                continue
            }

            // When the farm name does not match, only tanks whose own name contains the query,
            // ignoring case, are candidates.
            for (fuelTank in farm.fuelTanks) {
                if (fuelTank.name.contains(query, true)) {
                    if (fuelFilter.type == FuelFilterType.NoFilter) {
                        validFarm.fuelTanks.add(fuelTank)
                    } else if (fuelTank.type() == fuelFilter.fuelType) {
                        validFarm.fuelTanks.add(fuelTank)
                    }
                }
            }

            if (validFarm.fuelTanks.size > 0) { filteredItems.add(validFarm) }
        }
    }

    /**
     * Only the ticket list of the selected tab is searched. The else branch returns an empty list,
     * so nothing matches on other tabs.
     */
    private fun filterTickets(query: String) {
        val tickets = when (selectedFuelTab) {
            FuelInventorySortType.Ingoing -> ingoingTickets
            FuelInventorySortType.Outgoing -> outgoingTickets
            FuelInventorySortType.Transfer -> transferTickets
            else -> ArrayList<FuelTicket>()
        }

        for (ticket in tickets) {
            // A supplier match is enough. The ticket is then kept or dropped by the fuel-type
            // filter alone, and the farm and tank are not checked.
            if (ticket.supplier.contains(query, true)) {
                if (fuelFilter.type == FuelFilterType.NoFilter) {
                    filteredItems.add(ticket)
                } else if (ticket.fuelType == fuelFilter.fuelType) {
                    filteredItems.add(ticket)
                }

                continue
            }

            // Otherwise the ticket is matched on the name of its farm or tank. Tickets whose farm
            // or tank GeneralHelper cannot resolve are skipped.
            val fuelTicketFarm = GeneralHelper.getFuelTicketFarm(ticket, farms)
            if (fuelTicketFarm == null) { continue }

            val fuelTank = GeneralHelper.getTicketFuelTank(ticket, fuelTicketFarm)
            if (fuelTank != null) {
                if (fuelTicketFarm.name.contains(query, true) || fuelTank.name.contains(query, true)) {
                    if (fuelFilter.type == FuelFilterType.NoFilter) {
                        filteredItems.add(ticket)
                    } else if (ticket.fuelType == fuelFilter.fuelType) {
                        filteredItems.add(ticket)
                    }
                }
            }
        }
    }

    /**
     * Does nothing until the first full load is done. After that, it rebuilds the sections for the
     * current tab and reopens any item that GeneralHelper marks to be opened.
     */
    fun reloadTable() {
        if (!initialLoad) {
            // Hide progress and show recycler view
            try {
                binding.fuelProgress.visibility  = View.GONE
                recyclerView.visibility = View.VISIBLE

                createSections()
                adapter.notifyDataSetChanged()

                // Show FAB on the transfer tab when not searching
                if (!searching) {
                    if (selectedFuelTab == FuelInventorySortType.Transfer) {
                        val activity = requireActivity() as MainActivity
                        activity.setFabVisibility(View.VISIBLE)
                    }
                }
            } catch (e: Throwable) {
            }

            // Reopen the fuel tank or ticket detail view the user was viewing, if any
            val itemToOpen = GeneralHelper.getItemToOpenId()
            when (selectedFuelTab) {
                FuelInventorySortType.Ingoing -> {
                    val ticket = ingoingTickets.firstOrNull { it.id == itemToOpen }
                    if (ticket != null) { mListener?.onListFragmentInteraction(ticket, false) }
                }
                FuelInventorySortType.Outgoing -> {
                    val ticket = outgoingTickets.firstOrNull { it.id == itemToOpen }
                    if (ticket != null) {
                        val chargedOut = linkedTicketActivityChargedOut(ticket)
                        // Outgoing tickets are opened read-only when their linked activity has
                        // been charged out. Other ticket types always open editable.
                        mListener?.onListFragmentInteraction(ticket, chargedOut)
                    }
                }
                FuelInventorySortType.Transfer -> {
                    val ticket = transferTickets.firstOrNull { it.id == itemToOpen }
                    if (ticket != null) { mListener?.onListFragmentInteraction(ticket, false) }
                }
                FuelInventorySortType.FuelTank -> {
                    var fuelTankFound = false
                    var fuelTank: FuelTank? = null
                    var fuelTankFarm: Farm? = null

                    // Searches every farm's tanks for the id. The matching farm's id and name are
                    // passed along with the tank.
                    farms.forEach { farm ->
                        farm.fuelTanks.forEach { tank ->
                            if (tank.id == itemToOpen) {
                                fuelTankFound = true
                                fuelTank = tank
                                fuelTankFarm = farm
                                return@forEach
                            }
                        }
                    }

                    if (fuelTankFound) { mListener?.onListFragmentInteraction(fuelTank!!, fuelTankFarm!!.id, fuelTankFarm.name) }
                }
                else -> { }
            }
        }
    }

    fun refreshView() {
        // Re-reads the archived-tank preference before rebuilding. A change made elsewhere takes
        // effect without reloading any data.
        showArchivedFuelTanks = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
            .getBoolean("showArchivedFuelTanksInventory", true)
        reloadTable()
    }

    /**
     * Clears the adapter and refills it for the selected tab, either from the full lists or from
     * the search results. It also sets the FAB, which is visible only on Transfer, and then sorts
     * the sections.
     */
    fun createSections() {
        fuelTankSections.clear()
        ticketSections.clear()
        adapter.sectionsMap.clear()

        if (!searching) {
            when (selectedFuelTab) {
                FuelInventorySortType.Ingoing -> {
                    for (ticket in ingoingTickets) {
                        addTicketToSection(ticket)
                    }

                    try {
                        val activity = requireActivity() as MainActivity
                        activity.setFabVisibility(View.GONE)
                    } catch (e: Throwable) {}
                }
                FuelInventorySortType.Outgoing -> {
                    for (ticket in outgoingTickets) {
                        addTicketToSection(ticket)
                    }

                    try {
                        val activity = requireActivity() as MainActivity
                        activity.setFabVisibility(View.GONE)
                    } catch (e: Throwable) {}
                }
                FuelInventorySortType.Transfer -> {
                    for (ticket in transferTickets) {
                        addTicketToSection(ticket)
                    }

                    try {
                        val activity = requireActivity() as MainActivity
                        activity.setFabVisibility(View.VISIBLE)
                    } catch (e: Throwable) {}
                }
                FuelInventorySortType.FuelTank -> {
                    for (farm in farms) {
                        for (fuelTank in farm.fuelTanks) {
                            addFuelTankToSection(farm.name, fuelTank)
                        }
                    }

                    try {
                        val activity = requireActivity() as MainActivity
                        activity.setFabVisibility(View.GONE)
                    } catch (e: Throwable) {}
                }
                else -> { }
            }
        } else {
            when (selectedFuelTab) {
                FuelInventorySortType.Ingoing -> {
                    // During a search, filteredItems holds tickets on the ticket tabs and Farm
                    // copies on the tank tab, because filterFuel fills it by the same tab. These
                    // casts depend on that.
                    for (ticket in (filteredItems as ArrayList<FuelTicket>)) {
                        addTicketToSection(ticket)
                    }

                    try {
                        val activity = requireActivity() as MainActivity
                        activity.setFabVisibility(View.GONE)
                    } catch (e: Throwable) {}
                }
                FuelInventorySortType.Outgoing -> {
                    for (ticket in (filteredItems as ArrayList<FuelTicket>)) {
                        addTicketToSection(ticket)
                    }

                    try {
                        val activity = requireActivity() as MainActivity
                        activity.setFabVisibility(View.GONE)
                    } catch (e: Throwable) {}
                }
                FuelInventorySortType.Transfer -> {
                    for (ticket in (filteredItems as ArrayList<FuelTicket>)) {
                        addTicketToSection(ticket)
                    }

                    try {
                        val activity = requireActivity() as MainActivity
                        activity.setFabVisibility(View.VISIBLE)
                    } catch (e: Throwable) {}
                }
                FuelInventorySortType.FuelTank -> {
                    for (farm in (filteredItems as ArrayList<Farm>)) {
                        for (fuelTank in farm.fuelTanks) {
                            addFuelTankToSection(farm.name, fuelTank)
                        }
                    }

                    try {
                        val activity = requireActivity() as MainActivity
                        activity.setFabVisibility(View.GONE)
                    } catch (e: Throwable) {}
                }
                else -> { }
            }
        }

        // Sorting is skipped while initialLoad is true, so only tables built after the first full
        // load are sorted.
        sortRecords()
    }

    /**
     * Groups tanks into one section per farm name. Two farms with the same name share one section.
     */
    private fun addFuelTankToSection(farmName: String, fuelTank: FuelTank) {
        // Status is stored as an ordinal, so it is compared with FuelTankStatus.Archived.ordinal.
        // Archived tanks are dropped when the preference hides them.
        if (fuelTank.status == FuelTankStatus.Archived.ordinal && !showArchivedFuelTanks) { return }

        var added = false
        // The tank is added to every section whose title equals the farm name. A new section is
        // created only when none matches.
        for ((_, fuelTankSection) in adapter.sectionsMap) {
            if (farmName != (fuelTankSection as FuelTankInventorySection).title) {
                continue
            }

            addRecordToSection((fuelTankSection).itemList, fuelTank)
            added = true
        }

        if (!added) {
            val newSection = FuelTankInventorySection(mListener)
            // The section gets the farm name and the full farm list, which it can use to look up
            // the farm for its title.
            newSection.setSection(farmName, farms)
            newSection.itemList.add(fuelTank)
            adapter.addSection(newSection)
        }
    }

    /**
     * The list is re-sorted with compareFuelTanks after each insert, so a section's tanks are
     * always in that order.
     */
    private fun addRecordToSection(fuelTankList: ArrayList<FuelTank>, fuelTank: FuelTank) {
        fuelTankList.add(fuelTank)
        fuelTankList.sortWith { a, b -> a.compareFuelTanks(b) }
    }

    /**
     * Ticket dates are stored in seconds and converted to milliseconds. For example, a date of
     * 90000 becomes 90,000,000 ms.
     */
    private fun addTicketToSection(ticket: FuelTicket) {
        val recordDate = Date((ticket.date * 1000).toLong())

        val ticketCal = Calendar.getInstance()
        ticketCal.time = recordDate

        var added = false
        for ((_, ticketSection) in adapter.sectionsMap) {
            val sectionCal = Calendar.getInstance()
            sectionCal.time = (ticketSection as FuelTicketSection).date

            // A ticket joins a section only if both fall on the same year and day of year, as seen
            // in the device's default time zone.
            if (ticketCal[Calendar.YEAR] != sectionCal[Calendar.YEAR] || ticketCal[Calendar.DAY_OF_YEAR] != sectionCal[Calendar.DAY_OF_YEAR]) {
                continue
            }

            addRecordToSection(ticketSection.itemList, ticket)
            added = true
        }

        if (!added) {
            val newSection = FuelTicketSection(mListener)
            // A ticket whose date is zero or negative gets a section titled NONE instead of a
            // formatted date.
            val title = if (recordDate.time > 0) {
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(recordDate)
            } else {
                "NONE"
            }
            // The section keeps the ticket's own date. Later tickets from the same day match
            // against this date.
            newSection.setSection(recordDate, title, farms)

            // If ticket is outgoing, has a link to an activity and the activity has been charged out
            // Decide whether this ticket should be read only
            ticket.readOnly = linkedTicketActivityChargedOut(ticket)

            newSection.itemList.add(ticket)
            adapter.addSection(newSection)
        }
    }

    /**
     * Tickets added to an existing section get their read-only flag here. The new-section path
     * sets it before adding, so every shown ticket has a fresh flag.
     */
    private fun addRecordToSection(ticketList: ArrayList<FuelTicket>, ticket: FuelTicket) {
        ticket.readOnly = linkedTicketActivityChargedOut(ticket)

        ticketList.add(ticket)
        ticketList.sortWith { a, b -> FuelTicketDateComparator(a, b) }
    }

    /**
     * The tank tab is sorted by name and the ticket tabs newest day first. Nothing is sorted
     * before the first full load.
     */
    private fun sortRecords() {
        if (!initialLoad) {
            if (selectedFuelTab == FuelInventorySortType.FuelTank) {
                adapter.sortByName()
            } else {
                adapter.sortByDateDescending()
            }
        }
    }

    /**
     * One child listener keeps the farm list, and for each new farm it attaches its own tank child
     * listener and value listener. The farm value listener marks the farm list as loaded.
     */
    private fun setupFarmObservers() {
        // Setup observer for farms
        val farmRef = db.child("subscribers/${GeneralHelper.subscription.id}/farms")

        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Get farm value from snapshot
                val farmId = dataSnapshot.key as String
                // The snapshot key becomes the farm's id, and the Farm object is built from the
                // rest of the snapshot.
                val farm = Farm(farmId, dataSnapshot)

                // Check for duplicate
                var isDuplicate = false
                // A farm whose id is already listed is ignored. The farm keeps its first object
                // and no second set of tank listeners is attached for it.
                for ((index, frm) in farms.withIndex()) {
                    if (frm.id == farm.id) { isDuplicate = true; break } else { continue }
                }
                if (isDuplicate) { return }

                farms.add(farm)

                // Setup observers for this farm
                val farmTankRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("fuelTanks")

                val farmTankChildListener = object : ChildEventListener {
                    // Adding a tank does not rebuild the table. The farm's value listener below
                    // fires on the same change and reaches reloadTable through
                    // checkInitialLoadComplete.
                    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        val fuelTank = FuelTank(dataSnapshot.key as String, dataSnapshot)

                        // Check for duplicate
                        if (farm.fuelTanks.any { it.id == fuelTank.id }) { return }

                        farm.fuelTanks.add(fuelTank)
                    }
                    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        // Changed tanks replace the stored object by id. A changed tank whose id
                        // is not in the list is not added.
                        val fuelTank = FuelTank(dataSnapshot.key as String, dataSnapshot)
                        val itemIndex = farm.fuelTanks.indexOfFirst { it.id == fuelTank.id }
                        if (itemIndex > -1) { farm.fuelTanks[itemIndex] = fuelTank }

                        reloadTable()
                    }
                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                        val fuelTankId = dataSnapshot.key as String
                        // Removes the tank by its snapshot key, then rebuilds the table.
                        farm.fuelTanks.removeAll { it.id == fuelTankId }

                        reloadTable()
                    }
                    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }
                    override fun onCancelled(databaseError: DatabaseError) { }
                }
                farmTankRef.orderByChild("name").addChildEventListener(farmTankChildListener)
                appendChildFirebaseObserver(farmTankRef, farmTankChildListener)

                val farmTankValueListener = object : ValueEventListener {
                    // Each farm holds back the first display until its own tanks have answered,
                    // because checkInitialLoadComplete returns while any farm's
                    // fuelTanksInitialLoad is true.
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        farm.fuelTanksInitialLoad = false
                        checkInitialLoadComplete()
                    }
                    // The flag is cleared on a failed read as well, so one farm whose tanks cannot
                    // be read does not block the whole list.
                    override fun onCancelled(databaseError: DatabaseError) {
                        farm.fuelTanksInitialLoad = false
                        checkInitialLoadComplete()
                    }
                }
                farmTankRef.addValueEventListener(farmTankValueListener)
                appendValueFirebaseObserver(farmTankRef, farmTankValueListener)
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onChildRemoved(dataSnapshot: DataSnapshot) { }
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onCancelled(databaseError: DatabaseError) { }
        }
        // Farm changes and removals are not handled. Only added farms are taken in.
        farmRef.orderByChild("name").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(farmRef, childEventListener)

        val farmValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // This listener fires again on later farm changes, and each time it reruns the
                // completion check.
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }
            // If this read fails, farmsInitialLoad stays true and the progress view is not
            // replaced.
            override fun onCancelled(databaseError: DatabaseError) { }
        }
        farmRef.addValueEventListener(farmValueEventListener)
        appendValueFirebaseObserver(farmRef, farmValueEventListener)
    }

    /**
     * Tickets are sorted into three lists by type. Adds wait for the value listener, while changes
     * and removals rebuild the table at once.
     */
    private fun setupTicketObservers() {
        // Setup observer for tickets
        val ticketRef = db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets")

        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Get ticket value from snapshot
                val ticketId = dataSnapshot.key as String
                val ticket = FuelTicket(ticketId, dataSnapshot)

                // Tickets of any other type are kept in none of the three lists.
                if (ticket.type == TicketType.Ingoing) {
                    // Check for duplicate
                    var isDuplicate = false
                    // Skips a ticket id that is already in its type's list, so redelivered
                    // children do not show twice.
                    for ((index, tkt) in ingoingTickets.withIndex()) {
                        if (tkt.id == ticket.id) { isDuplicate = true; break } else { continue }
                    }
                    if (isDuplicate) { return }

                    ingoingTickets.add(ticket)
                } else if (ticket.type == TicketType.Outgoing) {
                    // Check for duplicate
                    var isDuplicate = false
                    for ((index, tkt) in outgoingTickets.withIndex()) {
                        if (tkt.id == ticket.id) { isDuplicate = true; break } else { continue }
                    }
                    if (isDuplicate) { return }

                    outgoingTickets.add(ticket)
                } else if (ticket.type == TicketType.Transfer) {
                    // Check for duplicate
                    var isDuplicate = false
                    for ((index, tkt) in transferTickets.withIndex()) {
                        if (tkt.id == ticket.id) { isDuplicate = true; break } else { continue }
                    }
                    if (isDuplicate) { return }

                    transferTickets.add(ticket)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Get ticket value from snapshot
                val ticketId = dataSnapshot.key as String
                // The updated ticket is looked up only in the list for its new type. If it is
                // found there, it replaces the stored copy at the same index.
                val ticket = FuelTicket(ticketId, dataSnapshot)
                var itemIndex = -1

                if (ticket.type == TicketType.Ingoing) {
                    for ((index, tkt) in ingoingTickets.withIndex()) {
                        if (tkt.id == ticket.id) { itemIndex = index; break } else { continue }
                    }
                    if (itemIndex > -1) { ingoingTickets[itemIndex] = ticket }
                } else if (ticket.type == TicketType.Outgoing) {
                    for ((index, tkt) in outgoingTickets.withIndex()) {
                        if (tkt.id == ticket.id) { itemIndex = index; break } else { continue }
                    }
                    if (itemIndex > -1) { outgoingTickets[itemIndex] = ticket }
                } else if (ticket.type == TicketType.Transfer) {
                    for ((index, tkt) in transferTickets.withIndex()) {
                        if (tkt.id == ticket.id) { itemIndex = index; break } else { continue }
                    }
                    if (itemIndex > -1) { transferTickets[itemIndex] = ticket }
                }

                reloadTable()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Get ticket value from snapshot
                val ticketId = dataSnapshot.key as String
                // The removed snapshot is parsed to learn the ticket's type, which decides which
                // list it is removed from.
                val ticket = FuelTicket(ticketId, dataSnapshot)
                var itemIndex = -1

                if (ticket.type == TicketType.Ingoing) {
                    for ((index, tkt) in ingoingTickets.withIndex()) {
                        if (tkt.id == ticket.id) { itemIndex = index; break } else { continue }
                    }
                    if (itemIndex > -1) { ingoingTickets.removeAt(itemIndex) }
                } else if (ticket.type == TicketType.Outgoing) {
                    for ((index, tkt) in outgoingTickets.withIndex()) {
                        if (tkt.id == ticket.id) { itemIndex = index; break } else { continue }
                    }
                    if (itemIndex > -1) { outgoingTickets.removeAt(itemIndex) }
                } else if (ticket.type == TicketType.Transfer) {
                    for ((index, tkt) in transferTickets.withIndex()) {
                        if (tkt.id == ticket.id) { itemIndex = index; break } else { continue }
                    }
                    if (itemIndex > -1) { transferTickets.removeAt(itemIndex) }
                }

                reloadTable()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onCancelled(databaseError: DatabaseError) { }
        }
        // Children are requested ordered by date. Display order still comes from sortRecords and
        // the date comparator.
        ticketRef.orderByChild("date").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ticketRef, childEventListener)

        val ticketValueEventListener = object : ValueEventListener {
            // Fires after any change under the tickets location. This is how newly added tickets
            // reach the table after the first load.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) { }
        }
        ticketRef.addValueEventListener(ticketValueEventListener)
        appendValueFirebaseObserver(ticketRef, ticketValueEventListener)
    }

    private fun setupActivityObservers() {
        // Cleared before the six listeners are attached again on each start. Until they answer,
        // initialLoad is true again, so linked outgoing tickets are treated as charged out.
        initialLoad = true
        chargedOutIds.clear()

        // All six flags are cleared, so checkInitialLoadComplete waits for a fresh answer from
        // each query on this start.
        sprayLogsLoaded = false
        plantingsLoaded = false
        spreadingLoaded = false
        harvestsLoaded = false
        maintenancesLoaded = false
        irrigationLoaded = false

        // Setup observer for charged out spray logs
        val sprayLogRef = db.child("subscribers/${GeneralHelper.subscription.id}/sprayLogs")

        val sprayLogValueListener = object : ValueEventListener {
            // Each listener owns its own sourceIds list. That list is passed to
            // replaceChargedOutIds together with the shared chargedOutIds and this query's
            // snapshot.
            private val sourceIds = ArrayList<String>()
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                sprayLogsLoaded = true
                replaceChargedOutIds(chargedOutIds, sourceIds, dataSnapshot)
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) { }
        }
        // Only records whose chargedOut field is true are returned. The query fires again whenever
        // that set changes.
        sprayLogRef.orderByChild("chargedOut").equalTo(true).addValueEventListener(sprayLogValueListener)
        appendValueFirebaseObserver(sprayLogRef, sprayLogValueListener)

        // Setup observer for charged out plantings
        val plantingRef = db.child("subscribers/${GeneralHelper.subscription.id}/planting")

        val plantingValueListener = object : ValueEventListener {
            private val sourceIds = ArrayList<String>()
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                plantingsLoaded = true
                replaceChargedOutIds(chargedOutIds, sourceIds, dataSnapshot)
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) { }
        }
        plantingRef.orderByChild("chargedOut").equalTo(true).addValueEventListener(plantingValueListener)
        appendValueFirebaseObserver(plantingRef, plantingValueListener)

        // Setup observer for charged out fertilising
        val fertilisingRef = db.child("subscribers/${GeneralHelper.subscription.id}/fertilising")

        val spreadingValueListener = object : ValueEventListener {
            private val sourceIds = ArrayList<String>()
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                spreadingLoaded = true
                replaceChargedOutIds(chargedOutIds, sourceIds, dataSnapshot)
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) { }
        }
        fertilisingRef.orderByChild("chargedOut").equalTo(true).addValueEventListener(spreadingValueListener)
        appendValueFirebaseObserver(fertilisingRef, spreadingValueListener)

        // Setup observer for charged out harvests
        val harvestRef = db.child("subscribers/${GeneralHelper.subscription.id}/harvest")

        val harvestValueListener = object : ValueEventListener {
            private val sourceIds = ArrayList<String>()
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                harvestsLoaded = true
                replaceChargedOutIds(chargedOutIds, sourceIds, dataSnapshot)
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) { }
        }
        harvestRef.orderByChild("chargedOut").equalTo(true).addValueEventListener(harvestValueListener)
        appendValueFirebaseObserver(harvestRef, harvestValueListener)

        // Setup observer for charged out paddock maintenance
        val maintenLogRef = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaintenance")

        val maintenValueListener = object : ValueEventListener {
            private val sourceIds = ArrayList<String>()
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                maintenancesLoaded = true
                replaceChargedOutIds(chargedOutIds, sourceIds, dataSnapshot)
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) { }
        }
        maintenLogRef.orderByChild("chargedOut").equalTo(true).addValueEventListener(maintenValueListener)
        appendValueFirebaseObserver(maintenLogRef, maintenValueListener)

        // Setup observer for charged out irrigation
        val irrigationLogRef = db.child("subscribers/${GeneralHelper.subscription.id}/irrigation")

        val irrigationValueListener = object : ValueEventListener {
            private val sourceIds = ArrayList<String>()
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                irrigationLoaded = true
                replaceChargedOutIds(chargedOutIds, sourceIds, dataSnapshot)
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) { }
        }
        irrigationLogRef.orderByChild("chargedOut").equalTo(true).addValueEventListener(irrigationValueListener)
        appendValueFirebaseObserver(irrigationLogRef, irrigationValueListener)
    }

    /**
     * Returns while any farm's tanks, the farm list, the tickets or any of the six charged-out
     * queries has not answered. Once all have answered, it rebuilds the totals and shows the
     * table.
     */
    fun checkInitialLoadComplete() {
        for (farm in farms) {
            if (farm.fuelTanksInitialLoad) { return }
        }

        if (!farmsInitialLoad && !ticketsInitialLoad && sprayLogsLoaded && plantingsLoaded
            && spreadingLoaded && harvestsLoaded && maintenancesLoaded && irrigationLoaded) {
            // Each tank's tickets are removed and the tank is added to the total for its type.
            // This step reruns each time a value listener fires after loading is complete.
            for (farm in farms) {
                for (fuelTank in farm.fuelTanks) {
                    fuelTank.removeAllTickets()
                    val fuelTotal = fuelTotals.firstOrNull { it.fuelType == fuelTank.type() }
                    fuelTotal?.addFuelTank(fuelTank)
                }
            }

            // Clearing initialLoad lets reloadTable and sortRecords work. Linked outgoing tickets
            // are also checked against chargedOutIds from here on.
            initialLoad = false
            reloadTable()
        }
    }

    private fun initSwipe() {
        // Rows can be swiped left or right but never dragged.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // A swiped row is first classified by the adapter's view type. Type 0 is a section
                // header, which does nothing.
                when (adapter.getSectionItemViewType(viewHolder.adapterPosition)) {
                    0 -> {
                        // Header view
                    }
                    else -> {
                        // Redrawing the adapter puts the swiped row back in place. Whatever the
                        // dialog outcome, the list itself changes only through the database
                        // listeners.
                        adapter.notifyDataSetChanged()

                        // Only ticket tabs for users with fuel inventory enabled act on a swipe.
                        // Elsewhere the row is just restored.
                        if (selectedFuelTab == FuelInventorySortType.Ingoing || selectedFuelTab == FuelInventorySortType.Outgoing
                            || selectedFuelTab == FuelInventorySortType.Transfer) {
                            if (GeneralHelper.user.fuelInventoryEnabled()) {
                                // On the ticket tabs, non-header rows are ticket holders.
                                val item = (viewHolder as TicketFuelHolder).mItem
                                adapter.notifyDataSetChanged()

                                if (item != null) {
                                    when (direction) {
                                        ItemTouchHelper.RIGHT -> {
                                            // A right swipe copies a ticket, but not on the
                                            // Transfer tab.
                                            if (selectedFuelTab == FuelInventorySortType.Transfer) { return }
                                            val copyTicketDialog = AlertDialog.Builder(context, R.style.SwipeCopyDialogTheme)
                                            copyTicketDialog.setTitle("Copy Ticket")
                                            copyTicketDialog.setMessage("Are you sure you wish to copy this ticket?")
                                            copyTicketDialog.setPositiveButton("Copy") { dialog, _ ->
                                                val copiedTicket = item.copy()
                                                // The copy is dated now, in seconds to match the
                                                // stored format. Its docket number, hours and
                                                // mileage are reset.
                                                copiedTicket.date = Date().time.toDouble() / 1000
                                                copiedTicket.docketNo = ""
                                                copiedTicket.hours = 0.0
                                                copiedTicket.milage = 0.0

                                                // The copied ticket needs a new id
                                                val childRef = db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets").push()
                                                copiedTicket.url = childRef.toString()

                                                copiedTicket.commit()

                                                dialog.dismiss()
                                            }
                                            copyTicketDialog.setNegativeButton("Cancel") { dialog, _ ->
                                                dialog.dismiss()
                                            }
                                            copyTicketDialog.create().show()
                                        }
                                        ItemTouchHelper.LEFT -> {
                                            val deleteTicketDialog = AlertDialog.Builder(context, R.style.SwipeDialogTheme)

                                            if (item.type == TicketType.Ingoing) {
                                                deleteTicketDialog.setTitle("Delete Ingoing Ticket")
                                                deleteTicketDialog.setMessage("Are you sure you wish to delete this ingoing ticket?\n\nThis action cannot be undone")
                                            } else if (item.type == TicketType.Outgoing) {
                                                deleteTicketDialog.setTitle("Delete Outgoing Ticket")

                                                // An outgoing ticket whose linked activity is
                                                // charged out gets only a Cancel button, so it
                                                // cannot be deleted from here.
                                                if (linkedTicketActivityChargedOut(item)) {
                                                    deleteTicketDialog.setMessage("Cannot delete a ticket linked to a ${item.linkType.string()} which has been charged out\n\nPlease contact FarmSimple if you think this is an error")
                                                    deleteTicketDialog.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                                                    deleteTicketDialog.create().show()
                                                    return
                                                }

                                                deleteTicketDialog.setMessage("Are you sure you wish to delete this outgoing ticket?\n\nThis action cannot be undone")
                                            } else if (item.type == TicketType.Transfer) {
                                                deleteTicketDialog.setTitle("Delete Transfer Ticket")

                                                // A transfer ticket that lists any archived fuel
                                                // tanks likewise cannot be deleted.
                                                if (item.archivedFuelTanks.isNotEmpty()) {
                                                    deleteTicketDialog.setMessage("Cannot delete a ticket which contains archived fuel tanks\n\nPlease contact FarmSimple if you think this is an error.")
                                                    deleteTicketDialog.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                                                    deleteTicketDialog.create().show()
                                                    return
                                                }

                                                deleteTicketDialog.setMessage("Are you sure you wish to delete this transfer ticket?\n\nThis action cannot be undone")
                                            }

                                            deleteTicketDialog.setPositiveButton("Delete") { dialog, _ ->
                                                db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets/${item.id}").removeValue()
                                                dialog.dismiss()
                                            }
                                            deleteTicketDialog.setNegativeButton("Cancel") { dialog, _ ->
                                                dialog.dismiss()
                                            }
                                            deleteTicketDialog.create().show()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // No swipe background is drawn on the tank tab, and super is not called, so the
                // row is not shown moving there.
                if (selectedFuelTab == FuelInventorySortType.FuelTank) { return }

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    if (GeneralHelper.user.fuelInventoryEnabled()) {
                        val itemView = viewHolder.itemView
                        val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                        // The icon is a square one third of the row height, centred vertically.
                        // For a 90-pixel row, width is 30, and the delete icon spans from 60 to 30
                        // pixels inside the right edge and from 30 below the top to 30 above the
                        // bottom.
                        val width = height / 3

                        val p = Paint()
                        if (dX < 0) {
                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            // A left swipe paints the delete colour over the strip uncovered
                            // between the row's right edge and its shifted position.
                            val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                            c.drawRect(background,p)
                            val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val icon_dest = RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width)
                            c.drawBitmap(icon, null, icon_dest, p)
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        } else {
                            if (selectedFuelTab == FuelInventorySortType.Transfer) { return }

                            // The copy background is not drawn when the subscription has been
                            // checked and the fuel inventory feature is locked, and the row is not
                            // shown moving.
                            if (GeneralHelper.subscriptionCheckedStatus() && !GeneralHelper.checkIfFeatureUnlocked(Feature.InventoryFuel, context!!)) { return }
                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_copy, null)
                            val background = RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left + dX, itemView.bottom.toFloat())
                            c.drawRect(background,p)
                            val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_copy)
                            val icon_dest = RectF(itemView.left + width, itemView.top + width, itemView.left + 2 * width, itemView.bottom - width)
                            c.drawBitmap(icon, null, icon_dest, p)
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            }
        }
        ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView)
    }

    /**
     * Only outgoing tickets with a link can be read-only. Before the first full load they always
     * count as charged out; after it, the answer is whether chargedOutIds holds their linkId.
     */
    private fun linkedTicketActivityChargedOut(ticket: FuelTicket): Boolean {
        if (ticket.linkType != TicketLinkType.NoLink && ticket.type == TicketType.Outgoing) {
            if (!initialLoad) {
                return chargedOutIds.contains(ticket.linkId)
            }  else {
                // If we're here, then it means that we are grabbing the initial set of items & may not have the
                // chargedOut ids yet. Return true (readonly).
                return true
            }
        }

        return false
    }

    /**
     * The host activity receives taps on a tank, with its farm's id and name, and on a ticket,
     * with the read-only flag worked out here.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(fuelTank: FuelTank, farmId: String, farmName: String)
        fun onListFragmentInteraction(fuelTicket: FuelTicket, readOnly: Boolean)
    }
}
