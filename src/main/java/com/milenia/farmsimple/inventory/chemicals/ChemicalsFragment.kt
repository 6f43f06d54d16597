/*
 * Shows a chemical inventory screen that lists either chemicals grouped by first letter or
 * chemical tickets (ingoing, outgoing, stocktake, transfer) grouped by day, in a sectioned
 * RecyclerView. onStart attaches Firebase Realtime Database listeners that keep in-memory chemical
 * and ticket lists in step with the subscriber's data, while three value listeners collect the ids
 * of charged-out spray logs, plantings and irrigation records. Every listener ends in
 * checkInitialLoadComplete, which waits for all five sources before clearing initialLoad and
 * calling reloadTable, which rebuilds the sections for the selected tab through createSections.
 * The search view makes createSections read filteredItems instead of the full lists, and swiping a
 * ticket left offers to delete it unless its linked activity is charged out.
 */
package com.milenia.farmsimple.inventory.chemicals

import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.util.Log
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
import com.milenia.farmsimple.databinding.FragmentChemicalsListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The host context must implement OnListFragmentInteractionListener, or onAttach throws; that
 * listener is handed to every section this fragment creates so row taps reach the host.
 */
class ChemicalsFragment : BaseFragment() {
    /**
     * Set in onAttach and cleared in onDetach; each section captures whatever value it holds when
     * the section is constructed in addChemicalToSection or addTicketToSection.
     */
    private var mListener: OnListFragmentInteractionListener? = null
    /**
     * Its ordinal doubles as the tab position in the tab listener, and onCreateView reselects it,
     * so the chosen tab carries over when the view is rebuilt.
     */
    private var selectedChemicalsTab = ChemicalsInventorySortType.Chemicals

    private val db = FirebaseDatabase.getInstance().reference
    private val adapter = FsSectionedRecyclerViewAdapter()
    /**
     * Cleared and rebuilt on every createSections call, alongside ticketSections and the adapter's
     * sectionsMap.
     */
    private val chemicalsSections = ArrayList<ChemicalInventorySection>()
    /**
     * Filled only by the chemicals child listener; the sections and the ticket filter both read it
     * to turn ticket contents into chemical names.
     */
    private val chemicals = ArrayList<Chemical>()
    private val ticketSections = ArrayList<ChemicalTicketSection>()
    /**
     * Tickets are split into four lists by TicketType as they arrive, so switching tabs just
     * rebuilds sections from the matching list without re-querying.
     */
    private val ingoingTickets = ArrayList<ChemicalTicket>()
    private val outgoingTickets = ArrayList<ChemicalTicket>()
    private val stocktakeTickets = ArrayList<ChemicalTicket>()
    private val transferTickets = ArrayList<ChemicalTicket>()
    /**
     * Shared by the three activity listeners; linkedTicketActivityChargedOut checks an outgoing
     * ticket's sprayLogId against it to decide whether deletion is allowed.
     */
    private val chargedOutIds = ArrayList<String>()
    private lateinit var recyclerView: RecyclerView
    /**
     * chemicalsInitialLoad and ticketsInitialLoad start true and turn false on their first value
     * event; the three Loaded flags below start false and turn true on theirs.
     */
    private var chemicalsInitialLoad = true
    private var ticketsInitialLoad = true
    private var sprayLogsLoaded = false
    private var plantingsLoaded = false
    private var irrigationLoaded = false
    /**
     * Stays true until checkInitialLoadComplete sees all five sources loaded; while true,
     * reloadTable does nothing and sortRecords skips sorting.
     */
    private var initialLoad = true
    /**
     * When true, createSections builds sections from filteredItems instead of the per-type lists
     * and hides the fab.
     */
    private var searching = false
    /**
     * Holds Chemical objects when filtered on the Chemicals tab and ChemicalTicket objects on any
     * other tab; createSections casts it according to the tab selected at that time.
     */
    private var filteredItems = ArrayList<Any>()
    private var _binding: FragmentChemicalsListBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; reading it at any other time throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    companion object {
        fun newInstance(): ChemicalsFragment {
            return ChemicalsFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu runs and the search action is added.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // onDestroyView clears _binding, so each new view is inflated fresh; an existing binding
        // is reused only if this runs again without a destroy in between.
        if (_binding == null) {
            _binding = FragmentChemicalsListBinding.inflate(inflater, container, false)
        }
        val tabLayout = binding.chemicalsTabLayout
        // Without enterprise access the Transfer tab is removed; tabs are found by
        // ChemicalsInventorySortType ordinal here and in the listener below.
        if (!Factory.enterpriseAvailable()) {
            tabLayout.removeTabAt(ChemicalsInventorySortType.Transfer.ordinal)
        }
        // Each branch records the chosen tab, rebuilds the sections from that tab's list and
        // refreshes the whole adapter.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == ChemicalsInventorySortType.Chemicals.ordinal) {
                    selectedChemicalsTab = ChemicalsInventorySortType.Chemicals
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == ChemicalsInventorySortType.Ingoing.ordinal) {
                    selectedChemicalsTab = ChemicalsInventorySortType.Ingoing
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == ChemicalsInventorySortType.Outgoing.ordinal) {
                    selectedChemicalsTab = ChemicalsInventorySortType.Outgoing
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == ChemicalsInventorySortType.Stocktake.ordinal) {
                    selectedChemicalsTab = ChemicalsInventorySortType.Stocktake
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == ChemicalsInventorySortType.Transfer.ordinal) {
                    selectedChemicalsTab = ChemicalsInventorySortType.Transfer
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Reselects the tab held in selectedChemicalsTab after the listener is attached, so a
        // rebuilt view comes back on the same tab as before.
        tabLayout.getTabAt(selectedChemicalsTab.ordinal)?.select()
        recyclerView = binding.chemicalsItemList
        recyclerView.layoutManager = LinearLayoutManager(binding.root.context)
        recyclerView.adapter = adapter
        // Must come after recyclerView is assigned, because the touch helper is attached to it.
        initSwipe()
        (requireActivity() as MainActivity).setFabColour(R.color.chemical_colour)
        // On first creation all caches are emptied and a progress indicator replaces the list and
        // fab until checkInitialLoadComplete sees every source loaded; on later view creations the
        // cached data is drawn straight away through reloadTable.
        if (initialLoad) {
            chemicals.clear()
            chemicalsSections.clear()
            ticketSections.clear()
            adapter.sectionsMap.clear()
            filteredItems.clear()
            chemicalsInitialLoad = true
            ticketsInitialLoad = true
            initialLoad = true
            binding.chemicalsProgress.visibility = View.VISIBLE
            binding.chemicalsListView.visibility = View.GONE
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        } else {
            reloadTable()
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the view hierarchy is not held after the view is destroyed.
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host cannot receive item interactions, since every section is given
        // this listener.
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
        // Runs on every start. The child listeners skip ids already cached, so attaching again
        // does not duplicate entries, and setupActivityObservers resets the charged-out state so
        // the fragment waits for those three sources again.
        super.onStart()
        setupChemicalObservers()
        setupTicketObservers()
        setupActivityObservers()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The search action comes from this menu; findItem below expects R.id.feature_search to be
        // in it.
        inflater.inflate(R.menu.main_jobs, menu)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchMenuItem = menu.findItem(R.id.feature_search)
        val searchView = searchMenuItem.actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        // Opening search hides the tab bar and fab so the tab cannot change while filteredItems
        // holds items of one tab's type.
        searchView.setOnSearchClickListener {
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }

            // Filters on every keystroke; submitting does nothing more, since the list is already
            // filtered.
            override fun onQueryTextChange(newText: String): Boolean {
                searchQuery(newText)
                return true
            }
        })

        // Closing search restores the tabs and redraws from the full lists. Because && binds
        // tighter than ||, the depot setting only gates the fab on the Transfer tab; Ingoing,
        // Outgoing and Stocktake show it whenever chemical inventory is enabled.
        searchView.setOnCloseListener {
            stopSearch()
            if (Factory.user.chemicalInventoryEnabled()) {
                if (selectedChemicalsTab == ChemicalsInventorySortType.Ingoing ||
                        selectedChemicalsTab == ChemicalsInventorySortType.Outgoing ||
                        selectedChemicalsTab == ChemicalsInventorySortType.Stocktake ||
                        selectedChemicalsTab == ChemicalsInventorySortType.Transfer &&
                        Factory.general.chemicalDepotUsage().showDepots()
                ) {
                    (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
            }

            // Returning false keeps the SearchView's default close behaviour of clearing the query
            // and collapsing.
            false
        }
    }

    /**
     * Let other code ask which ticket list is showing without exposing selectedChemicalsTab.
     */
    fun showingIngoingTickets(): Boolean {
        return selectedChemicalsTab == ChemicalsInventorySortType.Ingoing
    }

    fun showingOutgoingTickets(): Boolean {
        return selectedChemicalsTab == ChemicalsInventorySortType.Outgoing
    }

    fun showingStocktakeTickets(): Boolean {
        return selectedChemicalsTab == ChemicalsInventorySortType.Stocktake
    }

    fun showingTransferTickets(): Boolean {
        return selectedChemicalsTab == ChemicalsInventorySortType.Transfer
    }

    private fun startSearch() {
        binding.chemicalsTabView.visibility = View.GONE
        searching = true
    }

    /**
     * checkInitialLoadComplete redraws from the full lists only once every source has loaded;
     * before that the progress view stays up.
     */
    private fun stopSearch() {
        binding.chemicalsTabView.visibility = View.VISIBLE
        searching = false
        checkInitialLoadComplete()
    }

    fun searchQuery(query: String) {
        filterChemicals(query)
    }

    /**
     * Matching is a case-insensitive substring test and an empty query keeps every item. Ingoing
     * tickets match on supplier, then docket number, then chemical names; outgoing on the spray
     * log description, then chemical names; stocktake and transfer on chemical names only. For
     * example, query "gly" keeps a stocktake ticket holding a chemical named "Glyphosate".
     */
    private fun filterChemicals(query: String) {
        filteredItems.clear()
        when (selectedChemicalsTab) {
            ChemicalsInventorySortType.Chemicals -> {
                for (chemical in chemicals)
                    if (query.isEmpty() || chemical.name.contains(query, true))
                        filteredItems.add(chemical)
            }
            ChemicalsInventorySortType.Ingoing -> {
                for (ticket in ingoingTickets) {
                    var add = query.isEmpty()
                    if (!add && ticket.supplier.contains(query, true)) {
                        add = true
                    } else if (!add && ticket.docketNo.contains(query, true)) {
                        add = true
                    } else if (!add) {
                        // Chemical names are looked up through the cached chemicals list, so a
                        // ticket whose chemicals have not been loaded yet may not match here.
                        for (chemicalName in Factory.getTicketChemicalNames(ticket, chemicals)) {
                            if (chemicalName.contains(query, true)) {
                                add = true
                                break
                            }
                        }
                    }
                    if (add) filteredItems.add(ticket)
                }
            }
            ChemicalsInventorySortType.Outgoing -> {
                for (ticket in outgoingTickets) {
                    var add = query.isEmpty()
                    if (!add && ticket.sprayLogDescription.contains(query, true)) {
                        add = true
                    } else if (!add) {
                        for (chemicalName in Factory.getTicketChemicalNames(ticket, chemicals)) {
                            if (chemicalName.contains(query, true)) {
                                add = true
                                break
                            }
                        }
                    }
                    if (add) filteredItems.add(ticket)
                }
            }
            ChemicalsInventorySortType.Stocktake -> {
                for (ticket in stocktakeTickets) {
                    var add = query.isEmpty()
                    if (!add) {
                        for (chemicalName in Factory.getTicketChemicalNames(ticket, chemicals)) {
                            if (chemicalName.contains(query, true)) {
                                add = true
                                break
                            }
                        }
                    }
                    if (add) filteredItems.add(ticket)
                }
            }
            ChemicalsInventorySortType.Transfer -> {
                for (ticket in transferTickets) {
                    var add = query.isEmpty()
                    if (!add) {
                        for (chemicalName in Factory.getTicketChemicalNames(ticket, chemicals)) {
                            if (chemicalName.contains(query, true)) {
                                add = true
                                break
                            }
                        }
                    }
                    if (add) filteredItems.add(ticket)
                }
            }
        }
        // Redraws through the load gate, so filtering before all data has arrived only updates
        // filteredItems and shows nothing new.
        checkInitialLoadComplete()
    }

    /**
     * Does nothing until initialLoad has been cleared. Any throwable, such as requireView failing
     * when the fragment has no view, is caught and logged so a late Firebase callback cannot crash
     * the screen.
     */
    fun reloadTable() {
        if (!initialLoad) {
            try {
                requireView().findViewById<View>(R.id.chemicals_progress).visibility = View.GONE
                requireView().findViewById<View>(R.id.chemicals_list_view).visibility = View.VISIBLE
                // Sections are rebuilt from the current lists and the adapter is notified as a
                // whole, since listener updates do not track individual positions.
                createSections()
                adapter.notifyDataSetChanged()
                // The same precedence applies as in the close listener: only the Transfer tab also
                // needs the depot setting before the fab is shown.
                if (!searching && Factory.user.chemicalInventoryEnabled()) {
                    if (selectedChemicalsTab == ChemicalsInventorySortType.Ingoing ||
                            selectedChemicalsTab == ChemicalsInventorySortType.Outgoing ||
                            selectedChemicalsTab == ChemicalsInventorySortType.Stocktake ||
                            selectedChemicalsTab == ChemicalsInventorySortType.Transfer &&
                            Factory.general.chemicalDepotUsage().showDepots()
                    ) {
                        (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                    }
                }
            } catch (e: Throwable) {
                Log.e("ChemicalsFragment", "Failed to reload chemicals table", e)
            }
        }
    }

    /**
     * Clears every section and regroups the current tab's items. Outside search it reads the full
     * list and sets the fab for the tab; in search it reads filteredItems, which must have been
     * filtered for the same tab, and always hides the fab.
     */
    fun createSections() {
        chemicalsSections.clear()
        ticketSections.clear()
        adapter.sectionsMap.clear()
        if (!searching) {
            when (selectedChemicalsTab) {
                ChemicalsInventorySortType.Chemicals -> {
                    for (chemical in chemicals) {
                        // Groups by the first character of the name, upper-cased, so "apron" and
                        // "Atlas" both land in section "A".
                        val chemicalPrefix = chemical.name[0].toString().uppercase(Locale.ROOT)
                        addChemicalToSection(chemicalPrefix, chemical)
                    }
                    (requireActivity() as MainActivity).setFabVisibility(View.GONE)
                }
                ChemicalsInventorySortType.Ingoing -> {
                    for (ticket in ingoingTickets)
                        addTicketToSection(ticket)
                    if (Factory.user.chemicalInventoryEnabled())
                        (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
                ChemicalsInventorySortType.Outgoing -> {
                    for (ticket in outgoingTickets)
                        addTicketToSection(ticket)
                    if (Factory.user.chemicalInventoryEnabled())
                        (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
                ChemicalsInventorySortType.Stocktake -> {
                    for (ticket in stocktakeTickets)
                        addTicketToSection(ticket)
                    if (Factory.user.chemicalInventoryEnabled())
                        (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
                ChemicalsInventorySortType.Transfer -> {
                    for (ticket in transferTickets)
                        addTicketToSection(ticket)
                    if (Factory.user.chemicalInventoryEnabled())
                        (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
            }
        } else {
            when (selectedChemicalsTab) {
                ChemicalsInventorySortType.Chemicals -> {
                    // Unchecked cast: filteredItems is assumed to hold chemicals because
                    // filterChemicals filled it while this tab was selected.
                    for (chemical in filteredItems as ArrayList<Chemical>) {
                        val chemicalPrefix = chemical.name[0].toString().uppercase(Locale.ROOT)
                        addChemicalToSection(chemicalPrefix, chemical)
                    }
                }
                ChemicalsInventorySortType.Ingoing -> {
                    for (ticket in filteredItems as ArrayList<ChemicalTicket>)
                        addTicketToSection(ticket)
                }
                ChemicalsInventorySortType.Outgoing -> {
                    for (ticket in filteredItems as ArrayList<ChemicalTicket>)
                        addTicketToSection(ticket)
                }
                ChemicalsInventorySortType.Stocktake -> {
                    for (ticket in filteredItems as ArrayList<ChemicalTicket>)
                        addTicketToSection(ticket)
                }
                ChemicalsInventorySortType.Transfer -> {
                    for (ticket in filteredItems as ArrayList<ChemicalTicket>)
                        addTicketToSection(ticket)
                }
            }
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        // Section order is applied last, after all items are placed.
        sortRecords()
    }

    /**
     * Scans existing sections for one titled with the prefix and adds the chemical there; only
     * when none matches is a new section created and registered with the adapter.
     */
    private fun addChemicalToSection(chemicalPrefix: String, chemical: Chemical) {
        for (section in adapter.sectionsMap.values) {
            val chemicalSection = section as ChemicalInventorySection
            if (chemicalPrefix == chemicalSection.title) {
                addRecordToSection(chemicalSection.itemList, chemical)
                return
            }
        }
        val section = ChemicalInventorySection(mListener)
        section.setSection(chemicalPrefix)
        section.itemList.add(chemical)
        adapter.addSection(section)
    }

    /**
     * Appends and re-sorts the whole section by lower-cased name, ascending, so adding "bravo" to
     * ["Alpha", "charlie"] gives ["Alpha", "bravo", "charlie"].
     */
    private fun addRecordToSection(chemicalList: ArrayList<Chemical>, chemical: Chemical) {
        chemicalList.add(chemical)
        chemicalList.sortWith { i, j ->
            if (i.name.lowercase(Locale.ROOT) > j.name.lowercase(Locale.ROOT)) 1 else
                if (i.name.lowercase(Locale.ROOT) < j.name.lowercase(Locale.ROOT)) -1 else 0
        }
    }

    private fun addTicketToSection(ticket: ChemicalTicket) {
        // Ticket dates are stored as seconds and multiplied by 1000 to get the milliseconds that
        // Date expects.
        val ticketDate = Date((ticket.date * 1000).toLong())
        val ticketCalendar = Calendar.getInstance()
        ticketCalendar.time = ticketDate

        // A ticket joins an existing section when year and day of year match in the device's
        // default calendar and time zone, so tickets from any time on the same local day share one
        // section.
        for (section in adapter.sectionsMap.values) {
            val sectionCalendar = Calendar.getInstance()
            val ticketSection = section as ChemicalTicketSection
            sectionCalendar.time = ticketSection.date
            if (ticketCalendar[Calendar.YEAR] == sectionCalendar[Calendar.YEAR] &&
                    ticketCalendar[Calendar.DAY_OF_YEAR] == sectionCalendar[Calendar.DAY_OF_YEAR]
            ) {
                addRecordToSection(ticketSection.itemList, ticket)
                return
            }
        }

        val section = ChemicalTicketSection(mListener)
        // A date of zero or earlier gets the title "NONE" instead of a formatted date.
        val displayName = if (ticketDate.time > 0)
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(ticketDate) else "NONE"
        section.setSection(ticketDate, displayName, chemicals)
        section.itemList.add(ticket)
        adapter.addSection(section)
    }

    /**
     * Appends and re-sorts by date descending, so the newest ticket in a day's section comes
     * first.
     */
    private fun addRecordToSection(ticketList: ArrayList<ChemicalTicket>, ticket: ChemicalTicket) {
        ticketList.add(ticket)
        ticketList.sortWith { i, j ->
            if (i.date < j.date) 1 else if (i.date > j.date) -1 else 0
        }
    }

    /**
     * Skipped while initialLoad is true; afterwards chemical sections are ordered by name and
     * ticket sections newest day first.
     */
    private fun sortRecords() {
        if (!initialLoad) {
            if (selectedChemicalsTab == ChemicalsInventorySortType.Chemicals) {
                adapter.sortByName()
            } else {
                adapter.sortByDateDescending()
            }
        }
    }

    private fun setupChemicalObservers() {
        // Every path below is scoped to the current subscription's id.
        val chemicalsRef = db.child("subscribers/${Factory.subscription.id}/chemicals")
        val childEventListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // A cached chemical with the same key sets index to -1 and the snapshot is
                // skipped, which prevents duplicates when onStart attaches listeners again.
                var index = 0
                for (chemical in chemicals) {
                    if (chemical.id == dataSnapshot.key) {
                        index = -1
                        break
                    }
                    index ++
                }
                if (index == -1) return
                val chemical = Chemical(dataSnapshot.key!!, dataSnapshot)
                // Archived chemicals are kept only when showArchivedChemicals is set at the moment
                // they are added; change events replace cached entries without this check and
                // never add ids that were skipped.
                if (!chemical.archived || Factory.general.showArchivedChemicals)
                    chemicals.add(chemical)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Changes to chemicals not in the cache, including archived ones that were
                // skipped, are ignored.
                val index = chemicals.indexOfFirst { it.id == dataSnapshot.key }
                if (index > -1)
                    chemicals[index] = Chemical(dataSnapshot.key!!, dataSnapshot)
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val index = chemicals.indexOfFirst { it.id == dataSnapshot.key }
                if (index > -1)
                    chemicals.removeAt(index)
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        (chemicalsRef.orderByChild("name") as Query).addChildEventListener(childEventListener)
        // The child listener is also handed to BaseFragment through appendChildFirebaseObserver
        // together with its reference.
        appendChildFirebaseObserver(chemicalsRef, childEventListener)

        // The child callbacks never redraw; this value listener fires after data arrives and later
        // after every change, marking chemicals as loaded and redrawing through
        // checkInitialLoadComplete.
        val valueEventListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                chemicalsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        chemicalsRef.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(chemicalsRef, valueEventListener)
    }

    private fun setupTicketObservers() {
        val ticketsRef = db.child("subscribers/${Factory.subscription.id}/chemicalTickets")
        val childEventListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // The ticket's type decides which of the four lists it goes into; a ticket already
                // present in that list by id is skipped, so re-attached listeners do not add it
                // twice.
                val ticket = ChemicalTicket(dataSnapshot.key!!, dataSnapshot)
                if (ticket.type == TicketType.Ingoing) {
                    var index = 0
                    for (tkt in ingoingTickets) {
                        if (tkt.id == ticket.id) {
                            index = -1
                            break
                        }
                        index++
                    }
                    if (index == -1) return
                    ingoingTickets.add(ticket)
                } else if (ticket.type == TicketType.Outgoing) {
                    var index = 0
                    for (tkt in outgoingTickets) {
                        if (tkt.id == ticket.id) {
                            index = -1
                            break
                        }
                        index ++
                    }
                    if (index == -1) return
                    outgoingTickets.add(ticket)
                } else if (ticket.type == TicketType.Stocktake) {
                    var index = 0
                    for (tkt in stocktakeTickets) {
                        if (tkt.id == ticket.id) {
                            index = -1
                            break
                        }
                        index ++
                    }
                    if (index == -1) return
                    stocktakeTickets.add(ticket)
                } else if (ticket.type == TicketType.Transfer) {
                    var index = 0
                    for (tkt in transferTickets) {
                        if (tkt.id == ticket.id) {
                            index = -1
                            break
                        }
                        index ++
                    }
                    if (index == -1) return
                    transferTickets.add(ticket)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Only the list for the snapshot's current type is searched, so an entry is
                // replaced only where a ticket with that id already sits under that type.
                val ticket = ChemicalTicket(dataSnapshot.key!!, dataSnapshot)
                if (ticket.type == TicketType.Ingoing) {
                    val index = ingoingTickets.indexOfFirst { it.id == ticket.id }
                    if (index > -1)
                        ingoingTickets[index] = ticket
                } else if (ticket.type == TicketType.Outgoing) {
                    val index = outgoingTickets.indexOfFirst { it.id == ticket.id }
                    if (index > -1)
                        outgoingTickets[index] = ticket
                } else if (ticket.type == TicketType.Stocktake) {
                    val index = stocktakeTickets.indexOfFirst { it.id == ticket.id }
                    if (index > -1)
                        stocktakeTickets[index] = ticket
                } else if (ticket.type == TicketType.Transfer) {
                    val index = transferTickets.indexOfFirst { it.id == ticket.id }
                    if (index > -1)
                        transferTickets[index] = ticket
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // The removed snapshot still carries the ticket's data, which is parsed to learn
                // its type and so which list to remove it from.
                val ticket = ChemicalTicket(dataSnapshot.key!!, dataSnapshot)
                if (ticket.type == TicketType.Ingoing) {
                    val index = ingoingTickets.indexOfFirst { it.id == ticket.id }
                    if (index > -1)
                        ingoingTickets.removeAt(index)
                } else if (ticket.type == TicketType.Outgoing) {
                    val index = outgoingTickets.indexOfFirst { it.id == ticket.id }
                    if (index > -1)
                        outgoingTickets.removeAt(index)
                } else if (ticket.type == TicketType.Stocktake) {
                    val index = stocktakeTickets.indexOfFirst { it.id == ticket.id }
                    if (index > -1)
                        stocktakeTickets.removeAt(index)
                } else if (ticket.type == TicketType.Transfer) {
                    val index = transferTickets.indexOfFirst { it.id == ticket.id }
                    if (index > -1)
                        transferTickets.removeAt(index)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        (ticketsRef.orderByChild("date") as Query).addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ticketsRef, childEventListener)
        val valueEventListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Like the chemicals value listener, this is the only ticket callback that
                // triggers a redraw.
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ticketsRef.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(ticketsRef, valueEventListener)
    }

    private fun setupActivityObservers() {
        // Clears the shared ids and the three flags so the load gate waits for fresh charged-out
        // data on each start.
        chargedOutIds.clear()
        sprayLogsLoaded = false
        plantingsLoaded = false
        irrigationLoaded = false
        val sprayLogsRef = db.child("subscribers/${Factory.subscription.id}/sprayLogs")
        val sprayLogsValueEventListener: ValueEventListener = object : ValueEventListener {
            // Each listener keeps its own sourceIds and passes them with the shared chargedOutIds
            // to replaceChargedOutIds on every update.
            private val sourceIds = ArrayList<String>()
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                sprayLogsLoaded = true
                // The query limits the snapshot to spray logs whose chargedOut child equals true.
                replaceChargedOutIds(chargedOutIds, sourceIds, dataSnapshot)
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        (sprayLogsRef.orderByChild("chargedOut").equalTo(true) as Query).addValueEventListener(sprayLogsValueEventListener)
        appendValueFirebaseObserver(sprayLogsRef, sprayLogsValueEventListener)

        val plantingRef = db.child("subscribers/${Factory.subscription.id}/planting")
        val plantingValueEventListener: ValueEventListener = object : ValueEventListener {
            private val sourceIds = ArrayList<String>()
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                plantingsLoaded = true
                // Same pattern as the spray logs listener, for planting records whose chargedOut
                // child equals true.
                replaceChargedOutIds(chargedOutIds, sourceIds, dataSnapshot)
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        (plantingRef.orderByChild("chargedOut").equalTo(true) as Query).addValueEventListener(plantingValueEventListener)
        appendValueFirebaseObserver(plantingRef, plantingValueEventListener)

        val irrigationRef = db.child("subscribers/${Factory.subscription.id}/irrigation")
        val irrigationValueEventListener: ValueEventListener = object : ValueEventListener {
            private val sourceIds = ArrayList<String>()
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                irrigationLoaded = true
                // Same pattern again for irrigation records.
                replaceChargedOutIds(chargedOutIds, sourceIds, dataSnapshot)
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        (irrigationRef.orderByChild("chargedOut").equalTo(true) as Query).addValueEventListener(irrigationValueEventListener)
        appendValueFirebaseObserver(irrigationRef, irrigationValueEventListener)
    }

    /**
     * The single gate for drawing: only when chemicals and tickets have each had a value event and
     * all three activity sources have loaded is initialLoad cleared and the table rebuilt. It is
     * called after every value event, search change and search close.
     */
    fun checkInitialLoadComplete() {
        if (!chemicalsInitialLoad && !ticketsInitialLoad &&
                sprayLogsLoaded && plantingsLoaded && irrigationLoaded) {
            initialLoad = false
            reloadTable()
        }
    }

    private fun initSwipe() {
        // Rows may be swiped left or right but never dragged, since onMove always returns false.
        val swipeHandler: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {
            override fun onMove(
                    recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
            ): Boolean {
                return false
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
                // A red background with a delete icon is drawn only for leftward drags on ticket
                // tabs with chemical inventory enabled; the icon is a square one third of the row
                // height, inset by that amount. For a 150 px row, width is 50 and the icon spans
                // right-100 to right-50 and top+50 to bottom-50.
                if (selectedChemicalsTab != ChemicalsInventorySortType.Chemicals)
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        if (Factory.user.chemicalInventoryEnabled()) {
                            val itemView = viewHolder.itemView
                            val height = (itemView.bottom - itemView.top).toFloat()
                            val width = height / 3
                            val p = Paint()
                            if (dX < 0) {
                                p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                                val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                                c.drawRect(background, p)
                                val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                                val iconDest = RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width)
                                c.drawBitmap(icon, null, iconDest, p)
                                // The default drawing that moves the row is only reached inside
                                // this branch.
                                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                            }
                        }
                    }
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // View type 0 is a section header, which cannot be swiped
                if (adapter.getSectionItemViewType(viewHolder.adapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    // Nothing is removed locally; refreshing puts the swiped row back, and a
                    // confirmed delete reaches the list through the tickets child and value
                    // listeners.
                    adapter.notifyDataSetChanged()
                    if (selectedChemicalsTab != ChemicalsInventorySortType.Chemicals)
                        if (Factory.user.chemicalInventoryEnabled()) {
                            // On ticket tabs every non-header holder is treated as a
                            // ChemicalTicketHolder.
                            val ticket = (viewHolder as ChemicalTicketHolder).mItem
                            adapter.notifyDataSetChanged()
                            if (ticket != null) {
                                // Only left swipes open the delete dialog; right swipes just
                                // restore the row.
                                if (direction == ItemTouchHelper.LEFT) {
                                    val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                                    when {
                                        ticket.type == TicketType.Ingoing -> {
                                            builder.setTitle("Delete Ingoing Ticket")
                                            builder.setMessage("Are you sure you wish to delete this ingoing ticket?\n\nThis action cannot be undone")
                                        }
                                        ticket.type == TicketType.Outgoing -> {
                                            builder.setTitle("Delete Outgoing Ticket")
                                            // An outgoing ticket whose linked activity is charged
                                            // out gets an explanatory message and, below, no
                                            // Delete button, leaving only Cancel.
                                            if (linkedTicketActivityChargedOut(ticket))
                                                builder.setMessage("Cannot delete a ticket linked to a ${ticket.linkType.string()} which has been charged out\n\nPlease contact FarmSimple if you think this is an error")
                                            else
                                                builder.setMessage("Are you sure you wish to delete this outgoing ticket?\n\nThis action cannot be undone")
                                        }
                                        ticket.type == TicketType.Stocktake -> {
                                            builder.setTitle("Delete Stocktake Ticket")
                                            builder.setMessage("Are you sure you wish to delete this stocktake ticket?\n\nThis action cannot be undone")
                                        }
                                        else -> {
                                            builder.setTitle("Delete Transfer Ticket")
                                            builder.setMessage("Are you sure you wish to delete this transfer ticket?\n\nThis action cannot be undone")
                                        }
                                    }
                                    // Tickets linked to charged out activity cannot be deleted
                                    if (!linkedTicketActivityChargedOut(ticket)) {
                                        builder.setPositiveButton("Delete") { dialog, _ ->
                                            db.child("subscribers/${Factory.subscription.id}/chemicalTickets/${ticket.id}").removeValue()
                                            dialog.dismiss()
                                        }
                                    }
                                    builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                                    builder.create().show()
                                }
                            }
                        }
                }
            }
        }
        ItemTouchHelper(swipeHandler).attachToRecyclerView(recyclerView)
    }

    /**
     * Non-outgoing tickets return false. An outgoing ticket returns true until the load gate has
     * passed and all three activity sources have reported, so deletion stays blocked while
     * charged-out data is incomplete; after that the answer is whether its sprayLogId is in
     * chargedOutIds.
     */
    private fun linkedTicketActivityChargedOut(ticket: ChemicalTicket): Boolean {
        if (ticket.type == TicketType.Outgoing) {
            if (!initialLoad && sprayLogsLoaded && plantingsLoaded && irrigationLoaded) {
                return chargedOutIds.contains(ticket.sprayLogId)
            }

            return true
        }
        return false
    }

    /**
     * The host activity implements this; sections call the chemical variant for chemical rows and
     * the ticket variant, with a read-only flag, for ticket rows.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(chemical: Chemical?)
        fun onListFragmentInteraction(ticket: ChemicalTicket?, readOnly: Boolean)
    }
}
