/*
 * Shows grain inventory as tabbed, sectioned lists of silos, ingoing, outgoing and transfer
 * tickets, contracts and per-cultivar totals, and keeps them live from Firebase Realtime Database
 * listeners. onStart attaches listeners for farms (and each farm's silos), tickets and contracts.
 * Child events update in-memory lists, and value events clear per-source load flags so that
 * checkInitialLoadComplete can rebuild silo tickets, contract tickets and cultivar totals once all
 * data has arrived. reloadTable does nothing until that first rebuild, then calls createSections,
 * which turns the selected tab's list, or the search results in filteredItems, into adapter
 * sections grouped by farm or by day. The search box and the filter row list fill filteredItems,
 * and swipes on rows open delete or copy dialogs that write straight to the database.
 */
package com.milenia.farmsimple.inventory.grain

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
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentGrainListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.general.SearchFilterRecyclerViewAdapter
import com.milenia.farmsimple.models.assets.CultivarTotal
import com.milenia.farmsimple.models.assets.Cultivars
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.assets.SiloStatus
import com.milenia.farmsimple.models.assets.ViewPermissionsMap
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.ContractStatus
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * The host activity must implement OnListFragmentInteractionListener, because onAttach throws
 * otherwise. It must also be a MainActivity, because the fragment casts requireActivity() to that
 * type to show, hide, colour and enable the floating action button. All lists and flags below are
 * plain fields, so they survive a view being destroyed and recreated while the fragment instance
 * lives; onCreateView uses initialLoad to choose between resetting them and redisplaying them.
 */
class GrainFragment : BaseFragment() {

    /**
     * View binding backing field. It is inflated in onCreateView only when null and cleared in
     * onDestroyView, so the non-null binding accessor below throws if it is read outside that
     * window, for example from a database callback that arrives after the view is gone.
     */
    private var _binding: FragmentGrainListBinding? = null
    private val binding get() = _binding!!

    /**
     * Root database reference. Every path this fragment reads or writes is built under
     * "subscribers/<subscription id>/" from GeneralHelper.getSubscription().
     */
    private val db = FirebaseDatabase.getInstance().reference
    /**
     * One sectioned adapter serves every list tab. createSections empties its sectionsMap and
     * refills it for the selected tab, so the adapter never holds sections from two tabs at once.
     */
    private val adapter = FsSectionedRecyclerViewAdapter()
    /**
     * Set in onAttach and cleared in onDetach. It is passed into each section so taps on rows
     * reach the host, and reloadTable uses it to open the item named by
     * GeneralHelper.getItemToOpenId.
     */
    private var mListener: OnListFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    private var totalsRecyclerView: RecyclerView? = null
    private var searchFilterRecyclerView: RecyclerView? = null

    /**
     * These three lists are cleared at the start of createSections; the sections that are actually
     * displayed are the ones held in adapter.sectionsMap.
     */
    private val siloSections = ArrayList<SiloSection>()
    private val grainSections = ArrayList<GrainSection>()
    private val contractSections = ArrayList<ContractSection>()

    /**
     * Display preferences, read from shared preferences in onCreateView and refreshView, with a
     * default of true when unset. They decide whether archived silos, planned contracts and
     * completed contracts get rows; in-progress contracts are always shown.
     */
    private var showArchivedSilos = true
    private var showPlannedContracts = true
    private var showCompletedContracts = true
    /**
     * searching is true from the search icon click until the search view closes. While it is set,
     * createSections reads filteredItems instead of the full lists and setAddFab hides the button.
     * filtering is true once a filter row has been picked or a query typed; the next tap on the
     * filter row then clears the filter instead of choosing one.
     */
    private var searching = false
    private var filtering = false
    /**
     * settlementEnabled is computed once on first load from the grain-contracts feature and
     * permission. Only when it is set can the outgoing tab toggle sortByTicketDate: true groups
     * outgoing tickets by ticket date, false groups them by payment date.
     */
    private var settlementEnabled = false
    private var sortByTicketDate = true

    /**
     * Currently shown tab. Because it is a field it survives view recreation, and onCreateView
     * reselects the tab at this ordinal.
     */
    private var selectedGrainTab = StorageSortType.Silos
    /**
     * Each Farm keeps its own silos list, filled by the per-farm silo listener created in
     * setupFarmObservers.
     */
    private val farms = ArrayList<Farm>()
    /**
     * Active tickets split by type. Only tickets whose status is Active are added, and a ticket
     * that becomes inactive through an add event is removed again.
     */
    private val ingoingTickets = ArrayList<Ticket>()
    private val outgoingTickets = ArrayList<Ticket>()
    /**
     * Non-active outgoing tickets that carry a contract id, kept once per id. They are used only
     * to build contract totals in checkInitialLoadComplete, never for the list display.
     */
    private val closedOutgoingTickets = ArrayList<Ticket>()
    private val transferTickets = ArrayList<Ticket>()
    /**
     * Tickets that have no silo to sit in. It is rebuilt from scratch whenever the silos tab
     * builds its sections, and it is patched by ticket change and remove events in between.
     */
    private val unassignedTickets = ArrayList<Ticket>()
    private val contracts = ArrayList<Contract>()
    /**
     * One CultivarTotal per cultivar, created in cultivarsList order on first load. Silos and open
     * contracts are added to these totals in checkInitialLoadComplete, and the totals tab copies
     * them into totalsAdapter.
     */
    private val cultivarTotals = ArrayList<CultivarTotal>()
    /**
     * The order of this list fixes the ordinals of the cultivar filter rows, so resetGrainFilter
     * and onListInteraction must walk it the same way.
     */
    private val cultivarsList = Cultivars(true, false)

    /**
     * initialLoad stays true until checkInitialLoadComplete finishes its first rebuild; while it
     * is set, reloadTable and sortRecords do nothing and ticket adds skip silo updates. The other
     * three flags start true and are cleared by the value listeners once each source has delivered
     * its first snapshot.
     */
    private var initialLoad = true
    private var farmsInitialLoad = true
    private var ticketsInitialLoad = true
    private var contractsInitialLoad = true

    /**
     * Query handed to filterGrain when a filter row is tapped. An empty query matches every text
     * field, because contains("") is true for any string.
     */
    private var filterQuery = ""
    /**
     * Active filter: the type plus, for the Cultivar type, the chosen cultivar. filteredItems
     * holds Farm copies, tickets or contracts for the current tab, and filterGrain clears and
     * refills it on every call.
     */
    private var grainFilter = GrainFilter()
    private val filteredItems = ArrayList<Any>()

    /**
     * Tapping a total looks up its CultivarTotal by cultivar id and opens
     * CultivarTotalDetailActivity with it as the "cultivar_total" extra. An id with no match is
     * ignored.
     */
    private val totalsAdapter = CultivarTotalsRecyclerViewAdapter(
        object : CultivarTotalsRecyclerViewAdapter.OnTotalsInteractionListener {
            override fun onTotalsInteractionListener(cultivarId: String) {
                val cultivarTotal = cultivarTotals.find { it.cultivarId == cultivarId }
                if (cultivarTotal != null) {
                    val intent = Intent(context, CultivarTotalDetailActivity::class.java)
                    intent.putExtra("cultivar_total", cultivarTotal)
                    startActivity(intent)
                }
            }
        })

    /**
     * Handles taps on the filter rows shown during search. Each row carries an ordinal that
     * encodes either a filter type or a cultivar position, as written by resetGrainFilter.
     */
    private val searchFilterAdapter = SearchFilterRecyclerViewAdapter(
        object : SearchFilterRecyclerViewAdapter.OnListInteractionListener {
            override fun onListInteraction(ordinal: Int) {
                // While a filter is active, a tap on any row clears it, restores the full choice
                // list and hides the results until a new choice or query arrives.
                if (filtering) {
                    grainFilter.type = GrainFilterType.NoFilter
                    grainFilter.cultivar = null
                    resetGrainFilter()
                    recyclerView!!.visibility = View.GONE
                    filtering = false
                } else {
                    // Ordinals at or above Cultivar.ordinal are cultivar rows, and the offset
                    // counts into cultivarsList.items. For example, Cultivar.ordinal + 2 selects
                    // the third cultivar. An offset past the end of the list leaves
                    // grainFilter.cultivar as it was.
                    if (ordinal >= GrainFilterType.Cultivar.ordinal) {
                        grainFilter.type = GrainFilterType.Cultivar
                        var index = ordinal - GrainFilterType.Cultivar.ordinal
                        for (cultivar in cultivarsList.items) {
                            if (index == 0) {
                                grainFilter.cultivar = cultivar
                                break
                            }
                            index--
                        }
                    } else {
                        // Lower ordinals are converted back through GrainFilterType.valueOf; an
                        // ordinal it does not recognise falls back to NoFilter.
                        grainFilter.type = GrainFilterType.valueOf(ordinal) ?: GrainFilterType.NoFilter
                        grainFilter.cultivar = null
                    }
                    // Collapse the choices to the chosen row, show the results list and rerun the
                    // search for the current tab with the stored query.
                    setGrainFilter(grainFilter)
                    recyclerView!!.visibility = View.VISIBLE
                    filterGrain(filterQuery)
                    filtering = true
                }
            }})

    /**
     * Rebuilds the filter choices: first a NoFilter row, then one row per cultivar with ordinal
     * Cultivar.ordinal + its position, matching the decoding in onListInteraction. A single
     * GrainFilter is reused and retargeted before each row, so each row's image, text and colour
     * come from that filter's current setting. It uses requireView and so needs a live view.
     */
    fun resetGrainFilter() {
        requireView().findViewById<TextView>(R.id.search_filter_header_text).text = "Filter search by"

        val filter = GrainFilter()
        searchFilterAdapter.clearFilterItems()
        filter.type = GrainFilterType.NoFilter
        filter.cultivar = null
        searchFilterAdapter.addFilterItem(GrainFilterType.NoFilter.ordinal, filter.image(), filter.string(), filter.colour())
        filter.type = GrainFilterType.Cultivar
        var index = 0
        for (c in cultivarsList.items) {
            filter.cultivar = c
            searchFilterAdapter.addFilterItem(filter.type.ordinal + index, filter.image(), filter.string(), filter.colour())
            index++
        }
        searchFilterAdapter.notifyDataSetChanged()
    }

    /**
     * Replaces the choice list with the single active filter row. Its ordinal is
     * filter.type.ordinal, so a cultivar filter row always carries Cultivar.ordinal; that is
     * harmless, because a tap while filtering only clears the filter.
     */
    internal fun setGrainFilter(filter: GrainFilter) {
        requireView().findViewById<TextView>(R.id.search_filter_header_text).text = "Search filtered by"
        searchFilterAdapter.clearFilterItems()
        searchFilterAdapter.addFilterItem(filter.type.ordinal, filter.image(), filter.string(), filter.colour())
        searchFilterAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opts in to the options menu so onCreateOptionsMenu can add the search view.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate only when no binding exists. The binding is nulled in onDestroyView, so each new
        // view gets a fresh one.
        if (_binding == null) {
            _binding = FragmentGrainListBinding.inflate(inflater, container, false)
        }
        val view = binding.root

        // Retrieve the settings
        val prefs = requireContext().getSharedPreferences(
            "com.milenia.farmsimple", Context.MODE_PRIVATE)
        // The same three keys and defaults are read again in refreshView, so the two must change
        // together.
        showArchivedSilos = prefs.getBoolean("showArchivedSilosInventory", true)
        showPlannedContracts = prefs.getBoolean("showPlannedContracts", true)
        showCompletedContracts = prefs.getBoolean("showCompletedContracts", true)

        // Every list tab records itself in selectedGrainTab, shows the item list, hides the totals
        // list and rebuilds sections. The totals branches instead swap the two lists, copy
        // cultivarTotals into totalsAdapter and hide the button, since totals cannot be added to.
        val onTabSelectedListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == StorageSortType.Silos.ordinal) {
                    selectedGrainTab = StorageSortType.Silos
                    binding.grainItemList.visibility = View.VISIBLE
                    binding.totalsList.visibility = View.GONE
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == StorageSortType.Ingoing.ordinal) {
                    selectedGrainTab = StorageSortType.Ingoing
                    view.findViewById<RecyclerView>(R.id.grainItemList).visibility = View.VISIBLE
                    view.findViewById<RecyclerView>(R.id.totals_list).visibility = View.GONE
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == StorageSortType.Outgoing.ordinal) {
                    selectedGrainTab = StorageSortType.Outgoing
                    // When settlement is enabled, entering the outgoing tab always starts from
                    // ticket-date grouping and shows the clock label.
                    if (settlementEnabled) {
                        sortByTicketDate = true
                        tab.text = "Outgoing 🕒"
                    }
                    view.findViewById<RecyclerView>(R.id.grainItemList).visibility = View.VISIBLE
                    view.findViewById<RecyclerView>(R.id.totals_list).visibility = View.GONE
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == StorageSortType.Transfer.ordinal) {
                    selectedGrainTab = StorageSortType.Transfer
                    view.findViewById<RecyclerView>(R.id.grainItemList).visibility = View.VISIBLE
                    view.findViewById<RecyclerView>(R.id.totals_list).visibility = View.GONE
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == StorageSortType.Contracts.ordinal) {

                    // When the user lacks the contracts permission, that tab is removed below, so
                    // the tab now at the Contracts position is the totals tab. This branch
                    // therefore shows totals rather than contracts.
                    if (!GeneralHelper.getUser().hasViewPermission(ViewPermissionsMap.GrainContracts)) {
                        selectedGrainTab = StorageSortType.Totals
                        view.findViewById<RecyclerView>(R.id.grainItemList).visibility = View.GONE
                        view.findViewById<RecyclerView>(R.id.totals_list).visibility = View.VISIBLE
                        totalsAdapter.clearCultivarTotals()
                        for (cultivarTotal in cultivarTotals)
                            totalsAdapter.addCultivarTotal(cultivarTotal)
                        totalsAdapter.notifyDataSetChanged()
                        (requireActivity() as MainActivity).setFabVisibility(View.GONE)
                    } else {
                        selectedGrainTab = StorageSortType.Contracts
                        view.findViewById<RecyclerView>(R.id.grainItemList).visibility = View.VISIBLE
                        view.findViewById<RecyclerView>(R.id.totals_list).visibility = View.GONE
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                } else if (tab.position == StorageSortType.Totals.ordinal){
                    selectedGrainTab = StorageSortType.Totals
                    view.findViewById<RecyclerView>(R.id.grainItemList).visibility = View.GONE
                    view.findViewById<RecyclerView>(R.id.totals_list).visibility = View.VISIBLE
                    totalsAdapter.clearCultivarTotals()
                    for (cultivarTotal in cultivarTotals)
                        totalsAdapter.addCultivarTotal(cultivarTotal)
                    totalsAdapter.notifyDataSetChanged()
                    (requireActivity() as MainActivity).setFabVisibility(View.GONE)
                }
            }

            // With settlement enabled, reselecting the outgoing tab flips between ticket-date
            // grouping (clock label) and payment-date grouping (receipt label). addTicketToSection
            // reads sortByTicketDate to choose the date.
            override fun onTabReselected(tab: TabLayout.Tab) {
                if (settlementEnabled) {
                    if (selectedGrainTab == StorageSortType.Outgoing) {
                        if (tab.position == StorageSortType.Outgoing.ordinal) {
                            sortByTicketDate = !sortByTicketDate
                            if (sortByTicketDate)
                                tab.text = "Outgoing 🕒"
                            else
                                tab.text = "Outgoing 🧾"

                            createSections()
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }

            // Leaving the outgoing tab resets its grouping and plain label, so payment-date
            // grouping never carries over to a later visit.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                if (tab.position == StorageSortType.Outgoing.ordinal) {
                    sortByTicketDate = true
                    tab.text = "Outgoing"
                }
            }
        }
        val tabLayout = view.findViewById<TabLayout>(R.id.grainTabLayout)
        // Removing the contracts tab shifts every later tab down by one position. That is why
        // onTabSelected maps the Contracts position to totals when the permission is missing.
        if (!GeneralHelper.getUser().hasViewPermission(ViewPermissionsMap.GrainContracts)) {
            tabLayout.removeTabAt(StorageSortType.Contracts.ordinal)
        }
        tabLayout.addOnTabSelectedListener(onTabSelectedListener)
        // The listener is added before the saved tab is reselected, so the selection runs through
        // onTabSelected and sets up the lists for that tab.
        val tab = tabLayout.getTabAt(selectedGrainTab.ordinal)
        tab?.select()

        // Set the adapter
        recyclerView = binding.grainItemList
        // Three lists share this view. The main item list uses the sectioned adapter; the totals
        // and filter lists start hidden and are shown only by the totals tab and by search.
        recyclerView!!.layoutManager = LinearLayoutManager(view.context)
        recyclerView!!.adapter = adapter
        totalsRecyclerView = binding.totalsList
        totalsRecyclerView!!.layoutManager = LinearLayoutManager(view.context)
        totalsRecyclerView!!.adapter = totalsAdapter
        totalsRecyclerView!!.visibility = View.GONE
        searchFilterRecyclerView = binding.searchFilterList
        searchFilterRecyclerView!!.layoutManager = LinearLayoutManager(view.context)
        searchFilterRecyclerView!!.adapter = searchFilterAdapter
        searchFilterRecyclerView!!.visibility = View.GONE

        // initSwipe attaches to recyclerView, so it must run after recyclerView is assigned above.
        initSwipe()

        val activity = requireActivity() as MainActivity
        activity.setFabColour(R.color.colorPrimary)

        // On the first creation, all data is reset and the progress view is shown; the listeners
        // started in onStart will fill the lists. On later creations, the retained data is shown
        // at once through reloadTable.
        if (initialLoad) {
            // settlementEnabled is fixed here, from the user's state at first load, and is not
            // recomputed when the view is recreated.
            settlementEnabled = GeneralHelper.getUser().grainContractsEnabled() &&
                    GeneralHelper.getUser().hasViewPermission(ViewPermissionsMap.GrainContracts)
            farms.clear()
            siloSections.clear()
            grainSections.clear()
            contractSections.clear()
            cultivarTotals.clear()
            // Seed one empty total per cultivar; checkInitialLoadComplete adds silos and contracts
            // to them.
            for (cultivar in cultivarsList.items) {
                val cultivarTotal = CultivarTotal(cultivar.id, cultivar.name, cultivar.grainWeight)
                cultivarTotals.add(cultivarTotal)
            }
            adapter.sectionsMap.clear()
            filteredItems.clear()
            farmsInitialLoad = true
            ticketsInitialLoad = true
            contractsInitialLoad = true
            initialLoad = true
            // The progress view stays up, and the list stays hidden, until reloadTable runs after
            // checkInitialLoadComplete sets initialLoad to false.
            binding.grainProgress.visibility = View.VISIBLE
            recyclerView!!.visibility = View.GONE

            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        else {
            reloadTable()
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drop the binding so the destroyed view tree can be released. onCreateView inflates a new
        // one next time.
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fail fast when the host cannot receive row taps, since sections and reloadTable rely on
        // mListener.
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
        // Listeners are attached every time the fragment starts. Each child listener skips ids
        // already in its list, so children replayed by a repeated attach do not create duplicates.
        setupFarmObservers()
        setupTicketObservers()
        setupContractObservers()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The search view comes from the main_jobs menu. Opening it enters search mode and hides
        // the button, each text change reruns the filter, and submit is consumed without further
        // action. Closing returns false so SearchView still performs its default close, and the
        // button returns only on tabs that have one.
        inflater.inflate(R.menu.main_jobs, menu)
        val searchManager =
            requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu.findItem(R.id.feature_search).actionView as SearchView
        searchView.setSearchableInfo(
            searchManager.getSearchableInfo(requireActivity().componentName)
        )

        val fragment = this
        searchView.setOnSearchClickListener(View.OnClickListener {
            fragment.startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextChange(newText: String): Boolean {
                fragment.searchQuery(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }
        })

        searchView.setOnCloseListener(object: SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                fragment.stopSearch()
                if (selectedGrainTab != StorageSortType.Silos && selectedGrainTab != StorageSortType.Totals)
                    (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                return false
            }
        })
    }

    fun reloadTable() {
        // Refresh the table
        if (!initialLoad) {
            // This view work can run from a database callback while the fragment has no view, and
            // requireView then throws IllegalStateException. The catch skips only the display
            // part; the open-item step below still runs.
            try {
                requireView().findViewById<View>(R.id.grain_progress).visibility = View.GONE
                requireView().findViewById<View>(R.id.grainItemList).visibility = View.VISIBLE
                createSections()
                adapter.notifyDataSetChanged()
                // The add button stays hidden during search and on the silos and totals tabs,
                // which have no add action.
                if (!searching && selectedGrainTab != StorageSortType.Silos && selectedGrainTab != StorageSortType.Totals)
                    (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            } catch (ex: Throwable) {
            }
            // Open the detail view of the item to open, if there is one in the selected tab
            val openId = GeneralHelper.getItemToOpenId()
            // The id is looked up only in the selected tab's list, so an item to open that belongs
            // to another tab is ignored until that tab is shown.
            when (selectedGrainTab) {
                // Silos are found by scanning every farm. The listener receives both the silo and
                // the farm that holds it.
                StorageSortType.Silos -> {
                    var openSilo: Silo? = null
                    var openFarm: Farm? = null
                    for (farm in farms) {
                        val silo = farm.silos.find { it.id == openId }
                        if (silo != null) {
                            openFarm = farm
                            openSilo = silo
                            break
                        }
                    }
                    if (openSilo != null)
                        mListener?.onListFragmentInteraction(openSilo, openFarm!!)
                }
                StorageSortType.Ingoing -> {
                    val openTicket = ingoingTickets.find { it.id == openId }
                    if (openTicket != null)
                        mListener?.onListFragmentInteraction(openTicket)
                }
                StorageSortType.Outgoing -> {
                    val openTicket = outgoingTickets.find { it.id == openId }
                    if (openTicket != null)
                        mListener?.onListFragmentInteraction(openTicket)
                }
                StorageSortType.Transfer -> {
                    val openTicket = transferTickets.find { it.id == openId }
                    if (openTicket != null)
                        mListener?.onListFragmentInteraction(openTicket)
                }
                StorageSortType.Contracts -> {
                    val openContract = contracts.find { it.id == openId }
                    if (openContract != null)
                        mListener?.onListFragmentInteraction(openContract)
                }
                else -> {}
            }
        }
    }

    /**
     * Rereads the three display preferences and rebuilds the list, so changes to the settings take
     * effect without a new data load.
     */
    fun refreshView() {
        val prefs = requireContext().getSharedPreferences(
            "com.milenia.farmsimple", Context.MODE_PRIVATE)
        showArchivedSilos = prefs.getBoolean("showArchivedSilosInventory", true)
        showPlannedContracts = prefs.getBoolean("showPlannedContracts", true)
        showCompletedContracts = prefs.getBoolean("showCompletedContracts", true)
        reloadTable()
    }

    fun createSections() {
        // The adapter's sections are emptied first, so each call builds the whole list for the
        // current tab from scratch.
        siloSections.clear()
        grainSections.clear()
        contractSections.clear()
        adapter.sectionsMap.clear()
        if (!searching) {
            when (selectedGrainTab) {
                StorageSortType.Silos -> {
                    // On the silos tab, the unassigned tickets are recomputed. A ticket counts
                    // when it is a Normal ticket with no silo id, a MultipleSilos ticket with no
                    // silo entries, or a transfer missing either end. Other subtypes, such as
                    // outgoing from a paddock, are never counted.
                    unassignedTickets.clear()
                    for (ticket in ingoingTickets) {
                        if ((ticket.subType == TicketSubType.Normal && ticket.siloId.isEmpty())
                                || (ticket.subType == TicketSubType.MultipleSilos && ticket.ticketSilos.size == 0)) { // check for empty silos
                            unassignedTickets.add(ticket)
                        }
                    }
                    for (ticket in outgoingTickets) {
                        if ((ticket.subType == TicketSubType.Normal && ticket.siloId.isEmpty())
                            || (ticket.subType == TicketSubType.MultipleSilos && ticket.ticketSilos.size == 0)) { // check for empty silos
                            unassignedTickets.add(ticket)
                        }
                    }
                    for (ticket in transferTickets) {
                        if (ticket.fromSiloId.isEmpty() || ticket.siloId.isEmpty()) { // check for empty silos
                            unassignedTickets.add(ticket)
                        }
                    }
                    // The unassigned section is added before any farm section and appears even
                    // when empty, showing a count of 0 and a weight of 0.
                    addUnassignedTicketsToSection()

                    // Archived farms and farms the user cannot access get no section; archived
                    // silos are filtered later in addSiloToSection.
                    for (farm in farms) {
                        if (!farm.archived && GeneralHelper.getUser().hasAccessToFarm(farm.id)) {
                            for (silo in farm.silos)
                                addSiloToSection(farm.name, silo)
                        }
                    }
                }
                // Ticket tabs list only tickets whose silos the user may access, as decided by
                // hasAccessToSilos against the loaded farms.
                StorageSortType.Ingoing -> {
                    for (ticket in ingoingTickets)
                        if (GeneralHelper.getUser().hasAccessToSilos(ticket, farms))
                            addTicketToSection(ticket)
                }
                StorageSortType.Outgoing -> {
                    for (ticket in outgoingTickets)
                        if (GeneralHelper.getUser().hasAccessToSilos(ticket, farms))
                            addTicketToSection(ticket)
                }
                StorageSortType.Transfer -> {
                    for (ticket in transferTickets)
                        if (GeneralHelper.getUser().hasAccessToSilos(ticket, farms))
                            addTicketToSection(ticket)
                }
                // Contracts are not filtered by access here; addContractToSection filters them by
                // status and the display preferences.
                StorageSortType.Contracts -> {
                    for (contract in contracts)
                        addContractToSection(contract)
                }
                else -> {

                }
            }
        }
        else {
            // In search mode, filteredItems was built by filterGrain for the current tab. The type
            // checks keep only items of the kind this tab expects, and the same access rules as
            // the full lists apply.
            when (selectedGrainTab) {
                StorageSortType.Silos -> {
                    for (item in filteredItems) {
                        if (item is Farm && !item.archived && GeneralHelper.getUser().hasAccessToFarm(item.id)) {
                            for (silo in item.silos)
                                addSiloToSection(item.name, silo)
                        }
                    }
                }
                StorageSortType.Ingoing -> {
                    for (item in filteredItems) {
                        if (item is Ticket) {
                            if (GeneralHelper.getUser().hasAccessToSilos(item, farms))
                                addTicketToSection(item)
                        }
                    }
                }
                StorageSortType.Outgoing -> {
                    for (item in filteredItems) {
                        if (item is Ticket) {
                            if (GeneralHelper.getUser().hasAccessToSilos(item, farms))
                                addTicketToSection(item)
                        }
                    }
                }
                StorageSortType.Transfer -> {
                    for (item in filteredItems) {
                        if (item is Ticket) {
                            if (GeneralHelper.getUser().hasAccessToSilos(item, farms))
                                addTicketToSection(item)
                        }
                    }
                }
                StorageSortType.Contracts -> {
                    for (item in filteredItems) {
                        if (item is Contract)
                            addContractToSection(item)
                    }
                }
                else -> {}
            }
        }
        // The button state and sort order are applied after every rebuild, whichever branch ran.
        setAddFab(selectedGrainTab)
        sortRecords()
    }

    /**
     * Sums the amount of every unassigned ticket, of any type, into one header. For example,
     * tickets of 10.5 and 4.5 give a count of 2 and a weight of 15.0.
     */
    private fun addUnassignedTicketsToSection() {
        var weight = 0.0
        for (ticket in unassignedTickets)
            weight += ticket.amount
        val unassignedTicketSection = SiloSection(mListener)
        unassignedTicketSection.setUnassignedTicketsSection(unassignedTickets.size, weight)
        adapter.addSection(unassignedTicketSection)
    }

    private fun addSiloToSection(farmName: String, silo: Silo?) {
        // Silo.status holds an int, so the archived check compares it with
        // SiloStatus.Archived.ordinal. A null silo is skipped.
        if (silo == null || (silo.status == SiloStatus.Archived.ordinal && !showArchivedSilos))
            return
        var added = false
        // Sections are matched by title against the farm name, so two farms with the same name
        // share one section. On this tab every section in the map is a SiloSection, which the cast
        // relies on.
        for ((_, s) in adapter.sectionsMap) {
            if (farmName == (s as SiloSection).title) {
                addRecordToSection(s.itemList, silo)
                added = true
            }
        }
        // The first silo of a farm creates that farm's section. setSection is given the full farms
        // list together with the name.
        if (!added) {
            val section = SiloSection(mListener)
            section.setSection(farmName, farms)
            section.itemList.add(silo)
            adapter.addSection(section)
        }
    }

    /**
     * Ticket tabs and the contracts tab show the button, enabled according to the grain-inventory
     * or grain-contracts feature respectively; every other case hides it. requireActivity throws
     * once the fragment is detached, and the catch turns that into no change.
     */
    private fun setAddFab(tab: StorageSortType) {
        try {
            if (searching) {
                (requireActivity() as MainActivity).setFabVisibility(View.GONE)
            } else {
                when (tab) {
                    StorageSortType.Ingoing, StorageSortType.Outgoing, StorageSortType.Transfer -> {
                        (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                        (requireActivity() as MainActivity).setFabEnabled(GeneralHelper.getUser().grainInventoryEnabled())
                    }
                    StorageSortType.Contracts -> {
                        (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                        (requireActivity() as MainActivity).setFabEnabled(GeneralHelper.getUser().grainContractsEnabled())
                    }
                    else ->
                        (requireActivity() as MainActivity).setFabVisibility(View.GONE)
                }
            }
        } catch (ex: Throwable) {
        }
    }

    /**
     * Keeps a farm's silos in name order after every insert, with null names first. For example,
     * adding B to [A, C] gives [A, B, C].
     */
    private fun addRecordToSection(siloList: ArrayList<Silo?>, silo: Silo) {
        siloList.add(silo)
        siloList.sortWith(compareBy { it?.name })
    }

    private fun addTicketToSection(ticket: Ticket) {
        // Payment dates are used only on the outgoing tab, with settlement enabled and the receipt
        // toggle active; everywhere else the ticket date groups the rows.
        val byPaymentDate: Boolean = settlementEnabled && selectedGrainTab == StorageSortType.Outgoing && !sortByTicketDate
        // Dates are stored as seconds in a Double and multiplied by 1000 into milliseconds. For
        // example, 1.7e9 seconds becomes 1.7e12 milliseconds. The fraction is dropped by toLong.
        var ticketDate = Date((ticket.date * 1000).toLong())
        if (byPaymentDate)
            ticketDate = Date((ticket.paymentDate * 1000).toLong())
        val ticketCal = Calendar.getInstance()
        ticketCal.time = ticketDate
        var added = false
        for ((_, s) in adapter.sectionsMap) {
            val sectionCal = Calendar.getInstance()
            sectionCal.time = (s as GrainSection).date
            // Same day means the same YEAR and DAY_OF_YEAR in the device's default calendar and
            // time zone. So a ticket at 23:00 and one at 01:00 the next day fall into separate
            // sections.
            if (ticketCal[Calendar.YEAR] == sectionCal[Calendar.YEAR] && ticketCal[Calendar.DAY_OF_YEAR] == sectionCal[Calendar.DAY_OF_YEAR]) {
                addRecordToSection(s.itemList, ticket)
                added = true
            }
        }
        if (!added) {
            val section = GrainSection(mListener)
            // A date at or before the epoch shows as NONE. For example, a ticket whose paymentDate
            // is 0 lands under NONE when outgoing tickets are grouped by payment date.
            val dateStr: String = if (ticketDate.time > 0) {
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(ticketDate)
            } else {
                "NONE"
            }
            // The section also receives farms, contracts and the payment-date flag. The adapter
            // re-sorts its sections each time a new day section appears.
            section.setSection(ticketDate, dateStr, farms, contracts, byPaymentDate)
            section.itemList.add(ticket)
            adapter.addSection(section)
            adapter.sortByName(false)
        }
    }

    /**
     * Keeps a day's tickets newest first. For example, dates 100, 300 and 200 end up as 300, 200,
     * 100.
     */
    private fun addRecordToSection(ticketList: ArrayList<Ticket>, ticket: Ticket) {
        ticketList.add(ticket)
        if (ticketList.size > 1)
            ticketList.sortByDescending { it.date }
    }

    private fun addContractToSection(contract: Contract) {
        // In-progress contracts always show. Planned and completed contracts show only when their
        // preference is on, and any other status never shows.
        if (!((contract.status == ContractStatus.Planned && showPlannedContracts) ||
                    (contract.status == ContractStatus.Completed && showCompletedContracts) ||
                    (contract.status == ContractStatus.InProgress)))
            return
        // Contracts are grouped by start date, using the same seconds-to-milliseconds conversion
        // and same-day test as tickets. Unlike tickets, adding a new section does not trigger an
        // immediate re-sort; sortRecords orders the sections afterwards.
        val contractDate = Date((contract.startDate * 1000).toLong())
        val contractCal = Calendar.getInstance()
        contractCal.time = contractDate
        var added = false
        for ((_, s) in adapter.sectionsMap) {
            val sectionCal = Calendar.getInstance()
            sectionCal.time = (s as ContractSection).startDate
            if (contractCal[Calendar.YEAR] == sectionCal[Calendar.YEAR] && contractCal[Calendar.DAY_OF_YEAR] == sectionCal[Calendar.DAY_OF_YEAR]) {
                addRecordToSection(s.itemList, contract)
                added = true
            }
        }
        if (!added) {
            val section = ContractSection(mListener)
            val dateStr: String = if (contractDate.time > 0) {
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(contractDate)
            } else {
                "NONE"
            }
            section.setSection(contractDate, dateStr)
            section.itemList.add(contract)
            adapter.addSection(section)
        }
    }

    /**
     * Keeps a day's contracts in ascending id order, comparing the ids as strings.
     */
    private fun addRecordToSection(contractList: ArrayList<Contract>, contract: Contract) {
        contractList.add(contract)
        if (contractList.size > 1)
            contractList.sortBy { it.id }
    }

    private fun sortRecords() {
        // Skipped during initial load. Afterwards silo sections are ordered by name and every
        // other tab's sections by date, newest first.
        if (!initialLoad) {
            if (selectedGrainTab == StorageSortType.Silos)
                adapter.sortByName()
            else
                adapter.sortByDateDescending()
        }
    }

    // Search functionality

    private fun startSearch() {
        // Enters search mode: hides the tabs and results, shows the filter header with the full
        // choice list, and resets the filter. Results appear only after a query is typed or a
        // filter row is picked.
        requireView().findViewById<View>(R.id.grain_tab_view).visibility = View.GONE
        recyclerView!!.visibility = View.GONE
        requireView().findViewById<View>(R.id.search_filter_header).visibility = View.VISIBLE
        resetGrainFilter()
        searchFilterRecyclerView!!.visibility = View.VISIBLE
        searchFilterAdapter.notifyDataSetChanged()
        grainFilter.type = GrainFilterType.NoFilter
        grainFilter.cultivar = null
        filtering = false
        searching = true
    }

    private fun stopSearch() {
        // Leaves search mode and rebuilds the tab from the full lists. filtering and grainFilter
        // are left as they are; startSearch resets them on the next search.
        requireView().findViewById<View>(R.id.grain_tab_view).visibility = View.VISIBLE
        recyclerView!!.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.search_filter_header).visibility = View.GONE
        searchFilterRecyclerView!!.visibility = View.GONE
        searching = false
        reloadTable()
    }

    fun searchQuery(query: String) {
        // The first keystroke without a chosen filter collapses the choices to the current filter
        // row and marks filtering, so a later tap on that row clears the filter.
        if (!filtering) {
            setGrainFilter(grainFilter)
            filtering = true
        }
        filterGrain(query)
        recyclerView!!.visibility = View.VISIBLE
    }

    fun filterGrain(query: String) {
        // filteredItems is rebuilt from nothing for the selected tab, and reloadTable then shows
        // it. While initialLoad is true, reloadTable does nothing, so the results appear only once
        // the first load is complete.
        filteredItems.clear()
        when (selectedGrainTab) {
            StorageSortType.Silos -> filterSilos(query)
            StorageSortType.Contracts -> filterContracts(query)
            else -> filterTickets(query)
        }
        reloadTable()
    }

    /**
     * Checks each farm once. If the farm name matches the query, every silo of that farm is a
     * candidate; otherwise only silos whose own name matches are candidates. Matching silos are
     * appended to a copy of the farm, and the copy is kept only when its silos list is non-empty.
     */
    private fun filterSilos(query: String) {
        for (farm in farms) {
            val copyFarm: Farm = farm.copy()
            if (farm.name.contains(query, ignoreCase = true)) {
                for (silo in farm.silos) {
                    if (grainFilter.type == GrainFilterType.NoFilter)
                        copyFarm.silos.add(silo)
                    else {
                        // With a cultivar filter, a silo is kept only when its cultivar is found
                        // and has the same id as the filter's cultivar. In this farm-name branch,
                        // a silo whose cultivar cannot be found is dropped.
                        val cultivar = GeneralHelper.getCultivar(silo.cultivarId, cultivarsList.items)
                        if (cultivar != null && grainFilter.cultivar != null && cultivar.id == grainFilter.cultivar!!.id)
                            copyFarm.silos.add(silo)
                    }
                }
                if (copyFarm.silos.size > 0)
                    filteredItems.add(copyFarm)
            } else {
                for (silo in farm.silos) {
                    if (silo.name.contains(query, ignoreCase = true)) {
                        if (grainFilter.type == GrainFilterType.NoFilter)
                            copyFarm.silos.add(silo)
                        else {
                            val cultivar = GeneralHelper.getCultivar(silo.cultivarId, cultivarsList.items)
                            if (cultivar != null && grainFilter.cultivar != null) {
                                if (cultivar.id == grainFilter.cultivar!!.id)
                                    copyFarm.silos.add(silo)
                            }
                            else if (silo.contents.isNotEmpty()) {
                                if (silo.contents.contains(query, ignoreCase = true))
                                    copyFarm.silos.add(silo)
                            }
                        }
                    }
                }
                if (copyFarm.silos.size > 0)
                    filteredItems.add(copyFarm)
            }
        }
    }

    private fun filterTickets(query: String) {
        // Only the selected tab's ticket list is searched; any other tab searches an empty list.
        val ticketList = when (selectedGrainTab) {
            StorageSortType.Ingoing -> ingoingTickets
            StorageSortType.Outgoing -> outgoingTickets
            StorageSortType.Transfer -> transferTickets
            else -> ArrayList()
        }
        for (ticket in ticketList) {
            // A ticket matches when the query appears, ignoring case, in any of its text fields,
            // in one of its paddock names, or in the name of its farm or silo.
            if (ticket.product.contains(query, ignoreCase = true) ||
                ticket.transportCo.contains(query, ignoreCase = true) ||
                ticket.driverName.contains(query, ignoreCase = true) ||
                ticket.rego.contains(query, ignoreCase = true) ||
                ticket.externalDocketNo.contains(query, ignoreCase = true) ||
                ticket.settlementNo.contains(query, ignoreCase = true) ||
                (GeneralHelper.getTicketPaddockNames(ticket, farms).let { paddockNames ->
                    paddockNames.isNotEmpty() && paddockNames.any { it.contains(query, ignoreCase = true) }
                } || (GeneralHelper.getTicketFarm(ticket, farms)?.let { farm ->
                    GeneralHelper.getTicketSilo(ticket, farm)?.let { silo ->
                        farm.name.contains(query, ignoreCase = true) ||
                                silo.name.contains(query, ignoreCase = true)
                    }
                } ?: false))) {
                // With a cultivar filter, the ticket's cultivar id must equal the filter's. When
                // either cultivar cannot be resolved, the ticket's product text is matched against
                // the query instead.
                if (grainFilter.type == GrainFilterType.NoFilter) {
                    filteredItems.add(ticket)
                } else {
                    val cultivar = GeneralHelper.getCultivar(ticket.cultivarId, cultivarsList.items)
                    if (cultivar != null && grainFilter.cultivar != null) {
                        if (cultivar.id == grainFilter.cultivar!!.id)
                            filteredItems.add(ticket)
                    }
                    else if (ticket.product.isNotEmpty()) {
                        if (ticket.product.contains(query, ignoreCase = true))
                            filteredItems.add(ticket)
                    }
                }
            }
        }
    }

    private fun filterContracts(query: String) {
        for (contract in contracts) {
            var cultivarMatch = false
            // Because contains("") is always true, an empty query makes the buyer test pass, so
            // every contract passes this text stage. Otherwise a contract matches on its number,
            // buyer, destination or the name of any of its cultivars.
            if ((query.isNotEmpty() && contract.contractNo.contains(query, ignoreCase = true)) ||
                contract.buyer.contains(query, ignoreCase = true) ||
                contract.destination.contains(query, ignoreCase = true)) {
                cultivarMatch = true
            } else if (contract.cultivarIds.isNotEmpty()) {
                cultivarMatch = contract.cultivarIds.any { cultivarId ->
                    val cultivar = GeneralHelper.getCultivar(cultivarId, cultivarsList.items)
                        cultivar != null &&
                                cultivar.name.contains(query, ignoreCase = true)
                }
            }
            // Commodity text is a further way to match, checked only for a non-empty query.
            if (cultivarMatch || (query.isNotEmpty() && contract.commodity.contains(query, ignoreCase = true))) {
                if (grainFilter.type == GrainFilterType.NoFilter)
                    filteredItems.add(contract)
                else {
                    // With a cultivar filter, a contract is kept when any of its cultivar ids
                    // resolves to the filter's cultivar, or, when it has no cultivar ids, when its
                    // commodity matches the query. A non-NoFilter type with a null cultivar adds
                    // nothing.
                    if (grainFilter.cultivar != null) {
                        if (contract.cultivarIds.isNotEmpty()) {
                            for (cultivarId in contract.cultivarIds) {
                                val cultivar = GeneralHelper.getCultivar(cultivarId, cultivarsList.items)
                                if (cultivar != null && cultivar.id == grainFilter.cultivar!!.id) {
                                    filteredItems.add(contract)
                                    break
                                }
                            }
                        }
                        else if (query.isNotEmpty() && contract.commodity.contains(query, ignoreCase = true))
                            filteredItems.add(contract)
                    }
                }
            }
        }
    }

    private fun setupFarmObservers() {
        val loadFarmsRef = db.child("subscribers/${GeneralHelper.getSubscription().id}/farms")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Farms are built from their snapshots. An id already in the list is ignored, so a
                // repeated attach in onStart does not duplicate farms or their silo listeners.
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)
                val farmExists = farms.any { it.id == farm.id }
                if (farmExists) {
                    return
                }
                farms.add(farm)
                // Each farm's silos are watched at its own stored URL, independently of the farms
                // node.
                val loadSilosRef = FirebaseDatabase.getInstance()
                    .getReferenceFromUrl(farm.url).child("silos")
                val childEventListener = object : ChildEventListener {
                    override fun onChildAdded(
                        dataSnapshot: DataSnapshot,
                        previousChildName: String?
                    ) {
                        // New silos are appended once per id, and each one triggers reloadTable,
                        // which does nothing until the initial load is complete.
                        val silo = Silo(dataSnapshot.key!!, dataSnapshot)
                        var siloExists = false
                        for (s in farm.silos) {
                            if (s.id == silo.id) {
                                siloExists = true
                                break
                            }
                        }
                        if (siloExists) {
                            return
                        }
                        farm.silos.add(silo)
                        reloadTable()
                    }

                    override fun onChildChanged(
                        dataSnapshot: DataSnapshot,
                        previousChildName: String?
                    ) {
                        // A changed silo replaces the stored one with the same id; an unknown id
                        // is ignored.
                        val silo = Silo(dataSnapshot.key!!, dataSnapshot)
                        var index = -1
                        for ((i, s) in farm.silos.withIndex()) {
                            if (s.id == silo.id) {
                                index = i
                                break
                            }
                        }
                        if (index < 0) {
                            return
                        }
                        farm.silos[index] = silo
                        reloadTable()
                    }

                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                        val silo = Silo(dataSnapshot.key!!, dataSnapshot)
                        var index = -1
                        for ((i, s) in farm.silos.withIndex()) {
                            if (s.id == silo.id) {
                                index = i
                                break
                            }
                        }
                        if (index < 0) {
                            return
                        }
                        farm.silos.removeAt(index)
                        reloadTable()
                    }

                    override fun onChildMoved(
                        dataSnapshot: DataSnapshot,
                        previousChildName: String?
                    ) {
                    }

                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                loadSilosRef.orderByChild("name")
                    .addChildEventListener(childEventListener)
                appendChildFirebaseObserver(loadSilosRef, childEventListener)
                // The first silos snapshot clears this farm's load flag. Later snapshots fire on
                // every change under the farm's silos and rerun checkInitialLoadComplete, which
                // rebuilds all derived data.
                val valueListener = object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        farm.silosInitialLoad = false
                        checkInitialLoadComplete()
                    }
                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                loadSilosRef.addValueEventListener(valueListener)
                appendValueFirebaseObserver(loadSilosRef, valueListener)
            }
            // Changes, removals and moves of farms are ignored. A farm, once added, stays in the
            // list until onCreateView clears it on a fresh load.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        loadFarmsRef.orderByChild("name").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(loadFarmsRef, childEventListener)
        // Fires after the initial farm children and again on any change under farms; each time it
        // clears the farms flag and reruns checkInitialLoadComplete.
        val valueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        loadFarmsRef.addValueEventListener(valueListener)
        appendValueFirebaseObserver(loadFarmsRef, valueListener)
    }

    private fun setupTicketObservers() {
        val loadTicketsRef = db.child("subscribers/${GeneralHelper.getSubscription().id}/tickets")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val ticket = Ticket(dataSnapshot.key!!, dataSnapshot)
                // A non-active ticket is removed from its active list. If it was not in that list,
                // the handler stops there, except for outgoing tickets.
                if (ticket.status != TicketStatus.Active) {
                    if (ticket.type == TicketType.Ingoing) {
                        val ticketIndex = ingoingTickets.indexOfFirst { it.id == ticket.id }
                        if (ticketIndex > -1)
                            ingoingTickets.removeAt(ticketIndex)
                        else
                            return
                    } else if (ticket.type == TicketType.Outgoing) {
                        val ticketIndex = outgoingTickets.indexOfFirst { it.id == ticket.id }
                        val removed = ticketIndex > -1
                        if (removed)
                            outgoingTickets.removeAt(ticketIndex)
                        // Scan closed tickets
                        if (ticket.contractId.isNotEmpty()) {
                            val closedIndex = closedOutgoingTickets.indexOfFirst { it.id == ticket.id }
                            if (closedIndex == -1) {
                                closedOutgoingTickets.add(ticket)
                            }
                        }
                        if (!removed)
                            return
                    } else if (ticket.type == TicketType.Transfer) {
                        val ticketIndex = transferTickets.indexOfFirst { it.id == ticket.id }
                        if (ticketIndex > -1)
                            transferTickets.removeAt(ticketIndex)
                        else
                            return
                    } else
                        return
                } else {
                    // An active ticket is appended to its type's list, and an id already present
                    // ends the handler, so duplicates never enter.
                    if (ticket.type == TicketType.Ingoing) {
                        val ticketIndex = ingoingTickets.indexOfFirst { it.id == ticket.id }
                        if (ticketIndex == -1)
                            ingoingTickets.add(ticket)
                        else
                            return
                    } else if (ticket.type == TicketType.Outgoing) {
                        val ticketIndex = outgoingTickets.indexOfFirst { it.id == ticket.id }
                        if (ticketIndex == -1)
                            outgoingTickets.add(ticket)
                        else
                            return
                    } else if (ticket.type == TicketType.Transfer) {
                        val ticketIndex = transferTickets.indexOfFirst { it.id == ticket.id }
                        if (ticketIndex == -1)
                            transferTickets.add(ticket)
                        else
                            return
                    } else
                        return
                }
                // After the initial load, the silos touched by the ticket are collected: each silo
                // entry of a MultipleSilos ticket, or the silo of a Normal ticket plus, for a
                // transfer, its source silo.
                if (!initialLoad) {
                    val siloIds = ArrayList<String>()
                    if (ticket.subType == TicketSubType.MultipleSilos) {
                        for (ticketSilo in ticket.ticketSilos) {
                            if (ticketSilo.id.isNotEmpty())
                                siloIds.add(ticketSilo.id)
                        }
                    } else if (ticket.subType == TicketSubType.Normal) {
                        if (ticket.siloId.isNotEmpty())
                            siloIds.add(ticket.siloId)
                        // If transfer ticket then update from silo
                        if (ticket.type == TicketType.Transfer && ticket.fromSiloId.isNotEmpty()) {
                            siloIds.add(ticket.fromSiloId)
                        }
                    }
                    if (siloIds.isNotEmpty()) {
                        for (siloId in siloIds) {
                            for (farm in farms) {
                                val siloIndex = farm.silos.indexOfFirst { it.id == siloId }
                                if (siloIndex == -1)
                                    continue
                                // The ticket is added to or removed from each silo that exists.
                                // checkInitialLoadComplete then recomputes every silo's tickets
                                // from the lists, and it runs once per matching silo.
                                if (ticket.status == TicketStatus.Active)
                                    farm.silos[siloIndex].addTicket(ticket)
                                else
                                    farm.silos[siloIndex].removeTicket(ticket)
                                checkInitialLoadComplete()
                            }
                        }
                    }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val ticket = Ticket(dataSnapshot.key!!, dataSnapshot)
                // Only ingoing tickets already held are updated. Each branch compares the incoming
                // version with the stored one, so the stored copy is replaced only at the end.
                if (ticket.type == TicketType.Ingoing) {
                    val ticketIndex = ingoingTickets.indexOfFirst { it.id == ticket.id }
                    if (ticketIndex > -1) {
                        // Ticket subtype changed
                        if (ticket.subType != ingoingTickets[ticketIndex].subType) {
                            // New ticket subtype is multiple silos
                            if (ticket.subType == TicketSubType.MultipleSilos) {
                                // The ticket is attached to every silo it now lists. If it was
                                // Normal before, it is then detached from its old silo, or from
                                // the unassigned list when it had no silo.
                                for (ts in ticket.ticketSilos) {
                                    val silo = GeneralHelper.getSiloIdSilo(ts.id, farms)
                                    if (silo != null)
                                        silo.addTicket(ticket)
                                }
                                if (ingoingTickets[ticketIndex].subType == TicketSubType.Normal) {
                                    if (ingoingTickets[ticketIndex].siloId.isEmpty()) {
                                        val unassignedIndex = unassignedTickets.indexOfFirst { it.id == ticket.id }
                                        if (unassignedIndex > -1)
                                            unassignedTickets.removeAt(unassignedIndex)
                                    } else {
                                        val silo = GeneralHelper.getSiloIdSilo(ingoingTickets[ticketIndex].siloId, farms)
                                        if (silo != null)
                                            silo.removeTicket(ingoingTickets[ticketIndex])
                                    }
                                }
                            } else {
                                // New ticket subtype is normal
                                if (ticket.siloId.isEmpty()) {
                                    // As a Normal ticket without a silo, it replaces or joins its
                                    // entry in the unassigned list; with a silo, it is added
                                    // there. Any old multi-silo placements are removed afterwards.
                                    val unassignedIndex = unassignedTickets.indexOfFirst { it.id == ticket.id }
                                    if (unassignedIndex > -1)
                                        unassignedTickets[unassignedIndex] = ticket
                                    else
                                        unassignedTickets.add(ticket)
                                } else {
                                    val silo = GeneralHelper.getSiloIdSilo(ticket.siloId, farms)
                                    if (silo != null)
                                        silo.addTicket(ticket)
                                }
                                if (ingoingTickets[ticketIndex].subType == TicketSubType.MultipleSilos) {
                                    for (ts in ingoingTickets[ticketIndex].ticketSilos) {
                                        val silo = GeneralHelper.getSiloIdSilo(ts.id, farms)
                                        if (silo != null)
                                            silo.removeTicket(ingoingTickets[ticketIndex])
                                    }
                                }
                            }
                        } else {
                            // Ticket subtype is the same
                            if (ticket.subType == TicketSubType.MultipleSilos) {
                                // The silo lists are compared both ways. For example, old silos
                                // [A, B] and new silos [B, C] remove the ticket from A and add it
                                // to C, leaving B untouched. An empty new list puts the ticket
                                // into the unassigned list.
                                if (ingoingTickets[ticketIndex].ticketSilos.isEmpty()) {
                                    val unassignedIndex = unassignedTickets.indexOfFirst { it.id == ticket.id }
                                    if (unassignedIndex > -1)
                                        unassignedTickets.removeAt(unassignedIndex)
                                } else {
                                    for (ticketSilo in ingoingTickets[ticketIndex].ticketSilos) {
                                        var find = -1
                                        for ((i, ts) in ticket.ticketSilos.withIndex()) {
                                            if (ts.id == ticketSilo.id) {
                                                find = i
                                                break
                                            }
                                        }
                                        if (find < 0) {
                                            val silo = GeneralHelper.getSiloIdSilo(ticketSilo.id, farms)
                                            if (silo != null)
                                                silo.removeTicket(ingoingTickets[ticketIndex])
                                        }
                                    }
                                }
                                if (ticket.ticketSilos.isEmpty()) {
                                    val unassignedIndex = unassignedTickets.indexOfFirst { it.id == ticket.id }
                                    if (unassignedIndex > -1)
                                        unassignedTickets[unassignedIndex] = ticket
                                    else
                                        unassignedTickets.add(ticket)
                                } else {
                                    for (ticketSilo in ticket.ticketSilos) {
                                        var find = -1
                                        for ((i, ts) in ingoingTickets[ticketIndex].ticketSilos.withIndex()) {
                                            if (ts.id == ticketSilo.id) {
                                                find = i
                                                break
                                            }
                                        }
                                        if (find < 0) {
                                            val silo = GeneralHelper.getSiloIdSilo(ticketSilo.id, farms)
                                            if (silo != null)
                                                silo.addTicket(ticket)
                                        }
                                    }
                                }
                            } else {
                                // Normal to Normal
                                if (ticket.siloId != ingoingTickets[ticketIndex].siloId) {
                                    // Assign or re-assign ticket to another silo
                                    if (ingoingTickets[ticketIndex].siloId.isEmpty()) {
                                        // The ticket leaves its old place, either the unassigned
                                        // list or the old silo, before it is placed by its new
                                        // silo id.
                                        val unassignedIndex = unassignedTickets.indexOfFirst { it.id == ingoingTickets[ticketIndex].id }
                                        if (unassignedIndex > -1)
                                            unassignedTickets.removeAt(unassignedIndex)
                                    } else {
                                        val silo = GeneralHelper.getSiloIdSilo(ingoingTickets[ticketIndex].siloId, farms)
                                        if (silo != null)
                                            silo.removeTicket(ingoingTickets[ticketIndex])
                                    }
                                    if (ticket.siloId.isEmpty()) {
                                        val unassignedIndex = unassignedTickets.indexOfFirst { it.id == ticket.id }
                                        if (unassignedIndex > -1)
                                            unassignedTickets[unassignedIndex] = ticket
                                        else
                                            unassignedTickets.add(ticket)
                                    } else {
                                        val silo = GeneralHelper.getSiloIdSilo(ticket.siloId, farms)
                                        if (silo != null)
                                            silo.addTicket(ticket)
                                    }
                                } else {
                                    // Update ticket with new amount
                                    if (ticket.amount != ingoingTickets[ticketIndex].amount ||
                                            ticket.endPointAmount != ingoingTickets[ticketIndex].endPointAmount) {
                                        if (ticket.siloId.isEmpty()) {
                                            val unassignedIndex = unassignedTickets.indexOfFirst { it.id == ingoingTickets[ticketIndex].id }
                                            if (unassignedIndex > -1)
                                                unassignedTickets[unassignedIndex] = ticket
                                        } else {
                                            val silo = GeneralHelper.getSiloIdSilo(ticket.siloId, farms)
                                            if (silo != null)
                                                silo.updateTicket(ticket)
                                        }
                                    }
                                }
                            }
                        }
                        // The stored copy is replaced last, because every branch above reads the
                        // previous version for comparison.
                        ingoingTickets[ticketIndex] = ticket
                    }
                } else if (ticket.type == TicketType.Outgoing) {
                    val ticketIndex = outgoingTickets.indexOfFirst { it.id == ticket.id }
                    if (ticketIndex > -1) {
                        // Ticket subtype changed
                        if (ticket.subType != outgoingTickets[ticketIndex].subType) {
                            // New ticket subtype is normal
                            if (ticket.subType == TicketSubType.Normal) {
                                // Becoming Normal: the ticket is placed by its silo id, or into
                                // the unassigned list, and then removed from any silos it had as a
                                // MultipleSilos ticket.
                                if (ticket.siloId.isEmpty()) {
                                    val unassignedIndex = unassignedTickets.indexOfFirst { it.id == ticket.id }
                                    if (unassignedIndex > -1)
                                        unassignedTickets[unassignedIndex] = ticket
                                    else
                                        unassignedTickets.add(ticket)
                                } else {
                                    val silo = GeneralHelper.getSiloIdSilo(ticket.siloId, farms)
                                    if (silo != null)
                                        silo.addTicket(ticket)
                                }
                                if (outgoingTickets[ticketIndex].subType == TicketSubType.MultipleSilos) {
                                    for (ts in outgoingTickets[ticketIndex].ticketSilos) {
                                        val silo = GeneralHelper.getSiloIdSilo(ts.id, farms)
                                        if (silo != null)
                                            silo.removeTicket(outgoingTickets[ticketIndex])
                                    }
                                }
                            } else if (ticket.subType == TicketSubType.OutgoingFromPaddock) {
                                // Outgoing from Paddock
                                if (outgoingTickets[ticketIndex].subType == TicketSubType.Normal) {
                                    if (outgoingTickets[ticketIndex].siloId.isEmpty()) {
                                        val unassignedIndex = unassignedTickets.indexOfFirst { it.id == ticket.id }
                                        if (unassignedIndex > -1)
                                            unassignedTickets.removeAt(unassignedIndex)
                                    } else {
                                        val silo = GeneralHelper.getSiloIdSilo(outgoingTickets[ticketIndex].siloId, farms)
                                        if (silo != null)
                                            silo.removeTicket(outgoingTickets[ticketIndex])
                                    }
                                } else {
                                    if (outgoingTickets[ticketIndex].subType == TicketSubType.MultipleSilos) {
                                        for (ts in outgoingTickets[ticketIndex].ticketSilos) {
                                            val silo = GeneralHelper.getSiloIdSilo(ts.id, farms)
                                            if (silo != null)
                                                silo.removeTicket(outgoingTickets[ticketIndex])
                                        }
                                    }
                                }
                            } else {
                                // New ticket subtype is multiple silos
                                if (ticket.subType == TicketSubType.MultipleSilos) {
                                    // Becoming MultipleSilos: the ticket is attached to each
                                    // listed silo, and any old Normal placement is removed.
                                    for (ts in ticket.ticketSilos) {
                                        val silo = GeneralHelper.getSiloIdSilo(ts.id, farms)
                                        if (silo != null)
                                            silo.addTicket(ticket)
                                    }
                                    if (outgoingTickets[ticketIndex].subType == TicketSubType.Normal) {
                                        if (outgoingTickets[ticketIndex].siloId.isEmpty()) {
                                            val unassignedIndex = unassignedTickets.indexOfFirst { it.id == ticket.id }
                                            if (unassignedIndex > -1)
                                                unassignedTickets.removeAt(unassignedIndex)
                                        } else {
                                            val silo = GeneralHelper.getSiloIdSilo(outgoingTickets[ticketIndex].siloId, farms)
                                            if (silo != null)
                                                silo.removeTicket(outgoingTickets[ticketIndex])
                                        }
                                    }
                                }
                            }
                        } else {
                            // Ticket subtype is the same
                            if (ticket.subType == TicketSubType.Normal) {
                                // Normal to Normal follows the same reassign-or-update rules as
                                // for ingoing tickets. A paddock ticket that stays a paddock
                                // ticket falls through with no silo changes.
                                if (ticket.siloId != outgoingTickets[ticketIndex].siloId) {
                                    // Assign or re-assign ticket to another silo
                                    if (outgoingTickets[ticketIndex].siloId.isEmpty()) {
                                        val unassignedIndex = unassignedTickets.indexOfFirst { it.id == outgoingTickets[ticketIndex].id }
                                        if (unassignedIndex > -1)
                                            unassignedTickets.removeAt(unassignedIndex)
                                    } else {
                                        val silo = GeneralHelper.getSiloIdSilo(outgoingTickets[ticketIndex].siloId, farms)
                                        if (silo != null)
                                            silo.removeTicket(outgoingTickets[ticketIndex])
                                    }
                                    if (ticket.siloId.isEmpty()) {
                                        val unassignedIndex = unassignedTickets.indexOfFirst { it.id == ticket.id }
                                        if (unassignedIndex > -1)
                                            unassignedTickets[unassignedIndex] = ticket
                                        else
                                            unassignedTickets.add(ticket)
                                    } else {
                                        val silo = GeneralHelper.getSiloIdSilo(ticket.siloId, farms)
                                        if (silo != null)
                                            silo.addTicket(ticket)
                                    }
                                } else {
                                    // Update ticket with new amount
                                    if (ticket.amount != outgoingTickets[ticketIndex].amount ||
                                            ticket.endPointAmount != outgoingTickets[ticketIndex].endPointAmount) {
                                        if (ticket.siloId.isEmpty()) {
                                            val unassignedIndex = unassignedTickets.indexOfFirst { it.id == outgoingTickets[ticketIndex].id }
                                            if (unassignedIndex > -1)
                                                unassignedTickets[unassignedIndex] = ticket
                                        } else {
                                            val silo = GeneralHelper.getSiloIdSilo(ticket.siloId, farms)
                                            if (silo != null)
                                                silo.updateTicket(ticket)
                                        }
                                    }
                                }
                            } else if (ticket.subType == TicketSubType.MultipleSilos) {
                                // Multiple to Multiple silo
                                if (outgoingTickets[ticketIndex].ticketSilos.isEmpty()) {
                                    val unassignedIndex = unassignedTickets.indexOfFirst { it.id == ticket.id }
                                    if (unassignedIndex > -1)
                                        unassignedTickets.removeAt(unassignedIndex)
                                } else {
                                    for (ticketSilo in outgoingTickets[ticketIndex].ticketSilos) {
                                        var find = -1
                                        for ((i, ts) in ticket.ticketSilos.withIndex()) {
                                            if (ts.id == ticketSilo.id) {
                                                find = i
                                                break
                                            }
                                        }
                                        if (find < 0) {
                                            val silo = GeneralHelper.getSiloIdSilo(ticketSilo.id, farms)
                                            if (silo != null)
                                                silo.removeTicket(outgoingTickets[ticketIndex])
                                        }
                                    }
                                }
                                if (ticket.ticketSilos.isEmpty()) {
                                    val unassignedIndex = unassignedTickets.indexOfFirst { it.id == ticket.id }
                                    if (unassignedIndex > -1)
                                        unassignedTickets[unassignedIndex] = ticket
                                    else
                                        unassignedTickets.add(ticket)
                                } else {
                                    for (ticketSilo in ticket.ticketSilos) {
                                        var find = -1
                                        for ((i, ts) in outgoingTickets[ticketIndex].ticketSilos.withIndex()) {
                                            if (ts.id == ticketSilo.id) {
                                                find = i
                                                break
                                            }
                                        }
                                        if (find < 0) {
                                            val silo = GeneralHelper.getSiloIdSilo(ticketSilo.id, farms)
                                            if (silo != null)
                                                silo.addTicket(ticket)
                                        }
                                    }
                                }
                            }
                        }
                        // The stored outgoing ticket is replaced after all comparisons are done.
                        outgoingTickets[ticketIndex] = ticket
                    }
                } else if (ticket.type == TicketType.Transfer) {
                    val ticketIndex = transferTickets.indexOfFirst { it.id == ticket.id }
                    if (ticketIndex > -1) {
                        // Update the from silo
                        if (ticket.fromSiloId != transferTickets[ticketIndex].fromSiloId) {
                            var silo = GeneralHelper.getSiloIdSilo(transferTickets[ticketIndex].fromSiloId, farms)
                            if (silo != null)
                                silo.removeTicket(transferTickets[ticketIndex])
                            silo = GeneralHelper.getSiloIdSilo(ticket.fromSiloId, farms)
                            if (silo != null)
                                silo.addTicket(ticket)
                        } else {
                            if (ticket.amount != transferTickets[ticketIndex].amount ||
                                    ticket.endPointAmount != transferTickets[ticketIndex].endPointAmount) {
                                val silo = GeneralHelper.getSiloIdSilo(ticket.fromSiloId, farms)
                                silo?.updateTicket(ticket)
                            }
                        }
                        // Update the to silo
                        if (ticket.siloId != transferTickets[ticketIndex].siloId) {
                            var silo = GeneralHelper.getSiloIdSilo(transferTickets[ticketIndex].siloId, farms)
                            if (silo != null)
                                silo.removeTicket(transferTickets[ticketIndex])
                            silo = GeneralHelper.getSiloIdSilo(ticket.siloId, farms)
                            if (silo != null)
                                silo.addTicket(ticket)
                        } else {
                            if (ticket.amount != transferTickets[ticketIndex].amount ||
                                    ticket.endPointAmount != transferTickets[ticketIndex].endPointAmount) {
                                val silo = GeneralHelper.getSiloIdSilo(ticket.siloId, farms)
                                silo?.updateTicket(ticket)
                            }
                        }
                        // The stored transfer is replaced only after both ends have compared
                        // against it.
                        transferTickets[ticketIndex] = ticket
                    }
                }
                // Any handled change reruns checkInitialLoadComplete, which, once loading is done,
                // recomputes silo and contract tickets from the updated lists and reloads.
                checkInitialLoadComplete()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // The removed snapshot still carries the ticket's data, so its type, subtype and
                // silos are read from it to find where to detach it.
                val ticket = Ticket(dataSnapshot.key!!, dataSnapshot)
                if (ticket.type == TicketType.Ingoing) {
                    // The ticket is looked up by the snapshot key; it is cleaned up only when it
                    // is found in its type's list.
                    val ticketIndex = ingoingTickets.indexOfFirst { it.id == dataSnapshot.key }
                    if (ticketIndex > -1) {
                        ingoingTickets.removeAt(ticketIndex)
                        if (ticket.subType == TicketSubType.MultipleSilos) {
                            if (ticket.ticketSilos.isNotEmpty()) {
                                for (ts in ticket.ticketSilos) {
                                    val silo = GeneralHelper.getSiloIdSilo(ts.id, farms)
                                    silo?.removeTicket(ticket)
                                }
                            } else {
                                val unassignedIndex = unassignedTickets.indexOfFirst { it.id == dataSnapshot.key }
                                if (unassignedIndex > -1)
                                    unassignedTickets.removeAt(unassignedIndex)
                            }
                        } else {
                            // A Normal ingoing ticket is removed from its silo. When no silo
                            // matches its id, it is removed from the unassigned list instead.
                            val silo = GeneralHelper.getSiloIdSilo(ticket.siloId, farms)
                            if (silo != null) {
                                silo.removeTicket(ticket)
                            } else {
                                val unassignedIndex = unassignedTickets.indexOfFirst { it.id == dataSnapshot.key }
                                if (unassignedIndex > -1)
                                    unassignedTickets.removeAt(unassignedIndex)
                            }
                        }
                    } else {
                        // An ingoing ticket missing from the list is still removed from the
                        // unassigned list.
                        val unassignedIndex = unassignedTickets.indexOfFirst { it.id == dataSnapshot.key }
                        if (unassignedIndex > -1)
                            unassignedTickets.removeAt(unassignedIndex)
                    }
                } else if (ticket.type == TicketType.Outgoing) {
                    val ticketIndex = outgoingTickets.indexOfFirst { it.id == dataSnapshot.key }
                    if (ticketIndex > -1) {
                        outgoingTickets.removeAt(ticketIndex)
                        if (ticket.subType == TicketSubType.MultipleSilos) {
                            if (ticket.ticketSilos.isNotEmpty()) {
                                for (ts in ticket.ticketSilos) {
                                    val silo = GeneralHelper.getSiloIdSilo(ts.id, farms)
                                    silo?.removeTicket(ticket)
                                }
                            } else {
                                val unassignedIndex = unassignedTickets.indexOfFirst { it.id == dataSnapshot.key }
                                if (unassignedIndex > -1) {
                                    unassignedTickets.removeAt(unassignedIndex)
                                }
                            }
                        } else if (ticket.subType == TicketSubType.Normal) {
                            val silo = GeneralHelper.getSiloIdSilo(ticket.siloId, farms)
                            if (silo != null) {
                                silo.removeTicket(ticket)
                            } else {
                                val unassignedIndex = unassignedTickets.indexOfFirst { it.id == dataSnapshot.key }
                                if (unassignedIndex > -1)
                                    unassignedTickets.removeAt(unassignedIndex)
                            }
                        }
                    }
                } else if (ticket.type == TicketType.Transfer) {
                    val ticketIndex = transferTickets.indexOfFirst { it.id == dataSnapshot.key }
                    if (ticketIndex > -1) {
                        transferTickets.removeAt(ticketIndex)
                        // A removed transfer is detached from both its source and destination
                        // silos, where they exist.
                        var silo = GeneralHelper.getSiloIdSilo(ticket.fromSiloId, farms)
                        silo?.removeTicket(ticket)
                        silo = GeneralHelper.getSiloIdSilo(ticket.siloId, farms)
                        silo?.removeTicket(ticket)
                    }
                }
                // Removal only redraws the list and does not rerun checkInitialLoadComplete; the
                // tickets value listener fires on this change as well.
                reloadTable()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // The tickets node is watched without ordering; the order only matters per section, and
        // sorting handles it.
        loadTicketsRef.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(loadTicketsRef, childEventListener)
        // Fires after the initial ticket children and again on any later ticket change, clearing
        // the flag and rerunning checkInitialLoadComplete.
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(p0: DatabaseError) {}
        }
        loadTicketsRef.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(loadTicketsRef, valueEventListener)
    }

    private fun setupContractObservers() {
        val loadContractsRef = db.child("subscribers/${GeneralHelper.getSubscription().id}/contracts")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // New contracts are appended once per id with no redraw; the contracts value
                // listener that fires for the same change runs checkInitialLoadComplete and
                // reloads.
                val contract = Contract(dataSnapshot.key!!, dataSnapshot)
                var contractExists = -1
                for ((i, c) in contracts.withIndex()) {
                    if (c.id == contract.id) {
                        contractExists = i
                        break
                    }
                }
                if (contractExists > -1) {
                    return
                }
                contracts.add(contract)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // A changed contract replaces the stored one with the same id, and the list is
                // redrawn even when the id is unknown.
                val contract = Contract(dataSnapshot.key!!, dataSnapshot)
                var index = -1
                for ((i, c) in contracts.withIndex()) {
                    if (c.id == contract.id) {
                        index = i
                        break
                    }
                }
                if (index > -1)
                    contracts[index] = contract
                reloadTable()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val contract = Contract(dataSnapshot.key!!, dataSnapshot)
                var index = -1
                for ((i, c) in contracts.withIndex()) {
                    if (c.id == contract.id) {
                        index = i
                        break
                    }
                }
                if (index > -1)
                    contracts.removeAt(index)
                reloadTable()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Children arrive ordered by startDate, which gives the contracts list its initial order.
        loadContractsRef.orderByChild("startDate").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(loadContractsRef, childEventListener)
        // Clears the contracts flag after the first snapshot and reruns checkInitialLoadComplete
        // on every later change under contracts.
        val valueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                contractsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        loadContractsRef.addValueEventListener(valueListener)
        appendValueFirebaseObserver(loadContractsRef, valueListener)
    }

    fun checkInitialLoadComplete() {
        // Waits while any farm's silos have not reported yet, and while the farms, tickets or
        // contracts snapshots are still pending. Each listener calls this method, so the last one
        // to arrive performs the rebuild.
        for (farm in farms) {
            if (farm.silosInitialLoad)
                return
        }
        if (farmsInitialLoad || ticketsInitialLoad || contractsInitialLoad)
            return

        // Every silo's ticket set is rebuilt from scratch out of the three active ticket lists, so
        // earlier incremental adds and removes are replaced by this recomputation.
        for (farm in farms) {
            for (silo in farm.silos) {
                silo.removeAllTickets()
                silo.processExistingTickets(ingoingTickets)
                silo.processExistingTickets(outgoingTickets)
                silo.processExistingTickets(transferTickets)

                // Add silos to cultivar totals
                if (silo.cultivarId.isNotEmpty()) {
                    val newCultivarTotal = cultivarTotals.find{ it.cultivarId == silo.cultivarId}
                    newCultivarTotal?.addSilo(silo)
                }
            }
        }

        for (contract in contracts) {
            // A contract's tickets are rebuilt from the active and the closed outgoing tickets, so
            // fulfilled loads from closed tickets still count.
            contract.removeAllTickets()
            contract.processExistingTickets(outgoingTickets)
            contract.processExistingTickets(closedOutgoingTickets)
            // Contracts that are not completed join each total whose cultivar they list. The break
            // adds a contract at most once per total, even if its cultivar ids repeat.
            if (contract.cultivarIds.isNotEmpty() && contract.status != ContractStatus.Completed) {
                for (cultivarTotal in cultivarTotals) {
                    for (cultivarId in contract.cultivarIds) {
                        if (cultivarTotal.cultivarId == cultivarId) {
                            // Add contract to cultivar total
                            cultivarTotal.addContract(contract)
                            break
                        }
                    }
                }
            }
        }

        // After the silos and contracts are attached, each total computes its silo amounts and
        // then its contract amounts.
        for (cultivarTotal in cultivarTotals) {
            cultivarTotal.computeSiloAmounts()
            cultivarTotal.computeContractAmounts()
        }

        // The flag is cleared before reloadTable, which returns early while it is set. Later calls
        // repeat the whole rebuild on each change.
        initialLoad = false
        reloadTable()
    }

    private fun initSwipe() {
        // No drag directions and both horizontal swipe directions: a left swipe asks to delete and
        // a right swipe asks to copy.
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false // We don't want support move items up and down.
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // View type 0 is a section header
                    if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                        when (selectedGrainTab) {
                            StorageSortType.Ingoing, StorageSortType.Outgoing, StorageSortType.Transfer -> {
                                // Ticket swipes work only when the grain-inventory feature is
                                // enabled. The cast assumes rows on these tabs use
                                // TicketGrainHolder.
                                if (GeneralHelper.getUser().grainInventoryEnabled()) {
                                    val item =
                                        (viewHolder as TicketGrainHolder).mItem
                                    // Redrawing puts the swiped row back in place straight away;
                                    // the dialog decides what happens next.
                                    adapter.notifyDataSetChanged()
                                    if (item != null) {
                                        when (direction) {
                                            ItemTouchHelper.LEFT -> {
                                                val deleteAlertDialog = AlertDialog.Builder(
                                                    context,
                                                    R.style.SwipeDialogTheme
                                                )
                                                // The title follows the ticket type. Tickets that
                                                // list archived silos (multi-silo ingoing or
                                                // outgoing, and any transfer) get a message refusing
                                                // deletion instead of a confirmation.
                                                when (item.type) {
                                                    TicketType.Ingoing -> {
                                                        deleteAlertDialog.setTitle("Delete Ingoing Ticket")
                                                        if (item.subType == TicketSubType.MultipleSilos &&
                                                            item.archivedSilos.isNotEmpty())
                                                            deleteAlertDialog.setMessage("Cannot delete a ticket which contains archived silos\n\nPlease contact GrainLedger if you think this is an error")
                                                        else
                                                            deleteAlertDialog.setMessage("Are you sure you wish to delete this ingoing ticket?\n\nThis action cannot be undone")
                                                    }
                                                    TicketType.Outgoing -> {
                                                        deleteAlertDialog.setTitle("Delete Outgoing Ticket")
                                                        if (item.subType == TicketSubType.MultipleSilos &&
                                                                item.archivedSilos.isNotEmpty())
                                                            deleteAlertDialog.setMessage("Cannot delete a ticket which contains archived silos\n\nPlease contact GrainLedger if you think this is an error")
                                                        else
                                                            deleteAlertDialog.setMessage("Are you sure you wish to delete this outgoing ticket?\n\nThis action cannot be undone")
                                                    }
                                                    else -> {
                                                        deleteAlertDialog.setTitle("Delete Transfer Ticket")
                                                        if (item.archivedSilos.isNotEmpty())
                                                            deleteAlertDialog.setMessage("Cannot delete a ticket which contains archived silos\n\nPlease contact GrainLedger if you think this is an error")
                                                        else
                                                            deleteAlertDialog.setMessage("Are you sure you wish to delete this transfer ticket?\n\nThis action cannot be undone")
                                                    }
                                                }
                                                // A Delete button is added only where deletion is
                                                // allowed: always for Normal ingoing and outgoing
                                                // tickets, and for multi-silo tickets and transfers
                                                // only without archived silos. A refused dialog
                                                // offers only Cancel.
                                                if (item.type == TicketType.Ingoing || item.type == TicketType.Outgoing) {
                                                    if (item.subType == TicketSubType.MultipleSilos) {
                                                        if (item.archivedSilos.isEmpty()) {
                                                            deleteAlertDialog.setPositiveButton(
                                                                "Delete"
                                                            ) { dialog, _ ->
                                                                db.child("subscribers/${GeneralHelper.getSubscription().id}/tickets/${item.id}")
                                                                    .removeValue()
                                                                dialog.dismiss()
                                                            }
                                                        }
                                                    }
                                                    else {
                                                        deleteAlertDialog.setPositiveButton(
                                                            "Delete"
                                                        ) { dialog, _ ->
                                                            db.child("subscribers/${GeneralHelper.getSubscription().id}/tickets/${item.id}")
                                                                .removeValue()
                                                            dialog.dismiss()
                                                        }
                                                    }
                                                } else {
                                                    if (item.archivedSilos.isEmpty()) {
                                                        deleteAlertDialog.setPositiveButton(
                                                            "Delete"
                                                        ) { dialog, _ ->
                                                            db.child("subscribers/${GeneralHelper.getSubscription().id}/tickets/${item.id}")
                                                                .removeValue()
                                                            dialog.dismiss()
                                                        }
                                                    }
                                                }
                                                deleteAlertDialog.setNegativeButton(
                                                    "Cancel"
                                                ) { dialog, _ -> dialog.dismiss() }
                                                val deleteDialog: AlertDialog = deleteAlertDialog.create()
                                                deleteDialog.show()
                                            }
                                            ItemTouchHelper.RIGHT -> {
                                                val alertDialog =
                                                    AlertDialog.Builder(
                                                        context,
                                                        R.style.SwipeCopyDialogTheme
                                                    )
                                                alertDialog.setTitle("Copy Ticket")
                                                alertDialog.setMessage("Are you sure you wish to copy this ticket?")
                                                alertDialog.setPositiveButton(
                                                    "Copy"
                                                ) { dialog, _ ->
                                                    val newTicket = item.copy()
                                                    newTicket.date =
                                                        Date().time.toDouble() / 1000
                                                    newTicket.number = 0
                                                    newTicket.externalDocketNo = ""
                                                    newTicket.grossWeight = 0.0
                                                    newTicket.amount = 0.0
                                                    newTicket.endPointAmount = 0.0
                                                    newTicket.archivedSilos.clear()
                                                    newTicket.changeLogs.clear()
                                                    // push() creates a new unique key, which becomes
                                                    // both the copy's id and the source of its URL.
                                                    val dbRef = db.child("subscribers/${GeneralHelper.getSubscription().id}/tickets").push()
                                                    newTicket.id = dbRef.key!!
                                                    newTicket.url = dbRef.toString()
                                                    // The user's ticket count is incremented before it
                                                    // is read. For example, a user id ending in u12, a
                                                    // key ending in k34 and a count of 7 give the
                                                    // creation id u12-k34-0007.
                                                    GeneralHelper.getUser().incrementTicketCount()
                                                    val ticketIdSuffix = dbRef.key!!.takeLast(3)
                                                    val userSuffix = GeneralHelper.getUser().id.takeLast(3)
                                                    val numSuffix = String.format("%04d", GeneralHelper.getUser().ticketCount)
                                                    newTicket.creationId = "$userSuffix-$ticketIdSuffix-$numSuffix"
                                                    // commit writes the copy; the tickets listener then
                                                    // picks it up as a new child.
                                                    newTicket.commit()
                                                    dialog.dismiss()
                                                }
                                                alertDialog.setNegativeButton(
                                                    "Cancel"
                                                ) { dialog, _ -> dialog.dismiss() }
                                                val dialog: AlertDialog = alertDialog.create()
                                                dialog.show()
                                            }
                                        }
                                    }
                                }
                            }
                            StorageSortType.Contracts -> {
                                // Contract swipes work only when the grain-contracts feature is
                                // enabled. The cast assumes rows on this tab use ContractHolder.
                                if (GeneralHelper.getUser().grainContractsEnabled()) {
                                    val item = (viewHolder as ContractHolder).mItem
                                    adapter.notifyDataSetChanged()
                                    if (item != null) {
                                        when (direction) {
                                            ItemTouchHelper.LEFT -> {
                                                val deleteAlertDialog = AlertDialog.Builder(
                                                    context,
                                                    R.style.SwipeDialogTheme
                                                )
                                                deleteAlertDialog.setTitle("Delete Contract")
                                                deleteAlertDialog.setMessage("Are you sure you wish to delete this contract?\n\n" + "This action cannot be undone")
                                                deleteAlertDialog.setPositiveButton(
                                                    "Delete"
                                                ) { dialog, _ ->
                                                    db.child("subscribers/${GeneralHelper.getSubscription().id}/contracts/${item.id}")
                                                        .removeValue()
                                                    dialog.dismiss()
                                                }
                                                deleteAlertDialog.setNegativeButton(
                                                    "Cancel"
                                                ) { dialog, _ -> dialog.dismiss() }
                                                val deleteDialog: AlertDialog = deleteAlertDialog.create()
                                                deleteDialog.show()
                                            }
                                            ItemTouchHelper.RIGHT -> {
                                                val alertDialog =
                                                    AlertDialog.Builder(
                                                        context,
                                                        R.style.SwipeCopyDialogTheme
                                                    )
                                                alertDialog.setTitle("Copy Contract")
                                                alertDialog.setMessage("Are you sure you wish to copy this contract?")
                                                alertDialog.setPositiveButton(
                                                    "Copy"
                                                ) { dialog, _ ->
                                                    val newContract = Contract()
                                                    newContract.contractNo = ""
                                                    newContract.startDate = Date().time.toDouble() / 1000
                                                    newContract.endDate = 0.0
                                                    newContract.buyer = item.buyer
                                                    newContract.destination = item.destination
                                                    newContract.cultivarId = item.cultivarId
                                                    newContract.cultivarIds = item.cultivarIds
                                                    newContract.quantity = item.quantity
                                                    newContract.cropYearId = item.cropYearId
                                                    newContract.cropYearDisplay = item.cropYearDisplay
                                                    newContract.cropYearCode = item.cropYearCode
                                                    newContract.fulfilledAdj = 0.0
                                                    newContract.grade = item.grade
                                                    newContract.tolerance = item.tolerance
                                                    newContract.notes = ""
                                                    // Only the URL is set from the pushed reference
                                                    // before commit writes the new contract.
                                                    val dbRef = db.child("subscribers/${GeneralHelper.getSubscription().id}/contracts").push()
                                                    newContract.url = dbRef.toString()
                                                    newContract.commit()
                                                    dialog.dismiss()
                                                }
                                                alertDialog.setNegativeButton(
                                                    "Cancel"
                                                ) { dialog, _ -> dialog.dismiss() }
                                                val dialog: AlertDialog = alertDialog.create()
                                                dialog.show()
                                            }
                                        }
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
                }

                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    // Swipe backgrounds are drawn only on tabs where swiping can act. Otherwise
                    // super is not called, so the row is not drawn sliding.
                    if ((selectedGrainTab != StorageSortType.Silos) &&
                        ((selectedGrainTab == StorageSortType.Contracts &&
                                GeneralHelper.getUser().grainContractsEnabled()) ||
                                ((selectedGrainTab == StorageSortType.Ingoing ||
                                        selectedGrainTab == StorageSortType.Outgoing ||
                                        selectedGrainTab == StorageSortType.Transfer) &&
                                        GeneralHelper.getUser().grainInventoryEnabled()))) {
                        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                            val itemView = viewHolder.itemView
                            // The icon box is one third of the row height. For example, a 150 px
                            // row gives 50: the delete icon spans right-100 to right-50
                            // horizontally and top+50 to bottom-50 vertically.
                            val height = (itemView.bottom.toFloat() - itemView.top.toFloat()) / 3
                            val p = Paint()
                            // A negative dX is a left swipe: the delete colour fills from the
                            // row's right edge back to the finger, and the icon sits one box in
                            // from that edge.
                            if (dX < 0) {
                                p.color = ResourcesCompat.getColor(
                                    resources,
                                    R.color.swipe_delete,
                                    null
                                )
                                val background = RectF(
                                    (itemView.right + dX),
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                )
                                c.drawRect(background, p)
                                val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                                val iconDest = RectF(
                                    itemView.right - 2 * height,
                                    itemView.top + height,
                                    itemView.right - height,
                                    itemView.bottom - height
                                )
                                c.drawBitmap(icon, null, iconDest, p)
                                super.onChildDraw(
                                    c,
                                    recyclerView,
                                    viewHolder,
                                    dX,
                                    dY,
                                    actionState,
                                    isCurrentlyActive
                                )
                            } else {
                                // For a right swipe, once subscription status has been checked and
                                // the grain inventory feature is locked, the method returns before
                                // drawing or calling super, so the row does not slide.
                                if (GeneralHelper.subscriptionCheckedStatus()) {
                                    if (!GeneralHelper.checkIfFeatureUnlocked(Feature.InventoryGrain, context!!))
                                        return
                                }
                                p.color = ResourcesCompat.getColor(
                                    resources,
                                    R.color.swipe_copy,
                                    null
                                )
                                // The copy colour fills from the row's left edge to the finger,
                                // with the icon one box in from the left edge.
                                val background = RectF(
                                    itemView.left.toFloat(),
                                    itemView.top.toFloat(),
                                    itemView.left + dX,
                                    itemView.bottom.toFloat()
                                )
                                c.drawRect(background, p)
                                val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_copy)
                                val iconDest = RectF(
                                    itemView.left + height,
                                    itemView.top + height,
                                    itemView.left + 2 * height,
                                    itemView.bottom - height
                                )
                                c.drawBitmap(icon, null, iconDest, p)
                                super.onChildDraw(
                                    c,
                                    recyclerView,
                                    viewHolder,
                                    dX,
                                    dY,
                                    actionState,
                                    isCurrentlyActive
                                )
                            }
                        }
                    }
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        // The helper is bound to the main item list only, so the totals and filter lists are never
        // swipeable.
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Implemented by the host. Sections and reloadTable call these to open a ticket, a contract,
     * or a silo together with its farm.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(ticket: Ticket)
        fun onListFragmentInteraction(contract: Contract)
        fun onListFragmentInteraction(silo: Silo?, farm: Farm?)
    }

    /**
     * Report the selected tab. Only the four list tabs that support adding are exposed this way.
     */
    fun showingIngoingTickets(): Boolean { return selectedGrainTab == StorageSortType.Ingoing }

    fun showingOutgoingTickets(): Boolean { return selectedGrainTab == StorageSortType.Outgoing }

    fun showingTransferTickets(): Boolean { return selectedGrainTab == StorageSortType.Transfer }

    fun showingContracts(): Boolean { return selectedGrainTab == StorageSortType.Contracts }

    companion object {
        /**
         * Creates a fragment with no arguments; all state is built from the shared helpers and the
         * database listeners.
         */
        fun newInstance(): GrainFragment { return GrainFragment() }
    }
}
